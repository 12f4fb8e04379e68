/*
 * Test helpers that act as the Unity host around UnityYoutubeActivity, built on Robolectric
 * shadows; the plug-in's messages to Unity are read from the "Unity" log tag.
 */
package com.lorralor.TWD;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.selrifen.glviewlibrary.UnityYoutubeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** What the Unity host does around the plug-in in the tests: launch, pick an account, wait. */
public final class Host {
    public static UnityYoutubeActivity launch() {
        // Clears the log so that "Unity" messages from an earlier test are not seen.
        ShadowLog.clear();
        return Robolectric.buildActivity(UnityYoutubeActivity.class).setup().get();
    }

    /** Adds a Google account to the device and answers the plug-in's account picker with it. */
    public static void chooseAccount(UnityYoutubeActivity activity, String name) {
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
        activity.chooseAccount();
        // The picker is whatever the activity last started for a result; receiveResult then
        // delivers RESULT_OK with the account name as the extra.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
    }

    /** Messages the plug-in sent to Unity, as "object.method: text". */
    public static List<String> unity() {
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            texts.add(item.msg);
        return texts;
    }

    /** Runs the main looper until the condition holds, failing after the given time. */
    public static void await(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so a condition that already holds returns
        // even after the time is up.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling runs tasks posted to the main looper, such as results handed over from worker
            // threads; the short sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
