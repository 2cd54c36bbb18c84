/*
 * Collects device identity for server messages. init stores the caller's id and reads the name,
 * maker, brand, model, OS release and build id from the platform. No getters are declared here.
 */
package com.pelvinex.cbp.external.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Description of the device for the server, filled from the platform by init.
 */
public class DeviceInfo
{
  private String deviceID;
  private String deviceName;
  private String deviceManufacturer;
  private String deviceBrand;
  private String deviceModel;
  private String osVersion;
  private String osBuildID;
  
  /**
   * Fills the fields from the device. The device name is the one the user gave the device in
   * the settings (null when none is set).
   *
   * @param context any context of the app
   * @param deviceID the id under which the SDK reports the device
   */
  public void init(Context context, String deviceID)
  {
    this.deviceID = deviceID;
    // Reads the global settings through the app's content resolver, giving null when no device
    // name is set.
    this.deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
    this.deviceManufacturer = Build.MANUFACTURER;
    this.deviceBrand = Build.BRAND;
    this.deviceModel = Build.MODEL;
    // RELEASE is the user-visible version string, not the numeric API level.
    this.osVersion = Build.VERSION.RELEASE;
    this.osBuildID = Build.ID;
  }
}
