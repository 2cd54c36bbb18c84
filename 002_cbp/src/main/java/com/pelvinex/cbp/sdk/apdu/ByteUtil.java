package com.pelvinex.cbp.sdk.apdu;

/**
 * The byte helpers of the codec package under the name this package uses.
 */
class ByteUtil extends com.pelvinex.cbp.sdk.codec.ByteUtils {
}
