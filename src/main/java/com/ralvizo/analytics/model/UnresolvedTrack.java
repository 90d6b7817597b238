/*
 * JPA entity recording a license key with optional connection details, a tracking id, target and
 * reference flags, an occurrence count and first and last seen times. Unlike LicenseTrack, only
 * the license key is declared non-null here.
 */
package com.ralvizo.analytics.model;

import com.ralvizo.analytics.util.LicenseKeyUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.Date;

import lombok.Data;

@Data
@Entity
public class UnresolvedTrack {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(nullable = false)
    private String licenseKey;
    private String jdbcUrl;
    private String schema;
    private String catalog;
    private String databaseName;

    private String trackingId;
    private boolean target;
    private boolean reference;

    /**
     * Starts at 1, not 0, for a newly built record; nothing here increments it.
     */
    @Column(nullable = false)
    private long occurrenceCount = 1L;

    /**
     * Both timestamps default to construction time and are stored as epoch milliseconds.
     */
    @Column(nullable = false)
    @Convert(converter = UnixTimestampConverter.class)
    private Date firstSeen = new Date();

    @Column(nullable = false)
    @Convert(converter = UnixTimestampConverter.class)
    private Date lastSeen = new Date();

    public String getAbbreviatedLicenseKey() {
        return LicenseKeyUtils.abbreviateLicenseKey(licenseKey);
    }

}
