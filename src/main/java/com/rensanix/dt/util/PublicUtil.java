/*
 * Reports whether the device's GPS location provider is switched on, without asking for or
 * checking an actual position fix.
 */
package com.rensanix.dt.util;

import android.content.Context;
import android.location.LocationManager;

public class PublicUtil {
	public static boolean checkGPS(Context context) {
		LocationManager alm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			return true;
		} else {
			return false;
		}
	}
	
}
