/*
 * getValue, toString and name give the same text, so valueOf of any of them returns the constant;
 * text no constant matches makes valueOf throw IllegalArgumentException.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * Status of a token. The status is stored and sent as text: some callers write it with
 * {@link #toString()}, others with {@link #getValue()}, and status text from the server is read
 * back with {@code valueOf}. So the value, the text form and the constant name are one string.
 */
public enum TokenStatus {
    ACTIVE,
    SUSPENDED,
    DELETED,
    NOT_FOUND,
    OBSOLETE;

    public String getValue() {
        return name();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
