/*
 * Describes one license for reporting. fromLicenseTrack reads the expiration, issue details and
 * licensed-target text for a track's key through the Liquibase license service, pairs them with
 * the consumed-target count, and builds a record that is immutable apart from lastUsed. Jackson
 * serializes it through the annotated getters, which replace the raw key, add a status derived
 * from the expiration date and rename the target counts. toString gives a plain-text form, which
 * is shorter when there is no key.
 */
package com.ralvizo.analytics.model.report;

import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvizo.analytics.model.LicenseTrack;
import com.ralvizo.analytics.util.LicenseKeyUtils;
import com.ralvizo.analytics.util.SpecialStringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.Scope;
import liquibase.license.LicenseInfo;
import liquibase.license.pro.DaticalTrueLicenseService;
import liquibase.license.pro.LicenseTier;
import liquibase.logging.core.NoOpLogService;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.time.DateUtils;

@Data
@AllArgsConstructor
@Log4j2
public class License {

    public static final int NEARING_EXPIRY_THRESHOLD_DAYS = 90;

    private final String key;

    @JsonFormat(pattern="yyyy-MM-dd", timezone="UTC")
    private final Date expirationDate;

    private final String maxLicenses;

    private final long consumedLicenses;

    private final String issuedTo;

    @JsonFormat(pattern="yyyy-MM-dd", timezone="UTC")
    private final Date issuedDate;

    /**
     * Left out of equals and hashCode, so two records that differ only in last use compare equal.
     */
    @EqualsAndHashCode.Exclude
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss.SSS", timezone="UTC")
    private Date lastUsed;

    @JsonProperty("key")
    public String getPrettyKey() {
        return LicenseKeyUtils.prettyPrintLicenseKey(key);
    }

    /**
     * Expiry is checked first. With no expiration date, both checks are false and the status is
     * Active. For example, an expiration 30 days ahead gives Nearing Expiry, and one 120 days
     * ahead gives Active.
     */
    @JsonProperty("status")
    public String getStatus() {
        if (isExpired()) {
            return "Expired";
        } else if (isNearingExpiry()) {
            return "Nearing Expiry";
        } else {
            return "Active";
        }
    }

    @JsonProperty("licensedTargets")
    public String getLicensedTargets() {
        // A licensed-target value of exactly "1" is shown as Unlimited. Any other value, including
        // "0" or "Error", passes through unchanged.
        return maxLicenses.equals("1") ? "Unlimited" : maxLicenses;
    }

    @JsonProperty("uniqueTargets")
    public long getUniqueTargets() {
        return consumedLicenses;
    }

    public boolean isExpired() {
        return expirationDate != null && expirationDate.before(new Date());
    }

    public boolean isNearingExpiry() {
        return expirationDate != null
                && expirationDate.after(new Date())
                && expirationDate.before(DateUtils.addDays(new Date(), NEARING_EXPIRY_THRESHOLD_DAYS));
    }

    @Override
    public String toString() {
        if (SpecialStringUtils.isNullish(key)) {
            return String.format("""
                    - Key: OSS
                      Targets consumed: %s
                    """, consumedLicenses);
        } else {
            return String.format("""
                    - Key: %s
                      Issued to: %s
                      Expiration date: %s
                      Max targets licensed: %s
                      Targets consumed: %s
                    """,
                    key,
                    issuedTo,
                    expirationDate != null ? expirationDate.toString() : "(could not determine)",
                    maxLicenses,
                    consumedLicenses);
        }
    }

    public static License fromLicenseTrack(LicenseTrack licenseTrack, Map<String, Long> targets) {

        // The lambda below can only write to effectively final locals, so each result is carried
        // out of it in a holder. Any holder that is never set stays null.
        AtomicReference<Date> expirationDate = new AtomicReference<>();
        AtomicReference<String> info = new AtomicReference<>();
        AtomicReference<String> issuedTo = new AtomicReference<>();
        AtomicReference<Date> issuedDate = new AtomicReference<>();

        try {
            // Read the license details within a child Scope carrying this track's license key
            Map<String, Object> scopeVars = new HashMap<>();
            scopeVars.put(LiquibaseLabsConfiguration.LICENSE_KEY.getKey(), licenseTrack.getLicenseKey());
            // The no-op log service keeps the license service's logging out of this run. Both
            // settings apply only inside the child scope.
            scopeVars.put(Scope.Attr.logService.name(), new NoOpLogService());

            Scope.child(scopeVars, () -> {
                DaticalTrueLicenseService licenseService = new DaticalTrueLicenseService();
                // Called before the getters below read the expiration and license info.
                licenseService.licenseIsValid(LicenseTier.PRO.getSubject());

                expirationDate.set(licenseService.getExpirationDate());

                LicenseInfo licenseInfoObject = licenseService.getLicenseInfoObject();

                if (licenseInfoObject != null) {
                    info.set(licenseInfoObject.getInfo());
                    issuedTo.set(licenseInfoObject.getIssuedTo());
                    issuedDate.set(licenseInfoObject.getIssuedDate());
                }
            });
        } catch (Exception e) {
            // On any failure, whatever was already read is kept. The record is still built, with
            // null fields, and with a max-target value of "0" when no info was read.
            log.warn("Failed to determine license details", e);
        }

        // The stored key is the abbreviated one, while the consumed count is looked up in targets
        // by the full license key.
        return new License(
                licenseTrack.getAbbreviatedLicenseKey(),
                expirationDate.get(),
                getMaxLicensesFromInfoString(info.get()),
                targets.get(licenseTrack.getLicenseKey()),
                issuedTo.get(),
                issuedDate.get(),
                licenseTrack.getLastSeen());
    }

    private static String getMaxLicensesFromInfoString(String infoString) {
        if (SpecialStringUtils.isNullish(infoString)) {
            return "0";
        }

        try {
            // Strips the fixed wording around the number: for example, "Liquibase Pro License for
            // 25 instances" becomes "25". Text without that wording is returned trimmed.
            return infoString.replace("Liquibase Pro License for ", "").replace(" instances", "").trim();
        } catch (Exception e) {
            log.warn("Failed to determine the number of targets licensed", e);
            return "Error";
        }
    }

}
