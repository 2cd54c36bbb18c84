package com.pelvinex.cbp.external.common;

/**
 * Transaction data that the card engine checks during a contactless transaction.
 */
public class PaywaveData
{
}
