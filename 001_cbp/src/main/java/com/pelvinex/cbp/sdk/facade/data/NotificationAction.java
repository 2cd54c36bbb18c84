/*
 * Codes run 1 to 7 in declaration order; the code, not the ordinal, is what the notice carries, so
 * a new constant needs its own unused code.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * The notices the SDK sends to the wallet app; the code is the value put in the notice intent.
 */
public enum NotificationAction {
    ACTION_TOKEN_DELETED(1),
    ACTION_SELECTED_CARD_DELETED(2),
    ACTION_DELETED_ALL_TOKENS(3),
    ACTION_TOKEN_UPDATED(4),
    ACTION_REPLENISH_SUCCESS(5),
    ACTION_REPLENISH_FAIL(6),
    ACTION_CHECK_STATUS_FAIL(7);

    private final int code;

    NotificationAction(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
