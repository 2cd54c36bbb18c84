/*
 * Each constant names one settings column and says whether its stored value may be overwritten;
 * only API_KEY passes true.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * The wallet identifiers kept in the settings row, one column each. The stores write a column
 * under {@code name()} and read it under {@link #getIdName()}, so the two are the same string.
 */
public enum IdStore {
    API_KEY(true),
    CLIENT_WALLET_ACCOUNT_ID(false),
    V_CLIENT_APP_ID(false),
    V_CLIENT_ID(false);

    private final boolean override;

    IdStore(boolean override) {
        this.override = override;
    }

    /**
     * The column name of this identifier.
     */
    public String getIdName() {
        // The column is the constant's name, so renaming a constant changes the column its value
        // is read from.
        return name();
    }

    /**
     * Whether a stored value may be replaced. Only the API key may change; the other identifiers
     * are written once and then kept (they are still written while nothing, or null, is stored).
     */
    public boolean canOverride() {
        return override;
    }
}
