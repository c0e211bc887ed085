/*
 * Reads moon frames and metadata through the app's image content provider. Frame URIs have the
 * form image/<frame>/<flag>: flag 0 returns the bundled asset of that number unchanged, and flag 1
 * returns it turned half a circle. A query returns a single row whose name comes from the URI's
 * name parameter, whose id is the frame number and whose type is PNG.
 */
package com.dorvovex.moon.phases;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Bitmap open(String path) throws Exception {
        try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(ImageProvider.CONTENT_URI, path))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void servesTheFrameTurnedForTheSouth() throws Exception {
        Bitmap north = open("image/41/0");
        Bitmap south = open("image/41/1");
        // Frame 41 is compared with the asset of the same number, so the path number selects the
        // bundled animation frame.
        Bitmap asset = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("animation/moon_41.png"));
        int w = north.getWidth(), h = north.getHeight();
        assertTrue(north.sameAs(asset));
        assertFalse(north.sameAs(south));
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                assertEquals(north.getPixel(x, y), south.getPixel(w - 1 - x, h - 1 - y));
    }

    @Test
    public void queryGivesOneRowNamedAfterTheShare() {
        Uri uri = Uri.parse("content://com.dorvovex.moon.phases.ImageProvider/image/7/0?name=moon-2024-01-25.png");
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("moon-2024-01-25.png", cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)));
            // The id column holds the frame number from the path, as text.
            assertEquals("7", cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
            assertEquals("image/png", cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE)));
        }
        // Columns come back in the order asked: TITLE also carries the share name, and the unknown
        // column "size" reads as an empty string.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.ImageColumns.TITLE, "size"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("moon-2024-01-25.png", cursor.getString(0));
            assertEquals("", cursor.getString(1));
        }
        assertEquals("image/png", resolver.getType(uri));
    }
}
