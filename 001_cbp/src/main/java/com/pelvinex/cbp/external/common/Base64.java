/*
 * Static decoding helper. The private constructor prevents instances.
 */
package com.pelvinex.cbp.external.common;

/**
 * Base64 decoding of the server's key and certificate data, done by java.util.Base64. The MIME
 * decoder is used, so line breaks (as in a key file) are skipped.
 */
public final class Base64
{
  private Base64() {}
  
  public static byte[] decode(String data)
  {
    // A null argument throws NullPointerException from the JDK decoder.
    return java.util.Base64.getMimeDecoder().decode(data);
  }
}
