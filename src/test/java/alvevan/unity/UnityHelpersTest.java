/*
 * Robolectric tests for Unity helper utilities: the advertising id, random GUIDs, and image and
 * video thumbnails. Native graphics mode gives real pixel data, so the tests can compress, decode
 * and read colours from the bitmaps they make.
 */
package alvevan.unity;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.beldedor.unity.AndroidVideoBitmap;
import com.lorralor.TWD.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import android.media.MediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHelpersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void advertisingIdOnlyOffTheMainThread() throws Exception {
        Host.launch();
        // On the main thread the id is null; only the worker thread below gets a value, and two
        // calls there give the same one.
        assertNull(AdvertiseClient.getId());
        AtomicReference<String> first = new AtomicReference<>(), second = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            first.set(AdvertiseClient.getId());
            second.set(AdvertiseClient.getId());
        });
        worker.start();
        worker.join();
        assertNotNull(first.get());
        assertEquals(first.get(), second.get());
    }

    @Test
    public void guidsAreRandomUuids() {
        String guid = Guid.getGuid();
        // Expects the lowercase UUID form with version digit 4; a second call gives a different
        // value.
        assertTrue(guid.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertNotEquals(guid, Guid.getGuid());
    }

    /**
     * Left half red, right half blue. For width 800, columns 400 to 799 are blue, so a centred
     * crop still shows both colours.
     */
    private static Bitmap halves(int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        for (int y = 0; y < height; y++)
            for (int x = width / 2; x < width; x++)
                image.setPixel(x, y, Color.BLUE);
        return image;
    }

    @Test
    public void imageThumbnailsAreCroppedToTheTarget() throws Exception {
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            halves(800, 600).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 100x75 target keeps the 800x600 source's 4:3 ratio, so nothing needs cropping here.
        Bitmap sample = AndroidBitmap.createSampleBitmap(file.getPath(), 100, 75);
        assertEquals(100, sample.getWidth());
        assertEquals(75, sample.getHeight());

        // A 60x60 target from an 800x600 source means a centred square crop. The pixel checks near
        // the left and right edges show that red and blue both survived.
        byte[] jpg = AndroidBitmap.createSampleBitmapJPG(file.getPath(), 60, 60, 90);
        Bitmap square = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(60, square.getWidth());
        assertEquals(60, square.getHeight());
        assertTrue("centre crop keeps both halves", Color.red(square.getPixel(5, 30)) > 200);
        assertTrue(Color.blue(square.getPixel(55, 30)) > 200);

        // A missing file gives an empty array rather than null.
        assertEquals(0, AndroidBitmap.createSampleBitmapJPG(folder.getRoot() + "/none.png", 60, 60, 90).length);
    }

    @Test
    public void videoThumbnailsAreCroppedFramesOrEmpty() throws Exception {
        String path = folder.newFile("clip.mp4").getPath();
        // The shadow retriever answers with these values for this path only. The frame is
        // registered at 1,000,000 microseconds, which is 1 s into the 2000 ms clip.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, halves(320, 240));

        byte[] bytes = AndroidVideoBitmap.createSampleVideoBitmapBytes(path, 120, 90);
        Bitmap thumb = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(120, thumb.getWidth());
        assertEquals(90, thumb.getHeight());

        // A path with no registered metadata also gives an empty array.
        assertEquals(0, AndroidVideoBitmap.createSampleVideoBitmapBytes(folder.getRoot() + "/none.mp4", 120, 90).length);
    }
}
