/*
 * Hex encoding helper whose result is bytes rather than a String.
 */
package com.pelvinex.cbp.external.common;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Hex encoding (lower case) done by java.util.HexFormat; the result is the ASCII bytes of the
 * hex text.
 */
public final class Hex
{
  private Hex() {}
  
  public static byte[] encode(byte[] data)
  {
    // For example, bytes 0x0A and 0xFF become the four ASCII bytes of "0aff". A null argument
    // throws NullPointerException.
    return HexFormat.of().formatHex(data).getBytes(StandardCharsets.US_ASCII);
  }
}
