/*
 * Three constants, declared in the order POSITIVE, NEUTRAL, NEGATIVE.
 */
package com.ixvonix.lib;

public enum Polarity {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
