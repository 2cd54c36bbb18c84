package com.pelvinex.cbp.external.common;

/**
 * Server response to a PAN enrollment.
 */
public class EnrollPanResponse
  extends Response
{
}
