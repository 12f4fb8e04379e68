/*
 * Loads an image file as a bitmap of exactly the requested size. It first decodes at a
 * power-of-two sample rate and then centre-crops, and it can hand the result back as JPEG bytes.
 */
package alvevan.unity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class AndroidBitmap {
	public static Bitmap createSampleBitmap(String path,int width,int height) {
		Bitmap img=null;
		File file=new File(path);
		if (file.exists()) {
			BitmapFactory.Options option = new BitmapFactory.Options();
			// A bounds-only decode reads outWidth and outHeight without allocating pixels.
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, option);
			int w = option.outWidth;
			int h = option.outHeight;
			int scale = 1;
			// The image is halved while both halves still cover the target. For 4000x3000 to
			// 500x400: 2000x1500 gives scale 2, 1000x750 gives scale 4, and 375 is below 400, so
			// it stops at 4.
			while (true) {
				if ((w / 2) >= width && (h / 2) >= height) {
					w = w / 2;
					h = h / 2;
					scale = scale * 2;
				} else
					break;
			}
			option.inSampleSize = scale;
			option.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(path, option);
			if (bmp != null) {
				// extractThumbnail scales and centre-crops to exactly width by height; when it
				// returns the same bitmap, that bitmap must not be recycled.
				img = ThumbnailUtils.extractThumbnail(bmp, width, height);
				if (img != bmp)
					bmp.recycle();
			}
		}
		return img;
	}
	
	public static byte[] createSampleBitmapJPG(String path,int width, int height, int quality)
	{
		byte bytes[]=null;
		Bitmap bmap=createSampleBitmap(path,width,height);
		if (bmap!=null) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			bmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
			// The pixels are already encoded into output, so the bitmap is freed here.
			bmap.recycle();
			try {
				output.flush();
				bytes = output.toByteArray();
				output.close();
			} catch (IOException e) {
			}
		}
		
		// 如果文件不存在或创建文件失败，返回一个空的数组
		if (bytes == null)
			bytes = new byte[0];

		return bytes;
	}

}
