/*
 * Accumulates usage for one license key: the distinct targets seen with it, held in a set so
 * repeats are dropped, and the latest time it was seen, which updateLastSeen only moves forward.
 * Both the key getter and toString pretty-print the raw key.
 */
package com.ralvizo.analytics.model.report;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvizo.analytics.util.LicenseKeyUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import liquibase.util.StringUtil;

import lombok.Data;

@Data
public class LicenseUsage {

    private String licenseKey;

    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss.SSS", timezone="UTC")
    private Date lastSeen;

    private Set<Target> uniqueTargets = new HashSet<>();

    /**
     * Serialized as a count taken from the set's current size.
     */
    @JsonProperty("totalUniqueTargets")
    public int getTotalUniqueTargets() {
        return uniqueTargets.size();
    }

    /**
     * Replaces the Lombok getter, so serialization and callers get the pretty-printed key. The raw
     * value is read only inside this class.
     */
    public String getLicenseKey() {
        return LicenseKeyUtils.prettyPrintLicenseKey(licenseKey);
    }

    public LicenseUsage(String licenseKey, Date lastSeen, Target target) {
        this.licenseKey = licenseKey;
        this.lastSeen = lastSeen;
        this.uniqueTargets.add(target);
    }

    public void updateLastSeen(Date newLastSeen) {
        // An earlier or equal date is ignored, so the field ends up holding the latest of all
        // dates offered.
        if (newLastSeen.after(this.lastSeen)) {
            this.lastSeen = newLastSeen;
        }
    }

    @Override
    public String toString() {
        return String.format("""
                          - License key: %s
                            Total unique targets: %s
                            Last used: %s
                            Unique targets:
                        %s
                        """,
                LicenseKeyUtils.prettyPrintLicenseKey(licenseKey),
                getUniqueTargets().size(),
                getLastSeen(),
                StringUtil.join(getUniqueTargets(), System.lineSeparator(), new StringUtil.ToStringFormatter()));
    }

}
