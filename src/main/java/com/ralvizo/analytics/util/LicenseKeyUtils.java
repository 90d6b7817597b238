package com.ralvizo.analytics.util;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for pretty printing license keys.
 */
@UtilityClass
public class LicenseKeyUtils {

    /**
     * Pretty prints license key and returns "OSS" if the license key is null or "null" string. If that's not the case,
     * the middle of the license key is abbreviated.
     */
    public static String prettyPrintLicenseKey(final String licenseKey) {
        // The literal string "null" also counts as open source, not only a real null.
        return SpecialStringUtils.isNullish(licenseKey) ? "OSS" : LicenseKeyUtils.abbreviateLicenseKey(licenseKey);
    }

    /**
     * Abbreviates the middle of the license key to at most 20 characters.
     */
    public static String abbreviateLicenseKey(final String licenseKey) {
        // Keys of 20 characters or fewer come back unchanged. A 30-character key becomes its first
        // 9 characters, "...", then its last 8, which is 20 in total. A null key stays null.
        return StringUtils.abbreviateMiddle(licenseKey, "...", 20);
    }
}
