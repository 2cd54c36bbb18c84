/*
 * Shared base of the response classes; errorResponse has no setter, so only reflection-based
 * deserialization such as Gson fills it, and it stays null when absent.
 */
package com.pelvinex.cbp.external.common;

import com.google.gson.JsonElement;

/**
 * Base of the server responses: the error part that the server puts in a failed response.
 */
public class Response
{
  private JsonElement errorResponse;
  
  public JsonElement getErrorResponse()
  {
    return this.errorResponse;
  }
}
