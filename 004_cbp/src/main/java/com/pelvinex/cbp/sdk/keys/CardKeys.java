/*
 * A mutable holder of three key arrays with no checks. A getter returns the very array it was
 * given, so changing that array elsewhere changes the held key too.
 */
package com.pelvinex.cbp.sdk.keys;

/**
 * The per-token key material kept in the token row; fields start null and setters keep the given
 * array references.
 */
public class CardKeys {

    /**
     * Each key is independent: setting one leaves the other two as they were, null if never set.
     */
    private byte[] cardKey;
    private byte[] cardMacKey;
    private byte[] cardDecryptionKey;

    public byte[] getCardKey() {
        return cardKey;
    }

    public void setCardKey(byte[] cardKey) {
        this.cardKey = cardKey;
    }

    public byte[] getCardMacKey() {
        return cardMacKey;
    }

    public void setCardMacKey(byte[] cardMacKey) {
        this.cardMacKey = cardMacKey;
    }

    public byte[] getCardDecryptionKey() {
        return cardDecryptionKey;
    }

    public void setCardDecryptionKey(byte[] cardDecryptionKey) {
        this.cardDecryptionKey = cardDecryptionKey;
    }
}
