/*
 * Marks a media upload as finished once the uploader reports completion.
 */
package com.obnorix.youtube;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.IOException;

class ProgressListener implements MediaHttpUploaderProgressListener {
    public boolean complete = false;

    public void progressChanged(MediaHttpUploader uploader) throws IOException {
        // Other upload states are ignored, and nothing resets the flag afterwards.
        switch (uploader.getUploadState()) {
            case MEDIA_COMPLETE:
                complete = true;
        }
    }
}
