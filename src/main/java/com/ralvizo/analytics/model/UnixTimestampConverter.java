/*
 * Maps Date attributes to Long columns as epoch milliseconds and back; a Date 1.5 seconds after
 * the epoch becomes 1500, and null stays null both ways.
 */
package com.ralvizo.analytics.model;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.Date;

@Converter(autoApply = true)
public class UnixTimestampConverter implements AttributeConverter<Date, Long> {

    @Override
    public Long convertToDatabaseColumn(Date attribute) {
        return (attribute == null) ? null : attribute.getTime();
    }

    @Override
    public Date convertToEntityAttribute(Long dbData) {
        return (dbData == null) ? null : new Date(dbData);
    }
}
