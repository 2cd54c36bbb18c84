/*
 * Holds one server call's HTTP status, reason phrase and headers, all fixed at construction.
 */
package com.pelvinex.cbp.external.common;

import java.util.Map;

/**
 * HTTP outcome of a server call: status, reason phrase and response headers.
 */
public class GenericResponse
{
  private final int status;
  private final String reason;
  private final Map<String, String> headers;
  
  public GenericResponse(int status, String reason, Map<String, String> headers)
  {
    this.status = status;
    this.reason = reason;
    // The header map is kept as passed, not copied.
    this.headers = headers;
  }
}
