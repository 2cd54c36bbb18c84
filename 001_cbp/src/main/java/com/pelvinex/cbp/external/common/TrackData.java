package com.pelvinex.cbp.external.common;

/**
 * Track data of a contactless transaction, which the crypto provider verifies for the card engine.
 */
public class TrackData
{
}
