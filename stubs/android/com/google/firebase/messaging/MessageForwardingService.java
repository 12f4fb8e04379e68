/*
 * Stand-in for Firebase's Unity message forwarding service (a push service, not rebuilt here): it
 * takes the push intent that UnityYoutubeActivity forwards to it and stops.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
