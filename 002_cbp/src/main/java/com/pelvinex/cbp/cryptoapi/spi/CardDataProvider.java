/*
 * Declares a source of enrollment device certificates and a check of track data against untyped
 * parameters.
 */
package com.pelvinex.cbp.cryptoapi.spi;

import com.pelvinex.cbp.external.common.EnrollDeviceCerts;
import com.pelvinex.cbp.external.common.TrackData;

public abstract interface CardDataProvider
{
  public abstract EnrollDeviceCerts getEnrollDeviceCerts();
  
  public abstract boolean validateTrackData(Object[] params, TrackData trackData);
}
