package com.pelvinex.cbp.external.enp;

import com.pelvinex.cbp.external.common.Response;

/**
 * Server response to a device enrollment.
 */
public class EnrollDeviceResponse
  extends Response
{
}
