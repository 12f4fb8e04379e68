/*
 * Returns the device's advertising ID from Google Play services for the current Unity activity, or
 * null when the lookup fails.
 */
package alvevan.unity;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class AdvertiseClient {
	public final static String getId() {
		Activity activity= UnityPlayer.currentActivity; 
		AdvertisingIdClient.Info info=null;
		// Each of the four caught failures leaves info null, so callers get null rather than an
		// exception; getAdvertisingIdInfo blocks and must not be called on the main thread.
		try {
			info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
		} catch (IOException 
				| IllegalStateException
				| GooglePlayServicesNotAvailableException
				| GooglePlayServicesRepairableException e) {
		}		
		return info!=null?info.getId():null;
		
	}
}
