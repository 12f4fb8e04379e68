/*
 * Robolectric tests of UnityYoutubeActivity's work around its lifecycle: state listeners that
 * follow pause and resume, the chosen account carried over through preferences and saved state,
 * picker and authorization results, and push intents passed on to messaging. Each test drives the
 * activity through an ActivityController or Host.launch, then checks what it recorded, started or
 * sent. Host.unity() is read as the list of messages sent toward Unity, each in the form
 * object.method: text.
 */
package com.selrifen.glviewlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.MessageForwardingService;
import com.lorralor.TWD.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

    /**
     * Records each callback in order, so a test can compare the exact sequence the activity
     * produced.
     */
    static class Recorder implements Unity3DActivity.StateListener {
        final List<String> calls = new ArrayList<>();

        public void onResume() {
            calls.add("resume");
        }

        public void onPause() {
            calls.add("pause");
        }
    }

    @Test
    public void listenersFollowPauseAndResume() {
        ActivityController<UnityYoutubeActivity> controller =
                Robolectric.buildActivity(UnityYoutubeActivity.class).setup();
        Unity3DActivity activity = controller.get();
        Recorder early = new Recorder();
        // setup() has already resumed the activity, so adding a listener reports resume to it at
        // once; that is the single entry checked next.
        activity.addListener(early);
        assertEquals(List.of("resume"), early.calls);

        controller.pause();
        Recorder late = new Recorder();
        activity.addListener(late);
        assertEquals("a listener added while paused is not told resumed", List.of(), late.calls);
        // early is removed before the resume and so sees only the pause; late, added while paused,
        // first hears of the activity at this resume.
        activity.removeListener(early);
        controller.resume();
        assertEquals(List.of("resume", "pause"), early.calls);
        assertEquals(List.of("resume"), late.calls);

        // Called statically, with no activity; the message shows up in Host.unity() joined as
        // object.method: text.
        Unity3DActivity.UnitySendMessage("Cube", "OnText", "hello");
        assertTrue(Host.unity().contains("Cube.OnText: hello"));
    }

    @Test
    public void chosenAccountIsKeptAndRestored() {
        UnityYoutubeActivity activity = Host.launch();
        assertNull(activity.getChosenAccountName());
        Host.chooseAccount(activity, "me@example.com");
        assertEquals("me@example.com", activity.getChosenAccountName());
        assertEquals("me@example.com", activity.credential.getSelectedAccountName());

        // A fresh instance with no saved state reads back the account the previous instance
        // stored, and also sets it on its credential.
        UnityYoutubeActivity next = Robolectric.buildActivity(UnityYoutubeActivity.class).setup().get();
        assertEquals("from preferences", "me@example.com", next.getChosenAccountName());
        assertEquals("me@example.com", next.credential.getSelectedAccountName());

        Bundle saved = new Bundle();
        saved.putString(UnityYoutubeActivity.ACCOUNT_KEY, "saved@example.com");
        UnityYoutubeActivity restored = Robolectric.buildActivity(UnityYoutubeActivity.class)
                .setup(saved).get();
        assertEquals("from saved state", "saved@example.com", restored.getChosenAccountName());

        // clearAccount also clears the stored value, as the later fresh instance shows by starting
        // with no account.
        next.clearAccount();
        assertNull(next.getChosenAccountName());
        assertNull(Robolectric.buildActivity(UnityYoutubeActivity.class).setup().get()
                .getChosenAccountName());
    }

    @Test
    public void pickerAnswersThatChangeNothing() {
        UnityYoutubeActivity activity = Host.launch();
        activity.chooseAccount();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Neither a cancelled picker nor an OK result carrying an empty intent sets an account, so
        // the name stays null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        activity.chooseAccount();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        assertNull(activity.getChosenAccountName());
    }

    @Test
    public void refusedAuthorizationAsksForAnAccountAgain() {
        UnityYoutubeActivity activity = Host.launch();
        Intent consent = new Intent("consent");
        activity.startActivityForResult(consent, UnityYoutubeActivity.REQUEST_AUTHORIZATION);
        // Consumes the record of the consent start, so the next started activity seen is the one
        // the activity launches itself.
        shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled authorization makes the activity start the account picker again, recognised
        // by its request code.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals(UnityYoutubeActivity.REQUEST_ACCOUNT_PICKER,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void pushIntentIsForwardedToMessaging() {
        ActivityController<UnityYoutubeActivity> controller =
                Robolectric.buildActivity(UnityYoutubeActivity.class).setup();
        // The notification extra delivered through onNewIntent becomes a service start aimed at
        // MessageForwardingService, which must resolve against the services the package declares.
        controller.newIntent(new Intent().putExtra("gcm.notification.body", "hi"));
        Intent service = shadowOf(controller.get()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.RECEIVE", service.getAction());
        assertEquals(MessageForwardingService.class.getName(), service.getComponent().getClassName());
        assertNotNull("a declared service takes it", controller.get().getPackageManager().resolveService(service, 0));
        assertEquals("hi", service.getStringExtra("gcm.notification.body"));
    }
}
