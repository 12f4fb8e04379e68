/*
 * Produces an encoded still image for the video at a path: a mini-kind thumbnail frame is taken,
 * cut to the requested size, and compressed at quality 100 as PNG when it has alpha or as JPEG
 * otherwise. An empty array, not null, is returned when no thumbnail comes out or reading the
 * stream fails.
 */
package com.beldedor.unity;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AndroidVideoBitmap {
    
    public static byte[] createSampleVideoBitmapBytes(String path, int reqWidth, int reqHeight)
    {
        byte[] bmbt = null;
        Bitmap videobitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        // The full frame is recycled once the thumbnail is cut from it.
        Bitmap bm = ThumbnailUtils.extractThumbnail(videobitmap, reqWidth, reqHeight,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        if (bm != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (bm.hasAlpha())
                bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
            else
                bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // The bitmap can be recycled here because its encoded bytes already sit in the stream.
            bm.recycle();
            try {
                bos.flush();
                bmbt = bos.toByteArray();
                bos.close();
            } catch(IOException e) {
            }
        }

        if (bmbt == null)
            bmbt = new byte[0];
        
        return bmbt;
    }
}
