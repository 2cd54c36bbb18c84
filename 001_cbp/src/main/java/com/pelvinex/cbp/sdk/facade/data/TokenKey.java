/*
 * Wraps one long token id as a value object that can travel in intents. It is written to and read
 * from a Parcel as a single long. Equality and hashing both depend only on that id, so two keys
 * with the same id are interchangeable in lists and hash sets.
 */
package com.pelvinex.cbp.sdk.facade.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Class TokenKey.
 */
public class TokenKey implements Parcelable{

    private long tokenId;

    public TokenKey(long tokenId){
        this.tokenId = tokenId;
    }

    /**
     * Reads the one long that writeToParcel writes; any added field must be written and read in
     * the same order.
     */
    public TokenKey(Parcel in){
        this.tokenId = in.readLong();
    }

    public long getTokenId() {
        return tokenId;
    }

    /**
     * Changing the id of a key held in a hash set or map changes its hash, so it must not be
     * mutated while stored there.
     */
    public void setTokenId(long tokenId) {
        this.tokenId = tokenId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(tokenId);
    }

    /**
     * Android looks up this public static CREATOR field by name when rebuilding keys from a
     * Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public final TokenKey createFromParcel(Parcel in) {
            return new TokenKey(in);
        }

        public final TokenKey[] newArray(int size) {
            return new TokenKey[size];
        }
    };

    /**
     * Returns the decimal id, e.g. 42 becomes "42".
     */
    @Override
    public String toString(){
        return Long.toString(tokenId);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof TokenKey) {
            TokenKey obj = (TokenKey) o;
            result = (this.tokenId == obj.tokenId);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Long.hashCode xors the two 32-bit halves, consistent with equals comparing ids only.
        return Long.valueOf(this.tokenId).hashCode();
    }
}
