/*
 * Single constant whose name() string is what goes into the acknowledgement.
 */
package com.pelvinex.cbp.external.enp;

/**
 * Outcome of a provisioning, sent in the provisioning acknowledgement by its name.
 */
public enum ProvisioningStatus
{
  SUCCESS
}
