/*
 * Derives a device model name from the first eight characters of the serial number held in
 * serialBytes. getModelName turns each character into a digit from 0 to 35 and packs the digits
 * into a type byte and a variant byte. It looks these up first in the shared classifier list, then
 * in a fixed map keyed by type alone. With no serial bytes, or no match in either place, the name
 * is "unknown".
 */
package ru.dalrovel.ghost.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateSerialNumber extends State {
    public byte[] serialBytes;
    public String serialText;
    /**
     * Built on the first call to getModelMap and shared by all instances.
     */
    static Map<Integer, String> modelNames;
    //Containing information about model names. Model code and variant are mapped to model name
    static volatile List<ClasificatorItem> clasificatorItems = new ArrayList<>();

    /**
     * One classifier entry. A variant of -1 serves as the fallback name for any variant of its
     * type.
     */
    static class ClasificatorItem {
        public int type;
        public int variant;
        public String name;
    }

    {
        // serialBytes stays null until it is set, so getModelName returns "unknown" before a
        // serial arrives.
        serialText = "";
        setByte("serial_number", (byte) -1);
    }

    /**
     * ORs the first digit, shifted left five bits, with the second digit and keeps only the low
     * eight bits. For example, digits 1 and 14 give 32 | 14 = 46. A first digit of 4 to 7 gives a
     * negative byte, which matches no key in the fixed map.
     */
    byte decodeType(int[] symbols) {
        return (byte) ((symbols[0] << 5) | symbols[1]);
    }

    /**
     * ORs the third digit, shifted left two bits, with the fourth digit shifted right three bits.
     * For example, digits 3 and 20 give 12 | 2 = 14.
     */
    byte decodeVariant(int[] symbols) {
        return (byte) ((symbols[2] << 2) | (symbols[3] >> 3));
    }

    /**
     * Decodes the model code and variant from the first 8 symbols of the serial number.
     *
     * @return the model name or just "unknown" if it is impossible to determine the name
     */
    public String getModelName() {
        // Past this check, serialBytes must hold at least eight bytes, or the loop below throws.
        if (serialBytes == null)
            return "unknown";

        int symbol = ' ';
        int[] symbols = new int[8];
        for (int i = 0; i < 8; i++) {
            symbol = (char) serialBytes[i];
            // Anything at or below '9' takes the digit branch, so '0' to '9' become 0 to 9.
            // Otherwise 'A' becomes 10 and 'Z' becomes 35.
            if (symbol <= '9') {
                //0-9 is 48-57 ASCII table
                symbols[i] = symbol - '0';
            } else {
                //A-Z is 65-90 ASCII table
                symbols[i] = symbol - 'A' + 10;
            }
        }
        Map<Integer, String> modelNames = getModelMap();

        byte modelNum = decodeType(symbols);
        byte variantNum = decodeVariant(symbols);
        // The classifier is consulted first because it can tell variants apart, while the fixed
        // map is keyed by type alone.
        String modelName = findClasificatorName(modelNum, variantNum);
        if (modelName == null) {
            //try to find standard name if the given model/variant is missing in the clasificator
            modelName = modelNames.containsKey((int) modelNum) ? modelNames.get((int) modelNum) : "unknown";
        }
        return "" + modelName;
    }

    /**
     * Fills the static map on the first call and returns that same map on every later call.
     */
    Map<Integer, String> getModelMap() {
        if (modelNames != null) {
            return modelNames;
        }

        modelNames = new HashMap<>();
        modelNames.put(14, "LED_PANEL");
        modelNames.put(27, "AUTOCAN_R");
        modelNames.put(28, "AUTOCAN_F");
        modelNames.put(29, "AUTOCAN_I");
        modelNames.put(30, "AUTOCAN_IF");
        modelNames.put(31, "AUTOCAN_S");
        modelNames.put(32, "AUTOCAN_FL");
        modelNames.put(33, "AUTOCAN_RL");
        modelNames.put(34, "AUTOCAN_FC");
        modelNames.put(36, "AUTOCAN_FCA");
        modelNames.put(37, "AUTOCAN_SWBI");
        modelNames.put(39, "AUTOCAN_F1");
        modelNames.put(40, "AUTOCAN_SL");
        modelNames.put(41, "AUTOCAN_TSV2");
        modelNames.put(42, "AUTOCAN_I_FSK");
        modelNames.put(43, "PRIZRAK_510");
        modelNames.put(44, "PRIZRAK_520");
        modelNames.put(45, "PRIZRAK_530");
        modelNames.put(46, "PRIZRAK_710");
        modelNames.put(47, "PRIZRAK_720");
        modelNames.put(48, "PRIZRAK_730");
        modelNames.put(49, "PRIZRAK_740");
        modelNames.put(51, "AUTOCAN_GL1");
        modelNames.put(52, "PRIZRAK_540");
        modelNames.put(53, "AUTOCAN_F2");
        modelNames.put(54, "AUTOCAN_GL2");
        modelNames.put(55, "AUTOCAN_MC_300");
        modelNames.put(56, "AUTOCAN_CONVOY");
        modelNames.put(57, "AUTOCAN_FC_USB");
        modelNames.put(58, "PRIZRAK_800");
        modelNames.put(59, "PRIZRAK_810");
        modelNames.put(60, "PRIZRAK_820");
        modelNames.put(61, "PRIZRAK_830");
        modelNames.put(62, "PRIZRAK_840");
        modelNames.put(63, "AUTOCAN_F1_USB");
        modelNames.put(64, "AUTOCAN_F2_USB");
        modelNames.put(65, "AUTOCAN_V6");
        modelNames.put(66, "CANTEC_XL");
        modelNames.put(67, "FANCONTROL_U2");
        modelNames.put(68, "CANTEC_MR");
        modelNames.put(69, "PRIZRAK_510_USB");
        modelNames.put(70, "PRIZRAK_520_USB");
        modelNames.put(71, "PRIZRAK_530_USB");
        modelNames.put(72, "PRIZRAK_540_USB");
        modelNames.put(73, "SEATSCONTROL");
        modelNames.put(74, "CANTEC_2XL");
        modelNames.put(75, "CANTEC_MC_2_CAN");
        modelNames.put(76, "CANTEC_MC_CAN_LIN");
        modelNames.put(77, "PRIZRAK_700H");
        modelNames.put(78, "PRIZRAK_710H");
        modelNames.put(79, "PRIZRAK_720HW2");
        modelNames.put(80, "PRIZRAK_730HW2");
        modelNames.put(81, "PRIZRAK_740HW2");
        modelNames.put(82, "FILTER_U2");
        modelNames.put(83, "FANCONTROL_GSM");
        modelNames.put(84, "PRIZRAK_GSM_800");
        modelNames.put(85, "PRIZRAK_GSM_810");
        modelNames.put(86, "PRIZRAK_GSM_820");
        modelNames.put(87, "PRIZRAK_GSM_830");
        modelNames.put(88, "PRIZRAK_GSM_840");
        modelNames.put(112, "PRIZRAK_GSM_FANCONTROL");
        modelNames.put(113, "PRIZRAK_GSM_USB");
        modelNames.put(114, "PRIZRAK_GSM");
        modelNames.put(115, "PRIZRAK_GSM_STAND");
        modelNames.put(116, "AUTOSTART");
        modelNames.put(0, "AMiC_MMI");
        return modelNames;
    }

    /**
     * Returns the name of the first entry that matches both type and variant. Failing that, it
     * returns the last entry with this type and variant -1, or null. An exact match always wins
     * over a generic one, whichever comes first in the list.
     */
    String findClasificatorName(int model, int variant) {
        if (clasificatorItems.isEmpty()) {
            return null;
        }
        String commonVariantName = null;
        for (ClasificatorItem item : clasificatorItems) {
            if (item.type == model && item.variant == -1) {
                commonVariantName = item.name;
            }
            if (item.type == model && item.variant == variant) {
                return item.name;
            }
        }
        return commonVariantName;
    }
}
