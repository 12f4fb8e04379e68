/*
 * A Unity player activity that records whether it was last resumed or paused and notifies
 * registered StateListener objects of each change. A listener added while the activity is resumed
 * gets onResume at once, so it does not miss the current state.
 */
package com.selrifen.glviewlibrary;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class Unity3DActivity extends UnityPlayerActivity {
    static final int STATE_NONE = 0;
    static final int STATE_RESUME = 1;
    static final int STATE_PAUSE = 2;
    private int mState = STATE_NONE;
    private ArrayList<StateListener> mStateListener = new ArrayList<StateListener>();

    public interface StateListener {
        void onResume();
        void onPause();
    }

    public void addListener(StateListener listener) {
        mStateListener.add(listener);
        if (mState == STATE_RESUME) {
            listener.onResume();
        }
    }

    public void removeListener(StateListener listener) {
        mStateListener.remove(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mState = STATE_PAUSE;
        for (StateListener sl : mStateListener) {
            sl.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mState = STATE_RESUME;
        for (StateListener sl : mStateListener) {
            sl.onResume();
        }
    }

    /**
     * Static pass-through that calls a method on a named Unity game object.
     */
    public static void UnitySendMessage(String gameobj, String method, String msg ) {
        UnityPlayer.UnitySendMessage(gameobj, method, msg);
    }
}
