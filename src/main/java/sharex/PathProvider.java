/*
 * Maps files under configured directory roots to content uris and back, so that other apps can
 * read those files through the provider. insert turns a file path into a uri named after the
 * best-matching root, while query, getType and openFile work from such a uri, and query and
 * openFile resolve it back to a canonical file and refuse any that resolves outside its root. The
 * roots are built lazily from getPaths() on first use and then kept, so later results of
 * getPaths() have no effect. update and delete are refused.
 */
package sharex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves files under the roots that getPaths() names, as content://authority/name/relative-path.
 * A file gets its uri by an insert of its "filePath" at /inter-control/file.
 */
public abstract class PathProvider extends ContentProvider {

    /**
     * Only an insert to exactly this path produces a uri; an insert to any other path yields null.
     */
    private static final String INSERT_PATH = "/inter-control/file";

    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * Root name to canonical directory, in getPaths() order; null until getRoots() first runs.
     */
    private Map<String, File> roots;

    /**
     * Triples of type, name and path; "." is the type's base directory itself.
     */
    protected abstract String[] getPaths();

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized Map<String, File> getRoots() {
        if (roots == null) {
            Map<String, File> map = new LinkedHashMap<>();
            String[] paths = getPaths();
            // Stops at the last whole triple, so a trailing one or two strings are ignored; for
            // example, seven strings give two triples.
            for (int i = 0; i + 2 < paths.length; i += 3) {
                File base = getBase(getContext(), paths[i]);
                // Unknown types, and bases that the platform returns as null, skip their triple.
                if (base == null) {
                    continue;
                }
                File root = ".".equals(paths[i + 2]) ? base : new File(base, paths[i + 2]);
                try {
                    // The canonical form lets the prefix checks in insert and getFileForUri
                    // compare resolved paths. A root whose canonicalisation fails is left out, and
                    // a repeated name keeps the later triple's root.
                    map.put(paths[i + 1], root.getCanonicalFile());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            roots = map;
        }
        return roots;
    }

    private static File getBase(Context context, String type) {
        switch (type) {
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            case "external-files-path":
                return context.getExternalFilesDir(null);
            case "external-cache-path":
                return context.getExternalCacheDir();
            default:
                return null;
        }
    }

    /**
     * Returns the content uri of values' "filePath" under the longest root holding it, or null
     * when no root holds it.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!INSERT_PATH.equals(uri.getPath()) || values == null || TextUtils.isEmpty(values.getAsString("filePath"))) {
            return null;
        }
        String path;
        try {
            // Canonicalising resolves ".." and symbolic links, so the file is matched against the
            // place where it really lives.
            path = new File(values.getAsString("filePath")).getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
        String bestName = null;
        String bestRoot = null;
        for (Map.Entry<String, File> entry : getRoots().entrySet()) {
            String rootPath = entry.getValue().getPath();
            // A separator must follow the root, so root /data/files does not claim /data/files2/a.
            // With roots /data and /data/files, the path /data/files/a/b picks the longer
            // /data/files.
            if ((path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/"))
                    && (bestRoot == null || rootPath.length() > bestRoot.length())) {
                bestName = entry.getKey();
                bestRoot = rootPath;
            }
        }
        if (bestName == null) {
            return null;
        }
        // With root /data/files and path /data/files/a/b.txt this yields "/a/b.txt", trimmed below
        // to "a/b.txt"; a path equal to the root gives an empty relative part.
        String relative = path.substring(bestRoot.length());
        if (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return new Uri.Builder().scheme("content").authority(uri.getAuthority())
                .encodedPath(Uri.encode(bestName) + "/" + Uri.encode(relative, "/")).build();
    }

    private File getFileForUri(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // The first segment picks the root; an unknown name or an empty path throws
        // FileNotFoundException.
        File root = segments.isEmpty() ? null : getRoots().get(segments.get(0));
        if (root == null) {
            throw new FileNotFoundException("No root for " + uri);
        }
        String relative = TextUtils.join("/", segments.subList(1, segments.size()));
        File file;
        try {
            // Canonicalising here resolves ".." segments, so the check below catches uris that
            // climb out of their root.
            file = new File(root, relative).getCanonicalFile();
        } catch (IOException e) {
            throw new FileNotFoundException("Bad path " + uri);
        }
        String rootPath = root.getPath();
        // Uses the same separator-aware prefix test as insert. Escaping the root throws
        // SecurityException rather than FileNotFoundException, so both query and openFile pass it
        // on to the caller.
        if (!file.getPath().equals(rootPath) && !file.getPath().startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/")) {
            throw new SecurityException("Outside its root: " + uri);
        }
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getFileForUri(uri);
        } catch (FileNotFoundException e) {
            // A uri that resolves to no root returns null instead of a cursor.
            return null;
        }
        if (projection == null) {
            projection = COLUMNS;
        }
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        // Unrecognised columns are dropped and the arrays are trimmed to i entries; a projection
        // with neither column gives a cursor with no columns and one empty row.
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                // length() is 0 for a missing file, so a uri naming no file still gets a row.
                values[i++] = file.length();
            }
        }
        String[] outCols = new String[i];
        Object[] outValues = new Object[i];
        System.arraycopy(cols, 0, outCols, 0, i);
        System.arraycopy(values, 0, outValues, 0, i);
        MatrixCursor cursor = new MatrixCursor(outCols, 1);
        cursor.addRow(outValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // No last segment or no dot falls through to the generic binary type; photo.JPG is looked
        // up as jpg.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode accepts strings such as "r", "w" and "rw" and throws on any string it does not
        // know.
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No deletes");
    }
}
