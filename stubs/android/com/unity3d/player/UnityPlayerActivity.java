/*
 * Stand-in for Unity's UnityPlayerActivity (the engine is not rebuilt here): it makes the player
 * view in onCreate and shows it as the whole content.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        // Pause and resume are not passed on to the player, unlike Unity's activity.
        setContentView(mUnityPlayer);
    }
}
