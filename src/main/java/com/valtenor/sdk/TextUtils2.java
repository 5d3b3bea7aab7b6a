/*
 * Static string and collection helpers: empty and blank checks, UUID checks, order-free collection
 * comparison, and numeric comparison of dotted versions. None of them keeps any state.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

class TextUtils2 {

    public static boolean isEmpty(CharSequence string) {
        return (string == null || string.length() == 0);
    }

    public static boolean isBlank(String string) {
        return (string == null || string.trim().length() == 0);
    }

    public static boolean isEmptyUuid(String uuid) {
        return uuid.equals(emptyUuidString());
    }

    private static String emptyUuidString() {
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * Anything UUID.fromString rejects, including null, gives false. Every Exception is caught, so
     * no input throws.
     */
    public static boolean isUuid(String string) {
        boolean uuid = true;
        try {
            UUID.fromString(string);
        } catch (NullPointerException e) {
            uuid = false;
        } catch (IllegalArgumentException e) {
            uuid = false;
        } catch (Exception e) {
            uuid = false;
        }
        return uuid;
    }

    /**
     * True when the sizes match and every element of A occurs in B under equals. Duplicates are
     * not counted: [x, x, y] and [x, y, y] compare as true.
     */
    public static <T> boolean containsSameElements(Collection<T> collectionA, Collection<T> collectionB) {
        if (collectionA.size() == collectionB.size()) {
            Collection<T> collectionDifference = new ArrayList<T>(collectionA);
            collectionDifference.removeAll(collectionB);
            if (collectionDifference.size() == 0)
                return true;
        }
        return false;
    }

    /**
     * Compares dot-separated integer parts from the left, padding the shorter version with zeros.
     * For example, 1.2 against 1.2.0 gives 0, and 1.10 against 1.9 gives 1. A part that is not a
     * number throws NumberFormatException.
     */
    public static int compareVersions(String versionA, String versionB) {
        List<String> vA = new ArrayList<String>(Arrays.asList(versionA.split("\\.")));
        List<String> vB = new ArrayList<String>(Arrays.asList(versionB.split("\\.")));

        if (vA.size() < vB.size()) {
            while (vA.size() != vB.size())
                vA.add("0");
        } else if (vA.size() > vB.size()) {
            while (vA.size() != vB.size())
                vB.add("0");
        }

        int result = 0;
        for (int i = 0; i < vA.size(); i++)
        {
            int a = Integer.parseInt(vA.get(i));
            int b = Integer.parseInt(vB.get(i));
            if (a != b) {
                if (a > b)
                    return 1;
                if (a < b)
                    return -1;
            }
        }
        return result;
    }
}
