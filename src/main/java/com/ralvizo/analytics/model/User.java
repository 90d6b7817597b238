/*
 * Maps one row of the users table: a username tied to a required license track, with a use counter
 * and first and last-seen timestamps stored through UnixTimestampConverter. Lombok generates the
 * no-arg constructor, accessors, equals, hashCode and toString.
 */
package com.ralvizo.analytics.model;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@Data
@Entity
@Table(name = "users")
public class User {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    /**
     * The track is left out of the generated equals, hashCode and toString, so those depend only
     * on this row's own fields.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne
    @JoinColumn(name = "license_track_id", nullable = false)
    private LicenseTrack licenseTrack;

    @Column(name = "username", nullable = false)
    private String user;

    /**
     * A new row starts with a count of one, and both timestamps are set to the moment the object
     * is constructed.
     */
    @Column(nullable = false)
    private long count = 1;

    @Column(nullable = false)
    @Convert(converter = UnixTimestampConverter.class)
    private Date firstSeen = new Date();

    @Column(nullable = false)
    @Convert(converter = UnixTimestampConverter.class)
    private Date lastSeen = new Date();

}
