/*
 * Runs YouTube video actions (list the account's videos, upload a file, delete a video) as
 * AsyncTasks tied to a host Activity or Fragment. Each public method creates one task. The task
 * shows an indeterminate progress dialog and builds a fresh YouTube client from the shared
 * transport, JSON factory and credential. It calls YouTubeApi off the UI thread, then dismisses
 * the dialog and passes the outcome to an optional listener. When authorization needs user
 * consent, the recovery intent starts from the fragment if present, else the activity, with the
 * caller's request code. Caught failures are logged and reported as null or false.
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
import com.google.api.services.youtube.model.Video;

import java.io.IOException;
import java.util.List;

public class VideoUtils {
    final HttpTransport transport;
    final JsonFactory jsonFactory;
    final GoogleAccountCredential credential;
    final Activity activity;
    /**
     * Null for the Activity constructor; it decides which component starts the auth-recovery
     * activity and so receives its result.
     */
    final Fragment fragment;

    final String TAG = "Video Utils";
    public List<EventData> liveEvents = null;

    public VideoUtils(Activity acti,
                      HttpTransport trans, JsonFactory factory,
                      GoogleAccountCredential cred) {
        transport = trans;
        jsonFactory = factory;
        credential = cred;
        activity = acti;
        fragment = null;
    }

    /**
     * Takes the activity from the fragment at construction, so the fragment must be attached;
     * dialogs use that activity as their context.
     */
    public VideoUtils(Fragment fragout,
                      HttpTransport trans, JsonFactory factory,
                      GoogleAccountCredential cred) {
        transport = trans;
        jsonFactory = factory;
        credential = cred;
        activity = fragout.getActivity();
        fragment = fragout;
    }

    public interface GetVideosListener {
        public void OnGet(List<VideoInfo> videos);
    }

    /**
     * videoId is null when the upload threw, including when it stopped for authorization.
     */
    public interface UploadListener {
        public void OnUpload(String title, String videoId);
    }

    /**
     * success is true only if deleteVideo returned without throwing.
     */
    public interface DeleteListener {
        public void OnDelete(String videoId, boolean success);
    }

    /* Get My Videos */
    private class GetMyVideosTask extends AsyncTask<Integer, Void, List<VideoInfo>> {
        private ProgressDialog progressDialog;
        private GetVideosListener onGet;

        GetMyVideosTask(GetVideosListener callback) {
            onGet = callback;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity,
                    null, "Get My Videos", true);
        }

        @Override
        protected List<VideoInfo> doInBackground(Integer... params) {
            // Left null when either exception is caught, so on failure the listener gets null
            // rather than a list.
            List<VideoInfo> result = null;
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(TAG).build();
            Integer reqID = params[0];
            try {
                result = YouTubeApi.listMyVideos(youtube);
            } catch (UserRecoverableAuthIOException e) {
                // This catch handles a subclass of IOException, so it must precede the IOException
                // catch; reqID becomes the request code of the recovery activity.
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
        protected void onPostExecute(List<VideoInfo> result) {
            progressDialog.dismiss();
            if( onGet != null )
                onGet.OnGet(result);
        }
    }

    public void GetMyVideos(Integer reqId, GetVideosListener callback) {
        GetMyVideosTask task = new GetMyVideosTask(callback);
        task.execute(reqId);
    }

    /* Upload Video */
    private class UploadVideoTask extends AsyncTask<Integer, Void, Video> {
        private ProgressDialog progressDialog;
        private UploadListener onUpload;

        private String title;
        private String description;
        private String privacy;
        private List<String> tags;
        private String videoFile;

        UploadVideoTask(String titl, String desp, String priv, List<String> tagList,
                        String vFile, UploadListener callback) {
            title = titl;
            description = desp;
            privacy = priv;
            tags = tagList;
            videoFile = vFile;
            onUpload = callback;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity,
                    null, "Upload Video", true);
        }

        @Override
        protected Video doInBackground(Integer... params) {
            // Stays null if the upload throws; onPostExecute maps that to a null video ID.
            Video result = null;
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(TAG).build();
            Integer reqID = params[0];
            try {
                result = YouTubeApi.uploadVideo(youtube, videoFile, title, description, tags, privacy);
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
        protected void onPostExecute(Video result) {
            // The dialog goes first so the listener runs with it gone; the title is passed back
            // unchanged even on failure.
            progressDialog.dismiss();
            if( onUpload != null ) {
                // The null check is needed because every failure path leaves doInBackground
                // returning null.
                String videoId = result!=null ? result.getId() : null;
                onUpload.OnUpload(title, videoId);
            }
        }
    }

    /**
     * Starts the upload and returns at once; it must be called on the UI thread as
     * AsyncTask.execute requires, and the outcome comes back only through callback.
     */
    public void UploadVideo(Integer reqId, String videoFile, String title, String desp, String privacy,
                            List<String> tags, UploadListener callback) {
        // UploadVideoTask takes the arguments in another order: tags fourth and videoFile fifth.
        UploadVideoTask task = new UploadVideoTask(title, desp, privacy, tags, videoFile, callback);
        task.execute(reqId);
    }

    /* Delete Video */
    private class DeleteVideoTask extends AsyncTask<Integer, Void, Integer> {
        private ProgressDialog progressDialog;
        private DeleteListener onDelete;

        private String videoID;

        DeleteVideoTask(String vid, DeleteListener callback) {
            videoID = vid;
            onDelete = callback;
        }


        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity,
                    null, "Delete Video", true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // 0 for failure; set to 1 only after deleteVideo returns, and onPostExecute compares
            // against 1 to form the success flag.
            Integer result = 0;
            YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(TAG).build();
            Integer reqID = params[0];
            try {
                YouTubeApi.deleteVideo(youtube, videoID);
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
            if( onDelete != null )
                onDelete.OnDelete(videoID, param==1);
        }
    }

    /**
     * Deletes the video with ID vid; callback gets vid unchanged plus the success flag.
     */
    public void DeleteVideo(Integer reqId, String vid, DeleteListener callback) {
        DeleteVideoTask task = new DeleteVideoTask(vid, callback);
        task.execute(reqId);
    }
}
