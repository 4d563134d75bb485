/*
 * Holds app-wide feature switches as mutable static fields, many preset to true, and a fixed set
 * of notification codes for containsCode to test. The code set is sorted the first time it is
 * looked up and then searched by binary search.
 */
package ru.dalrovel.ghost;

import java.util.Arrays;

public class Config {
    public static boolean useAlternateServer;
    public static boolean debugMode;
    public static boolean restartAuthOnStateDrop;
    public static boolean showDeviceConnectionLostAlert;
    public static boolean showHeaterSeconds  = true;
    public static boolean heaterTimesUseSeconds  = true;
    public static boolean climateSystemEnabled  = true;
    public static boolean malfunctionCodesEnabled  = true;
    public static boolean malfunctionInfoEnabled  = true;
    public static boolean showSecondsAfterMinutes;

    /**
     * Stays null until the first lookup. After that it is the same array as notificationIds, sorted
     * in place.
     */
    static int[] sortedNotificationIds;
    /**
     * The values are unordered as written. containsCode sorts this array in place, so its order
     * differs after the first lookup.
     */
    static int[] notificationIds = {
        16, 63, 64, 65, 66, 44, 25, 29, 37, 39, 46, 32,
        33, 34, 35, 36, 41, 62, 45, 61, 28, 59, 0, 1,
        38, 40, 60
    };

    public static boolean hideClimateSettings  = true;
    public static boolean useStoredMapSelection  = true;
    public static boolean resetGoogleMapSelection  = true;
    public static boolean addEmptyListItem  = false;
    public static boolean mapSelectionEnabled = true;
    public static boolean hideGoogleMaps = true;
    public static boolean checkSignificantInfo = true;
    public static boolean returnToMainTab = false;

    /**
     * For example, 44 is found and 2 is not, since binarySearch returns a negative insertion point
     * for a missing value.
     */
    public static boolean containsCode(int code) {
        if (sortedNotificationIds == null) {
            Arrays.sort(notificationIds);
            sortedNotificationIds = notificationIds;
        }

        return Arrays.binarySearch(sortedNotificationIds, code) >= 0;
    }
}
