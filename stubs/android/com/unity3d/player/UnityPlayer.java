/*
 * Stand-in for the Unity engine's player (the engine itself is not rebuilt here): a plain view the
 * activity shows, the current activity, and UnitySendMessage, which logs each message under the tag
 * "Unity" as "object.method: text" instead of calling into a scene.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity)
            currentActivity = (Activity) context;
    }

    public static void UnitySendMessage(String object, String method, String text) {
        Log.i("Unity", object + "." + method + ": " + text);
    }

    /**
     * This does nothing, unlike Unity's player, whose quit shuts the engine down.
     */
    public void quit() {
    }
}
