/*
 * Maps each type to the integer stored for it and back.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * Kind of a stored token; its value is what the token table stores.
 */
public enum TokenType {
    /**
     * Value 0, so a token row without a stored type reads back as HCE.
     */
    HCE(0),
    ODA(1);

    private final int value;

    TokenType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Looks a type up by its stored value.
     *
     * @param value the stored value
     * @return the matching type, or null when no type has that value
     */
    public static TokenType getTokenType(int value) {
        // Linear search over the constants; an unknown stored value such as 2 gives null, so
        // callers must check before use.
        for (TokenType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
