/*
 * JPA entity recording one database connection seen under a license key, with its JDBC location,
 * target and reference flags, first and last seen times, and attached users. Saving it cascades to
 * those users, and a lifecycle callback first points each user back at this track.
 */
package com.ralvizo.analytics.model;

import com.ralvizo.analytics.util.LicenseKeyUtils;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;

@Data
@Entity
public class LicenseTrack {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    /**
     * License key, JDBC URL and targetId are the only columns declared non-null.
     */
    @Column(nullable = false)
    private String licenseKey;
    @Column(nullable = false)
    private String jdbcUrl;
    private String schema;
    private String catalog;
    private String databaseName;
    @Column(nullable = false)
    private String targetId;
    /**
     * The whole map is stored in one column through MapToJsonConverter.
     */
    @Convert(converter = MapToJsonConverter.class)
    private Map<String, String> additionalAttributes;
    private boolean target;
    private boolean reference;

    /**
     * User owns the foreign key (mappedBy), so users are linked only through their own
     * licenseTrack field; they are loaded with the track and saved or removed along with it.
     */
    @OneToMany(mappedBy = "licenseTrack", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private List<User> users;

    /**
     * Defaults to the moment the object is built and is stored as epoch milliseconds.
     */
    @Column(nullable = false)
    @Convert(converter = UnixTimestampConverter.class)
    private Date firstSeen = new Date();

    @Column(nullable = false)
    @Convert(converter = UnixTimestampConverter.class)
    private Date lastSeen = new Date();

    /**
     * Linear scan returning the first user whose name equals the argument exactly
     * (case-sensitive), or empty if none match; the users list must be non-null.
     */
    public Optional<User> getUserByName(String name) {
        // Find user by name
        for (User user : getUsers()) {
            if (user.getUser().equals(name)) {
                return Optional.of(user);
            }
        }
        return Optional.empty();
    }

    public String getAbbreviatedLicenseKey() {
        return LicenseKeyUtils.abbreviateLicenseKey(licenseKey);
    }


    /**
     * Runs before insert and update so each listed user references this track; without it,
     * cascaded users would be saved unlinked. A null list is skipped.
     */
    @PrePersist
    @PreUpdate
    private void updateUserRelationships() {
        // Set LicenseTrack for each associated User
        if (users != null) {
            for (User user : users) {
                user.setLicenseTrack(this);
            }
        }
    }
}
