/*
 * A content provider used only as a startup hook: when the app process creates it, onCreate hands
 * the application context to LeapCreator.init. Every data operation is a stub that returns null or
 * zero, so it serves no data.
 */
package is.leap.android.creator;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

public class LeapCreatorProvider extends ContentProvider {

    private boolean isValidProvider(ProviderInfo info) {
        // Both the authority and the class name must contain the suffix. On a null info or a
        // mismatch, super.attachInfo is skipped, and the framework's attachInfo is what triggers
        // onCreate, so LeapCreator.init never runs.
        return info != null &&
                info.authority.contains(".LeapCreatorProvider") &&
                info.name.contains(".LeapCreatorProvider");
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        if (!isValidProvider(info)) return;
        super.attachInfo(context, info);
    }

    @SuppressLint("LongLogTag")
    @Override
    public boolean onCreate() {
        Context context = getContext();
        if(context == null) {
            return false;
        }
        // getContext must return the Application object here, since any other Context makes this
        // cast throw ClassCastException.
        LeapCreator.init((Application) context);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
