package com.pelvinex.cbp.sdk.storage.database.util;

import com.pelvinex.cbp.sdk.storage.util.MiscUtils2;

/**
 * The storage helpers of {@link MiscUtils2} under the name the settings storage uses.
 */
public class StorageUtils extends MiscUtils2 {
}
