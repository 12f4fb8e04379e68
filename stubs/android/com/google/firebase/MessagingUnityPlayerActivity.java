/*
 * Stand-in for Firebase's Unity messaging activity (a sign-in and push service, not rebuilt here):
 * only the class that UnityYoutubeActivity names when it forwards a push intent.
 */
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
