package com.pelvinex.cbp.external.enp;

/**
 * Request body of a PAN enrollment.
 */
public class EnrollPanRequest
{
}
