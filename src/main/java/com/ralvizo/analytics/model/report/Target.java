package com.ralvizo.analytics.model.report;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One database target a usage touched. Equal by value, so a set keeps each target once.
 */
@Data
@AllArgsConstructor
public class Target {
    private final String targetId;
    private final String jdbcUrl;
    private final String schema;
    private final String catalog;
    private final String databaseName;
    private final Map<String, String> additionalAttributes;

    /**
     * One line, indented to sit under the "Unique targets:" heading of LicenseUsage.toString.
     */
    @Override
    public String toString() {
        return String.format("      - URL: %s, Schema: %s, Catalog: %s, Database: %s",
                jdbcUrl, schema, catalog, databaseName);
    }
}
