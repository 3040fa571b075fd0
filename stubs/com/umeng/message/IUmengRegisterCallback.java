// Stand-in for the Umeng push SDK's registration callback: told the registration id of the device.
package com.umeng.message;

public interface IUmengRegisterCallback {
	void onRegistered(String registrationId);
}
