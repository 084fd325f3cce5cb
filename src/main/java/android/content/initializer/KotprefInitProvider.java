package android.content.initializer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import runtime.NullChecks;

import preferences.PrefsInitializer;

public final class KotprefInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        PrefsInitializer initializer = PrefsInitializer.INSTANCE;
        Context context = getContext();
        if (context == null) {
            throw new IllegalArgumentException("Required value was null.".toString());
        }
        NullChecks.checkNotNullExpressionValue(context, "requireNotNull(context)");
        initializer.initialize(context);
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        NullChecks.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        NullChecks.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        NullChecks.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        NullChecks.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        NullChecks.checkNotNullParameter(uri, "uri");
        return 0;
    }
}
