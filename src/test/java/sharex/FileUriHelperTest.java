package sharex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.qihoo.browser.share.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Content URIs for files under the provider's roots, served to the app that gets them. */
@RunWith(RobolectricTestRunner.class)
public class FileUriHelperTest {

    /**
     * The Robolectric application supplies the files, cache and external directories that the
     * roots are resolved against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears TestHost state before each test so that nothing from an earlier test carries
        // over.
        TestHost.reset();
    }

    @Test
    public void fileUnderEachRootIsServedThroughTheResolver() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        check(new File(app.getFilesDir(), "share-files/a.txt"), "files/a.txt", "text/plain");
        check(new File(app.getCacheDir(), "share-cache/b.png"), "cache/b.png", "image/png");
        check(new File(ext, "360Browser/external/c.txt"), "external/c.txt", "text/plain");
        // The space comes back as %20 in the expected URI. This root keeps the whole path below
        // external storage, while the other roots keep only the part after their own folder.
        check(new File(ext, "360Browser/picview_temp/share cut.png"),
                "browser_files/360Browser/picview_temp/share%20cut.png", "image/png");
        check(new File(app.getExternalFilesDir(null), "ext-files/d.jpg"), "external-files/d.jpg", "image/jpeg");
        check(new File(app.getExternalCacheDir(), "ext-cache/e.txt"), "external-cache/e.txt", "text/plain");
    }

    @Test
    public void pathOutsideRootsGivesNullAndFileSchemeIsAPlainPath() throws Exception {
        File outside = write(new File(app.getFilesDir(), "other/a.txt"));
        // The folder other sits beside share-files but is not a root, so no URI is made for it.
        assertNull(FileUriHelper.getInstance(app).getFileUri(outside.getPath(), new Intent()));

        File inside = write(new File(app.getFilesDir(), "share-files/a.txt"));
        assertEquals(FileUriHelper.getInstance(app).getFileUri(inside.getPath(), new Intent()),
                FileUriHelper.getInstance(app).getFileUri("file://" + inside.getPath(), new Intent()));
    }

    /** Reads the file back as the receiving app does: name, size, type and bytes. */
    private void check(File file, String path, String type) throws Exception {
        byte[] bytes = write(file).getPath().getBytes(StandardCharsets.UTF_8);
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = FileUriHelper.getInstance(app).getFileUri(file.getPath(), intent);
        // The expected URI is the authority, then the root's name, then the path below the root;
        // for example share-files/a.txt under the files directory becomes files/a.txt.
        assertEquals(Uri.parse("content://com.qh.mse.share.FileProvider/" + path), uri);
        // The receiving app can only open the URI if this read grant flag is set on the intent it
        // gets.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ContentResolver resolver = app.getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(file.getName(), cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // SIZE must equal the number of bytes written, which is the UTF-8 length of the file's
            // own path.
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertEquals(type, resolver.getType(uri));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = resolver.openInputStream(uri)) {
            byte[] buf = new byte[256];
            // read returns -1 at the end of the stream, and the condition also stops the loop on
            // 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                read.write(buf, 0, n);
            }
        }
        assertArrayEquals(bytes, read.toByteArray());
    }

    /** Writes the file's own path into it, so each file has its own bytes. */
    private static File write(File file) throws Exception {
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(file.getPath().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
