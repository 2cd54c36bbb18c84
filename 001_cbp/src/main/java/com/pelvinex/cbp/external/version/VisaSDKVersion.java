/*
 * Copies five build constants into final fields when constructed. No getters are declared here, so
 * the values are reachable only through serialization or reflection.
 */
package com.pelvinex.cbp.external.version;

import com.pelvinex.cbp.external.BuildConfig;

/**
 * Version of the SDK library, taken from its build constants.
 */
public class VisaSDKVersion
{
  private final String version = BuildConfig.jarVersion;
  private final String buildType = BuildConfig.jarType;
  private final String buildTimestamp = BuildConfig.jarTimestamp;
  private final String buildHead = BuildConfig.jarHead;
  private final String environment = BuildConfig.jarEnvironment;
}
