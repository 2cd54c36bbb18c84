package com.pelvinex.cbp.external.enp;

/**
 * Request body of a provisioning for an enrolled PAN.
 */
public class ProvisionRequestWithEnrollId
{
}
