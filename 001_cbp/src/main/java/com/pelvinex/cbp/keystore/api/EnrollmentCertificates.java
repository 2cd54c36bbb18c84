/*
 * Declares a contract for supplying enrollment device certificates and checking track data against
 * an object array.
 */
package com.pelvinex.cbp.keystore.api;

import com.pelvinex.cbp.external.common.EnrollDeviceCerts;
import com.pelvinex.cbp.external.common.TrackData;

public interface EnrollmentCertificates {
    public EnrollDeviceCerts getEnrollCerts();
    public boolean verifyTrackData(Object[] obj, TrackData td);
}
