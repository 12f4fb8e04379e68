/*
 * Wraps YouTube live-broadcast actions (create, list, start, end, delete) in AsyncTasks tied to a
 * host Activity or Fragment. Each public action builds one task. The task shows an indeterminate
 * progress dialog on the UI thread and builds a fresh YouTube client from the shared transport,
 * JSON factory and credential. It then calls YouTubeApi in the background, dismisses the dialog
 * and hands the outcome to an optional listener. When authorization needs user action, the
 * recovery intent goes through the fragment if one was given, else the activity, under the
 * caller's request code. Two status lookups skip the tasks and run synchronously on the calling
 * thread.
 */
package com.obnorix.youtube;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.youtube.YouTube;

import java.io.IOException;
import java.util.List;

/**
 * Every inner task reads the outer fields directly, so all operations started from one instance
 * share the same client parts and host.
 */
public class LiveStreamEvent {
    final HttpTransport transport;
    final JsonFactory jsonFactory;
    final GoogleAccountCredential credential;
    final Activity activity;
    /**
     * Null when built from an Activity; the auth-recovery branches test it to pick which component
     * calls startActivityForResult, and so which onActivityResult receives the outcome.
     */
    final Fragment fragment;

    /**
     * Used both as the log tag and as the application name on every YouTube client built here.
     */
    final String TAG = "Live Stream Event";
    public List<EventData> liveEvents = null;

    /**
     * Activity host: fragment stays null, so both the dialogs and the auth recovery go through
     * this activity.
     */
    public LiveStreamEvent(Activity acti,
                           HttpTransport trans, JsonFactory factory,
                           GoogleAccountCredential cred) {
        transport = trans;
        jsonFactory = factory;
        credential = cred;
        activity = acti;
        fragment = null;
    }

    /**
     * The activity is read from the fragment once, here, so the fragment must already be attached,
     * since getActivity returns null when it is not; every dialog later uses that activity as its
     * context.
     */
    public LiveStreamEvent(Fragment fragout,
                           HttpTransport trans, JsonFactory factory,
                           GoogleAccountCredential cred) {
        transport = trans;
        jsonFactory = factory;
        credential = cred;
        activity = fragout.getActivity();
        fragment = fragout;
    }

    /**
     * Receives the title, with any caught error message appended, and the created event or null.
     */
    public interface CreateEventListener {
        public void OnCreate(String title, EventData eventData);
    }

    public interface GetEventsListener {
        public void OnGet(List<EventData> events);
    }

    /**
     * success is true only when the YouTubeApi call returned without throwing.
     */
    public interface EventActionListener {
        public void OnResult(String broadcastId, boolean success);
    }

    /* Create Live Event */
    private class CreateLiveEventTask extends AsyncTask<Integer, Void, EventData> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread, so it
         * spans the whole background call.
         */
        private ProgressDialog progressDialog;
        private CreateEventListener onCreate;

        /**
         * Returned to the listener after the run; a caught error's message is appended with no
         * separator, e.g. title "Show" and message "timeout" give "Showtimeout".
         */
        private String title;
        private String description;
        private String privacy;
        private String vformat;

