/*
 * Constant health status whose final healthy field is fixed at true, so isHealthy() always returns
 * true.
 */
package com.ralvizo.analytics.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public final class Health {

    private final boolean healthy = true;
}
