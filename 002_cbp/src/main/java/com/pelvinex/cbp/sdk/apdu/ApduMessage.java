/*
 * Carries one message, made of payload bytes, a timestamp, a label, a type byte and a signature,
 * each read back through a getter.
 */
package com.pelvinex.cbp.sdk.apdu;

public class ApduMessage {
   byte[] payload = new byte[2];
   long timestamp = 0;
   String label = "";
   byte type = 0;
   byte[] signature; 

   /**
    * Arrays are kept by reference, so later changes made by the caller show through getPayload and
    * getSignature. This constructor assigns all five fields, replacing their initial values.
    */
   public ApduMessage(byte[] payload, long timestamp, String label, byte type, byte[] signature) {
      this.payload = payload;
      this.timestamp = timestamp;
      this.label = label;
      // The signature argument is stored so getSignature returns it.
      this.signature = signature;
      this.type = type;
   }

   public byte[] getPayload() { return this.payload; }
   public long getTimestamp() { return this.timestamp; }
   public String getLabel() { return this.label; }
   public byte getType() { return this.type; }
   public byte[] getSignature() { return this.signature; }
}
