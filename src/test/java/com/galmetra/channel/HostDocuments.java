package com.galmetra.channel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Plays the host's external storage documents provider (com.android.externalstorage.documents)
 * over one real folder, answering the document and tree URIs of DocumentsContract, so the system
 * folder picker's tree URIs can be read. Document ids are "root:" plus the path below the folder.
 */
public final class HostDocuments extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";
    static File folder;

    /** Registers the provider over this folder and returns the tree URI the picker would give. */
    static Uri serve(File root) {
        folder = root;
        Robolectric.setupContentProvider(HostDocuments.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root:");
    }

    /** A document URI (not a tree) for a file below the folder, as a document picker gives. */
    static Uri document(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "root:" + path);
    }

    static File file(String id) {
        String path = id.substring("root:".length());
        return path.isEmpty() ? folder : new File(folder, path);
    }

    private static void row(MatrixCursor cursor, String id) {
        File file = file(id);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, id);
        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(DocumentsContract.Document.COLUMN_SIZE, file.isDirectory() ? null : file.length());
        row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(DocumentsContract.Document.COLUMN_FLAGS, 0);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME});
        String id = DocumentsContract.getDocumentId(uri);
        if (!uri.getLastPathSegment().equals("children")) {
            if (file(id).exists()) row(cursor, id);
            return cursor;
        }
        File[] children = file(id).listFiles();
        if (children != null) for (File child : children) row(cursor, id + (id.endsWith(":") ? "" : "/") + child.getName());
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
