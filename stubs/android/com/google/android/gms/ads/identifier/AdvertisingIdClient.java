/*
 * Stand-in for Play services' advertising id client (an ad service, not rebuilt here): like the
 * service it refuses the main thread, and it gives one id per process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String PROCESS_ID = UUID.randomUUID().toString();

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException,
            IllegalStateException, GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        // Ignores the context and returns a random id fixed per process, unlike Play services,
        // whose id persists across restarts.
        return new Info(PROCESS_ID);
    }
}
