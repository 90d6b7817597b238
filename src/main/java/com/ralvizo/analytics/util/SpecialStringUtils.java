package com.ralvizo.analytics.util;

import lombok.experimental.UtilityClass;

/**
 * Utils for String methods
 */
@UtilityClass
public class SpecialStringUtils {

    /**
     * Checks if <code>String</code> is null or equals <code>"null"</code>
     */
    public static boolean isNullish(String string) {
        // Exact, case-sensitive match. "NULL", " null" and the empty string are not nullish.
        return string == null || string.equals("null");
    }
}
