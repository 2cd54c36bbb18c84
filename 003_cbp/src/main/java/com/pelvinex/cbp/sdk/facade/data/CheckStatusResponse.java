/*
 * Sole holder of the token info from a status check; tokenInfo is null when the answer lacks it.
 */
package com.pelvinex.cbp.sdk.facade.data;

import com.pelvinex.cbp.external.common.TokenInfo;

/**
 * Answer of the token status call (read from JSON).
 */
public class CheckStatusResponse {
    private TokenInfo tokenInfo;

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }
}
