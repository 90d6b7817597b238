/*
 * Immutable result holding a single success flag, set only through the all-args constructor, with
 * value-based equality.
 */
package com.ralvizo.analytics.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public final class BatchResponse {

    private final boolean success;
}