        CreateLiveEventTask(String name, String desp, String priv,
                            String vfmt, CreateEventListener callback) {
            title = name;
            description = desp;
            privacy = priv;
            vformat = vfmt;
            onCreate = callback;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity,
                    null, "Create Live Event", true);
        }

        @Override
        protected EventData doInBackground(Integer... params) {
            EventData result = null;
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(TAG).build();
            // The request code is the only execute argument and is used only to route the
            // auth-recovery result.
            Integer reqID = params[0];
            try {
                result = YouTubeApi.createLiveEvent(youtube, description, title, privacy, vformat);
            } catch (UserRecoverableAuthIOException e) {
                if ( fragment != null ) {
                    fragment.startActivityForResult(e.getIntent(), reqID);
                }
                else {
                    activity.startActivityForResult(e.getIntent(), reqID);
                }
            } catch (IOException e) {
                Log.e(TAG, "", e);
                title += e.getMessage();
            } catch (Throwable t) {
                Log.e(TAG, "", t);
                title += t.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(EventData result) {
            // The dialog is dismissed before the optional listener runs, on the UI thread.
            progressDialog.dismiss();
            if( onCreate != null )
                onCreate.OnCreate(title, result);
        }
    }

    /**
     * Returns at once, and the outcome arrives only through callback; AsyncTask.execute has to be
     * called on the UI thread.
     */
    public void CreateLiveEvent(Integer reqId, String title, String desp, String privacy,
                                String vfmt, CreateEventListener callback) {
        CreateLiveEventTask task = new CreateLiveEventTask(title, desp, privacy, vfmt, callback);
        task.execute(reqId);
    }

    /* Get Live Events */
    private class GetLiveEventsTask extends AsyncTask<Integer, Void, List<EventData>> {
        private ProgressDialog progressDialog;
        private GetEventsListener onGet;

        GetLiveEventsTask(GetEventsListener callback) {
            onGet = callback;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity,
                    null, "Get Live Events", true);
        }

        @Override
        protected List<EventData> doInBackground(Integer... params) {
            // Stays null when either exception is caught, so on failure the listener gets null
            // rather than a list.
            List<EventData> result = null;
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(TAG).build();
            Integer reqID = params[0];
            try {
                result = YouTubeApi.getLiveEvents(youtube);
            } catch (UserRecoverableAuthIOException e) {
                if ( fragment != null ) {
                    fragment.startActivityForResult(e.getIntent(), reqID);
                }
                else {
                    activity.startActivityForResult(e.getIntent(), reqID);
                }
            } catch (IOException e) {
                Log.e(TAG, "", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<EventData> result) {
            progressDialog.dismiss();
            if( onGet != null )
                onGet.OnGet(result);
        }
    }

    /**
     * Lists broadcasts through YouTubeApi.getLiveEvents and passes the list, or null on failure,
     * to callback; the liveEvents field is not set here.
     */
    public void GetLiveEvents(Integer reqId, GetEventsListener callback) {
        GetLiveEventsTask task = new GetLiveEventsTask(callback);
        task.execute(reqId);
    }

    /* Start Live Event */
    private class StartEventTask extends AsyncTask<Integer, Void, Integer> {
        private ProgressDialog progressDialog;
        private EventActionListener onResult;

        /**
         * Shown in the dialog and returned to the listener; on IOException the message is
         * appended, so the listener then gets the ID followed by the error text rather than the
         * bare ID.
         */
        private String broadcastID;

        StartEventTask(String evtID, EventActionListener callback) {
            broadcastID = evtID;
            onResult = callback;
        }


        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity,
                    null, "Start Live Event: " + broadcastID, true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // 0 means failure; it becomes 1 only after startEvent returns without throwing, and
            // onPostExecute turns that into the success flag.
            Integer result = 0;
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(TAG).build();
            Integer reqID = params[0];
            try {
                YouTubeApi.startEvent(youtube, broadcastID);
                result = 1;
            } catch (UserRecoverableAuthIOException e) {
                if ( fragment != null ) {
                    fragment.startActivityForResult(e.getIntent(), reqID);
                }
                else {
                    activity.startActivityForResult(e.getIntent(), reqID);
                }
            } catch (IOException e) {
                Log.e(TAG, "", e);
                broadcastID += e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer param) {
            progressDialog.dismiss();
            if( onResult != null )
                onResult.OnResult(broadcastID, param==1);
        }
    }

    /**
     * callback receives the broadcast ID, possibly with error text appended, and whether the start
     * call succeeded.
     */
    public void StartLiveEvent(Integer reqId, String evtId, EventActionListener callback) {
        StartEventTask task = new StartEventTask(evtId, callback);
        task.execute(reqId);
    }

    /* End Live Event */
    private class EndEventTask extends AsyncTask<Integer, Void, Integer> {
        private ProgressDialog progressDialog;
        private EventActionListener onResult;

        /**
         * Nothing is appended to this ID on error, so the listener always gets it as passed in.
         */
        private String broadcastID;

        EndEventTask(String evtID, EventActionListener callback) {
            broadcastID = evtID;
            onResult = callback;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity,
                    null, "End Live Event: " + broadcastID, true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            Integer result = 0;
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(TAG).build();
            Integer reqID = params[0];
            try {
                YouTubeApi.endEvent(youtube, broadcastID);
                result = 1;
            } catch (UserRecoverableAuthIOException e) {
                if ( fragment != null ) {
                    fragment.startActivityForResult(e.getIntent(), reqID);
                }
                else {
                    activity.startActivityForResult(e.getIntent(), reqID);
                }
            } catch (IOException e) {
                Log.e(TAG, "", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer param) {
            progressDialog.dismiss();
            if( onResult != null )
                onResult.OnResult(broadcastID, param==1);
        }
    }

    /**
     * Asks YouTubeApi to end the broadcast, with the same reqId routing and 0/1 success reporting
     * as StartLiveEvent.
     */
    public void EndLiveEvent(Integer reqId, String evtId, EventActionListener callback) {
        EndEventTask task = new EndEventTask(evtId, callback);
        task.execute(reqId);
    }

    /* Delete Live Event */
    private class DeleteEventTask extends AsyncTask<Integer, Void, Integer> {
        private ProgressDialog progressDialog;
        private EventActionListener onResult;

        private String broadcastID;

        DeleteEventTask(String evtID, EventActionListener callback) {
            broadcastID = evtID;
            onResult = callback;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity,
                    null, "Delete Live Event: " + broadcastID, true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            Integer result = 0;
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(TAG).build();
            Integer reqID = params[0];
            try {
                YouTubeApi.deleteEvent(youtube, broadcastID);
                result = 1;
            } catch (UserRecoverableAuthIOException e) {
                if ( fragment != null ) {
                    fragment.startActivityForResult(e.getIntent(), reqID);
                }
                else {
                    activity.startActivityForResult(e.getIntent(), reqID);
                }
            } catch (IOException e) {
                Log.e(TAG, "", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer param) {
            progressDialog.dismiss();
            if( onResult != null )
                onResult.OnResult(broadcastID, param==1);
        }
    }

    /**
     * Deletes the broadcast; the listener receives the unchanged ID and whether the call returned
     * normally.
     */
    public void DeleteLiveEvent(Integer reqId, String evtId, EventActionListener callback) {
        DeleteEventTask task = new DeleteEventTask(evtId, callback);
        task.execute(reqId);
    }

    /**
     * Runs on the calling thread with no dialog and no auth recovery, so any IOException,
     * including the user-recoverable kind, goes to the caller; each call builds a new client.
     */
    public String getEventStatus(String broadcastID) throws IOException {
        YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                .setApplicationName(TAG).build();
        return YouTubeApi.getEventStatus(youtube, broadcastID);
    }

    /**
     * Same synchronous pattern as getEventStatus, but looks up status by stream ID rather than
     * broadcast ID.
     */
    public String getStreamStatus(String streamID) throws IOException {
        YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                .setApplicationName(TAG).build();
        return YouTubeApi.getStreamStatusWithStreamId(youtube, streamID);
    }
}
