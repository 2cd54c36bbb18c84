/*
 * Maps each state to a fixed int: 0 without a hardware key store and 1 with one. getValue returns
 * that int unchanged.
 */
package com.pelvinex.cbp.external.common;

/**
 * Whether the device has a hardware-backed key store. getValue() is the int that
 * UtilityFunctions.isHardwareKeyStoreAvailable() returns.
 */
public enum HardwareKeyStoreState
{
  NO_HARDWARE_KEY_STORE(0),
  HAS_HARDWARE_KEY_STORE(1);
  
  private final int value;
  
  HardwareKeyStoreState(int value)
  {
    this.value = value;
  }
  
  public int getValue()
  {
    return this.value;
  }
}
