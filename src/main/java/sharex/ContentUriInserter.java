package sharex;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Inserts through the content resolver of the context it was made with.
 */
public class ContentUriInserter {

    final Context context;

    public ContentUriInserter(Context context) {
        this.context = context;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return context.getContentResolver().insert(uri, values);
    }
}
