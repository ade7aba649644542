/*
 * Checks that FileOpenerProvider turns a file under the app's files folder into a content URI. The
 * test then reads that URI through the ContentResolver, queries it and asks for its type. It also
 * checks that files outside every root are refused. Before each test, FileProvider's static root
 * cache is cleared, because roots resolved in an earlier test point at data folders that
 * Robolectric has since replaced.
 */
package com.velnotra.golf.salarycap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import fr.garratec.cordova.fileopener.FileOpenerProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileOpenerProviderTest {
    private static final String AUTHORITY = "com.velnotra.golf.salarycap.fileOpener.provider";

    /** FileProvider caches each authority's roots statically; Robolectric gives each test new data folders. */
    @Before
    public void forgetEarlierTestsRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void sharesAFileUnderTheAppsFilesThroughTheContentResolver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] bytes = "round 1: 72".getBytes(StandardCharsets.UTF_8);
        File file = new File(context.getFilesDir(), "scores.txt");
        Files.write(file.toPath(), bytes);

        Uri uri = FileOpenerProvider.getUriForFile(context, AUTHORITY, file);
        // The expected URI puts the file under the "files" root name, followed by its path
        // relative to that root.
        assertEquals("content://" + AUTHORITY + "/files/scores.txt", uri.toString());
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // A query with a null projection must still return the display name and size columns; the
        // size should be the 11 bytes written above.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("scores.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The MIME type is derived from the .txt extension.
        assertEquals("text/plain", resolver.getType(uri));
    }

    @Test
    public void refusesAFileOutsideEveryRoot() throws Exception {
        // createTempFile puts the file in the system temp folder, which no root covers, so
        // getUriForFile throws.
        File outside = File.createTempFile("outside", ".txt");
        assertThrows(IllegalArgumentException.class,
                () -> FileOpenerProvider.getUriForFile(RuntimeEnvironment.getApplication(), AUTHORITY, outside));
    }
}
