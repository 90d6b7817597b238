package com.ralvizo.analytics.util;

import com.ralvizo.analytics.model.LicenseTrack;

import lombok.experimental.UtilityClass;

@UtilityClass
public class LogSanitizationUtils {

    /**
     * Sanitizes a string for safe logging by replacing line breaks and carriage returns with spaces
     */
    public static String sanitizeForLog(String value) {
        // Returning null lets StringBuilder.append print "null" for missing fields.
        if (value == null) {
            return null;
        }
        // Each CR or LF becomes one space, so the text stays on one log line and keeps its length.
        return value
                .replace('\r', ' ')
                .replace('\n', ' ');
    }

    /**
     * Builds a safe log message for a LicenseTrack object
     * This method sanitizes every included field to prevent log injection attacks
     */
    public static String buildSafeLogMessage(final LicenseTrack licenseTrack) {
        if (licenseTrack == null) {
            return "null";
        }

        // Only these four fields are included, and each one goes through sanitizeForLog.
        StringBuilder sb = new StringBuilder("LicenseTrack[");
        sb.append("licenseKey=").append(sanitizeForLog(licenseTrack.getLicenseKey()));
        sb.append(", jdbcUrl=").append(sanitizeForLog(licenseTrack.getJdbcUrl()));
        sb.append(", schema=").append(sanitizeForLog(licenseTrack.getSchema()));
        sb.append(", catalog=").append(sanitizeForLog(licenseTrack.getCatalog()));
        sb.append(']');
        
        return sb.toString();
    }
}
