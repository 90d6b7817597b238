// Stand-in for the extension's configuration, written from this project's calls: names the setting
// under which the license key is put into a Scope.
package com.dradedex.liquibase.ext.config;

public enum LiquibaseLabsConfiguration {
    LICENSE_KEY("liquibase.licenseKey");

    private final String key;

    LiquibaseLabsConfiguration(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
