// Stand-in for the phone's media provider (authority "media"), for the one call the framework makes of it here:
// MediaStore.scanFile, which Android 10 and later runs before a camera intent whose output is a file:// Uri leaves
// an app that targets below 30. A file in an app's own external cache is not indexed: the reply names the file
// itself, so the camera gets the file Uri the app gave (the framework puts the reply's Uri, null too, in its place).
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class MediaProvider extends ContentProvider {

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        Bundle reply = new Bundle();
        reply.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return reply;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
