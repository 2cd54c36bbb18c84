package com.pelvinex.cbp.external.common;

/**
 * Request body of a device enrollment.
 */
public class EnrollDeviceRequest
{
}
