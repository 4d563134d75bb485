package ru.dalrovel.ghost.model;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ru.dalrovel.ghost.logs.ELog;
import ru.dalrovel.ghost.tabs.MainActivity;

/**
 * The car's OBD-II trouble codes, filled from compound data 1 (HLP 28), which
 * BaseServiceProvider gathers over four fragments.
 */
public class CarMalfunctionManager {

    private String[] malfunctionCodes = new String[0];

    /**
     * The buffer is the one handleCompoundData filled and is not flipped: the data runs from 0 to
     * position(). It is read as two-byte codes, high byte first, as formatCode takes them; 00 00
     * is an empty slot. The list replaces the previous one.
     */
    public void parse(ByteBuffer buffer) {
        List<String> codes = new ArrayList<String>();
        int length = buffer.position();
        for (int i = 0; i + 1 < length; i += 2) {
            byte high = buffer.get(i);
            byte low = buffer.get(i + 1);
            if (high == 0 && low == 0) {
                continue;
            }
            codes.add(formatCode(high, low));
        }
        malfunctionCodes = codes.toArray(new String[codes.size()]);
    }

    /**
     * Never null; empty until codes arrive.
     */
    public String[] getMalfunctionCodes() {
        return malfunctionCodes;
    }

    /**
     * Opens the loading dialog under the command name it has a text for; the car answers with the
     * codes (HLP 28) and the command's finish closes the dialog.
     */
    public static void startDiagnostic() {
        MainActivity.setLoadingMessage("startMalfunctionDiagnostic");
        ProfileMgr.getCurrentProvider().startMalfunctionDiagnostic();
    }

    public static void clearMalfunctions() {
        MainActivity.setLoadingMessage("startMalfunctionClear");
        ProfileMgr.getCurrentProvider().startMalfunctionClear();
    }

    /**
     * A two-byte OBD-II trouble code as text: bits 7-6 of the high byte pick the system (P, C, B,
     * U), bits 5-4 the first digit, bits 3-0 the second, and the low byte the last two hex
     * digits. 0x03 0x00 gives "P0300", 0xC1 0x23 gives "U0123".
     */
    public static String formatCode(byte high, byte low) {
        char[] systems = {'P', 'C', 'B', 'U'};
        int h = high & 0xFF;
        return "" + systems[h >> 6] + ((h >> 4) & 0x3) + ELog.toHex((byte) h).charAt(1) + ELog.toHex(low);
    }
}
