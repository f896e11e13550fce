/*
 * Holds one access point's device id, SSID, password and integer security type as a mutable bean
 * with no validation. Each getter returns what its setter stored, or null or 0 if the setter was
 * never called.
 */
package com.galberex.hp.util.json;

public class AccessPointInfo {
	private String mDeviceId;
	public void setSSID(String SSID) {
		this.mSSID = SSID;
	}
	public void setPassword(String password) {
		this.mPassword = password;
	}
	public void setSecureType(int SecureType) {
		this.mSecureType = SecureType;
	}
	public void setDeviceId(String DeviceId) {
		this.mDeviceId = DeviceId;
	}
	private String mSSID ;
	private String mPassword;
	private int mSecureType;
	public String getDeviceId() {
		return mDeviceId;
	}
	
	public String getSSID() {
		return mSSID;
	}
	public String getPassword() {
		return mPassword;
	}
	public int getSecureType() {
		return mSecureType;
	}
	
	

}
