/*
 * Immutable snapshot of one AidInfo, built once in the constructor and read through getters.
 * SDKBaseImpl builds it from the first AID of the selected token and passes it to
 * checkPaywaveData.
 */
package com.pelvinex.cbp.external.common;

/**
 * Transaction data that the card engine checks during a contactless transaction: the card data of
 * one application of the token, taken from its AidInfo. The hex fields stay hex text as the server
 * sends them.
 */
public class PaywaveData
{
  /**
   * Application identifier, hex.
   */
  private String aid;
  private String applicationLabel;
  /**
   * Application priority indicator, one byte in hex.
   */
  private String priority;
  /**
   * Processing options data object list (tags and lengths the terminal fills in), hex.
   */
  private String pdol;
  /**
   * Track 2 equivalent data, hex.
   */
  private String track2Data;
  /**
   * True when the AidInfo's CVM flag is "Y": the cardholder must be verified before a payment.
   */
  private boolean cvmRequired;

  /**
   * A null aidInfo throws NullPointerException. Values are copied at construction, so later
   * changes to the AidInfo are not seen.
   */
  public PaywaveData(AidInfo aidInfo)
  {
    this.aid = aidInfo.getAid();
    this.applicationLabel = aidInfo.getApplicationLabel();
    this.priority = aidInfo.getPriority();
    this.pdol = aidInfo.getPdol();
    // Takes track2DataDec; track2DataNotDec is not used.
    this.track2Data = aidInfo.getTrack2DataDec();
    // Calling equalsIgnoreCase on the literal tolerates null: "y" or "Y" gives true, while "N", ""
    // or null gives false.
    this.cvmRequired = "Y".equalsIgnoreCase(aidInfo.getCVMrequired());
  }

  public String getAid()
  {
    return this.aid;
  }

  public String getApplicationLabel()
  {
    return this.applicationLabel;
  }

  public String getPriority()
  {
    return this.priority;
  }

  public String getPdol()
  {
    return this.pdol;
  }

  public String getTrack2Data()
  {
    return this.track2Data;
  }

  public boolean isCvmRequired()
  {
    return this.cvmRequired;
  }
}
