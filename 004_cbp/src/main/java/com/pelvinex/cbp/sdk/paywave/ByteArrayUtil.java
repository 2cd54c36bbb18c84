package com.pelvinex.cbp.sdk.paywave;

/**
 * The byte helpers of the codec package under the name this package uses.
 */
class ByteArrayUtil extends com.pelvinex.cbp.sdk.codec.ByteUtils {
}
