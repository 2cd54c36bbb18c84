/*
 * Declares loading key material from a file path and fetching key material.
 */
package com.pelvinex.cbp.keystore.api;

public interface KeyMaterialSource {
    public byte[] loadKeyMaterial(String file_path);
    public byte[] getKeyMaterial();
}
