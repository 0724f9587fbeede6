/*
 * Read-only content provider that hands cached downloads to other apps through short-lived leases.
 * Each URI carries one path segment naming an entry in ApplicationAccessStore.LEASES. openFile and
 * query both pass through lease(), which checks expiry, rebuilds the caller's identity from the
 * binder uid, compares it with the identity stored on the lease, and re-runs the binding check, so
 * revoking a binding or changing its epoch ends access at once. Insert, update and delete always
 * throw.
 */
package com.galmetra.channel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONObject;

public final class ApplicationCacheProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    private JSONObject lease(Uri uri) throws FileNotFoundException {
        // Every failure, including the SecurityExceptions thrown below, is caught and turned into
        // the same FileNotFoundException, so callers cannot tell the reasons apart.
        try {
            List<String> parts = uri.getPathSegments();
            if (parts.size() != 1) throw new SecurityException();
            synchronized (ApplicationAccessStore.LOCK) {
                JSONObject lease = ApplicationAccessStore.LEASES.get(uri.getLastPathSegment());
                // Only a strictly earlier expiry fails, so a lease is still accepted at exactly
                // its expires millisecond; this is compared against wall-clock time.
                if (lease == null || lease.getLong("expires") < System.currentTimeMillis())
                    throw new SecurityException();
                JSONObject caller = ApplicationAccessStore.caller(getContext(), Binder.getCallingUid());
                if (!ApplicationAccessStore.same(caller, lease.getJSONObject("caller")))
                    throw new SecurityException();
                // The result is discarded; the call is made only so that it throws when the
                // binding has been revoked or its epoch has changed.
                ApplicationAccessStore.binding(getContext(), caller, lease.getString("binding"),
                    lease.getString("epoch"));
                return lease;
            }
        } catch (Exception error) {
            throw new FileNotFoundException("应用读取授权已失效");
        }
    }

    @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("只读入口");
        JSONObject value = lease(uri);
        File file = new File(getContext().getFilesDir(),
            "folders-v1/downloads-v1/" + value.optString("cache") + "/received-file");
        // The file must exist and match the size recorded in the lease, so a file that is partly
        // written or has a different length is refused.
        if (!file.isFile() || file.length() != value.optLong("size", -1))
            throw new FileNotFoundException("缓存未保存");
        return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/octet-stream"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] arguments, String order) {
        try {
            JSONObject value = lease(uri);
            // With a null projection, the display name and size are returned. Any other requested
            // column stays null in the single row.
            String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = value.optString("name");
                else if (columns[i].equals(OpenableColumns.SIZE)) row[i] = value.optLong("size");
            }
            cursor.addRow(row); return cursor;
        } catch (FileNotFoundException error) { throw new SecurityException("读取授权已失效"); }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new SecurityException("只读入口"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new SecurityException("只读入口");
    }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new SecurityException("只读入口"); }
}
