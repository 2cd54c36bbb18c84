/*
 * Mutable record of one application's card data, one entry of StaticParamsReperso's AID list. Card
 * fields stay strings as received, and only odaData and mst are nested objects. PaywaveData's
 * constructor reads aid, label, priority, pdol, track2DataDec and the CVM flag from it, so those
 * getters feed the contactless path. Some accessors are spelled differently from their fields:
 * cvmRequired is reached through getCVMrequired, odaData through getODAData and qvsdcData through
 * getQVSDCData. Any code that maps fields by accessor name must use those spellings.
 */
package com.pelvinex.cbp.external.common;

/**
 * One application (AID) of a token's static parameters. The card data fields are carried as the
 * server sends them.
 */
public class AidInfo
{
  /**
   * Copied into PaywaveData as the application identifier; the setter does no format check.
   */
  private String aid;
  private String applicationLabel;
  private String priority;
  private String cap;
  /**
   * PaywaveData reads this as true only for "Y" in either case, so null, "" or "N" all mean no
   * cardholder verification.
   */
  private String cvmRequired;
  private String asrpd;
  private String aucAID;
  private String appPrgrmIDAID;
  /**
   * Wrapped ICC key and certificates for this application. None of ODAData's fields is annotated,
   * so the validator does not check them.
   */
  private ODAData odaData;
  private String appPrgrmID;
  private String kernelIdentifier;
  private String cardHolderNameVCPCS;
  private String pdol;
  private String countrycode5F55;
  private String issuerIdentificationNumber;
  private String msdData;
  /**
   * PaywaveData copies this track 2 value; it never reads track2DataNotDec.
   */
  private String track2DataDec;
  private String track2DataNotDec;
  private String qvsdcData;
  /**
   * Magnetic stripe data for this application, kept apart from the Mst on TokenInfo.
   */
  private Mst mst;
  /**
   * True once the entry was updated by a repersonalisation.
   */
  private boolean reperso;
  
  public String getAid()
  {
    return this.aid;
  }
  
  public void setAid(String aid)
  {
    this.aid = aid;
  }
  
  public String getApplicationLabel()
  {
    return this.applicationLabel;
  }
  
  public void setApplicationLabel(String applicationLabel)
  {
    this.applicationLabel = applicationLabel;
  }
  
  public String getPriority()
  {
    return this.priority;
  }
  
  public void setPriority(String priority)
  {
    this.priority = priority;
  }
  
  public String getCap()
  {
    return this.cap;
  }
  
  public void setCap(String cap)
  {
    this.cap = cap;
  }
  
  public String getCVMrequired()
  {
    return this.cvmRequired;
  }
  
  public void setCVMrequired(String cvmRequired)
  {
    this.cvmRequired = cvmRequired;
  }
  
  public String getAsrpd()
  {
    return this.asrpd;
  }
  
  public void setAsrpd(String asrpd)
  {
    this.asrpd = asrpd;
  }
  
  public String getAucAID()
  {
    return this.aucAID;
  }
  
  public void setAucAID(String aucAID)
  {
    this.aucAID = aucAID;
  }
  
  public String getAppPrgrmIDAID()
  {
    return this.appPrgrmIDAID;
  }
  
  public void setAppPrgrmIDAID(String appPrgrmIDAID)
  {
    this.appPrgrmIDAID = appPrgrmIDAID;
  }
  
  public ODAData getODAData()
  {
    return this.odaData;
  }
  
  /**
   * Keeps the given object itself, not a copy, so later changes to it show here.
   */
  public void setODAData(ODAData odaData)
  {
    this.odaData = odaData;
  }
  
  public String getAppPrgrmID()
  {
    return this.appPrgrmID;
  }
  
  public void setAppPrgrmID(String appPrgrmID)
  {
    this.appPrgrmID = appPrgrmID;
  }
  
  public String getKernelIdentifier()
  {
    return this.kernelIdentifier;
  }
  
  public void setKernelIdentifier(String kernelIdentifier)
  {
    this.kernelIdentifier = kernelIdentifier;
  }
  
  public String getCardHolderNameVCPCS()
  {
    return this.cardHolderNameVCPCS;
  }
  
  public void setCardHolderNameVCPCS(String cardHolderNameVCPCS)
  {
    this.cardHolderNameVCPCS = cardHolderNameVCPCS;
  }
  
  public String getPdol()
  {
    return this.pdol;
  }
  
  public void setPdol(String pdol)
  {
    this.pdol = pdol;
  }
  
  public String getCountrycode5F55()
  {
    return this.countrycode5F55;
  }
  
  public void setCountrycode5F55(String countrycode5F55)
  {
    this.countrycode5F55 = countrycode5F55;
  }
  
  public String getIssuerIdentificationNumber()
  {
    return this.issuerIdentificationNumber;
  }
  
  public void setIssuerIdentificationNumber(String issuerIdentificationNumber)
  {
    this.issuerIdentificationNumber = issuerIdentificationNumber;
  }
  
  public String getMsdData()
  {
    return this.msdData;
  }
  
  public void setMsdData(String msdData)
  {
    this.msdData = msdData;
  }
  
  public String getTrack2DataDec()
  {
    return this.track2DataDec;
  }
  
  public void setTrack2DataDec(String track2DataDec)
  {
    this.track2DataDec = track2DataDec;
  }
  
  public String getTrack2DataNotDec()
  {
    return this.track2DataNotDec;
  }
  
  public void setTrack2DataNotDec(String track2DataNotDec)
  {
    this.track2DataNotDec = track2DataNotDec;
  }
  
  public String getQVSDCData()
  {
    return this.qvsdcData;
  }
  
  public void setQVSDCData(String qvsdcData)
  {
    this.qvsdcData = qvsdcData;
  }
  
  public Mst getMst()
  {
    return this.mst;
  }
  
  public void setMst(Mst mst)
  {
    this.mst = mst;
  }
  
  public void setReperso(boolean reperso)
  {
    this.reperso = reperso;
  }
}
