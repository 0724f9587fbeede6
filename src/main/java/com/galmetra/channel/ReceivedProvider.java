/*
 * Serves received files read-only to other apps by URI. The path is checked and mapped to a file
 * under the app's files directory, in one of two forms. "inbox/<key>" uses the 64-hex key
 * directly, inside received-v1/downloads-v1. Three fixed-format segments, optionally prefixed by
 * "folder", are hashed with SHA-256 into such a key, inside downloads-v1 or
 * folders-v1/downloads-v1. Display name, MIME type and size all come from this same mapping, with
 * the name read from a manifest.json next to the file.
 */
package com.galmetra.channel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class ReceivedProvider extends ContentProvider {
    /**
     * Nothing is prepared here; each request resolves its file again.
     */
    @Override public boolean onCreate() { return true; }

    /**
     * Rejects any path that does not match one of the two forms with FileNotFoundException, before
     * touching the disk.
     */
    private File file(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2 && segments.get(0).equals("inbox")) {
            String key = segments.get(1);
            if (!key.matches("[a-f0-9]{64}")) throw new FileNotFoundException();
            try {
                // Both paths are made canonical so the containment check below compares resolved
                // locations.
                File root = new File(getContext().getFilesDir(), "received-v1/downloads-v1").getCanonicalFile();
                File value = new File(root, key + "/received-file").getCanonicalFile();
                // The resolved file must stay inside its own download directory.
                if (!value.isFile() || !value.toPath().startsWith(root.toPath().resolve(key)))
                    throw new FileNotFoundException("文件尚未接收完成");
                return value;
            } catch (IOException error) { throw new FileNotFoundException("文件尚未接收完成"); }
        }
        final boolean folder = segments.size() == 4 && segments.get(0).equals("folder");
        if (folder) segments = segments.subList(1, 4);
        // The first segment must be 52 characters of a-z and 2-7, the second 32 lowercase hex
        // characters, and the third 64 lowercase hex characters.
        if (segments.size() != 3 || !segments.get(0).matches("[a-z2-7]{52}") ||
                !segments.get(1).matches("[a-f0-9]{32}") || !segments.get(2).matches("[a-f0-9]{64}"))
            throw new FileNotFoundException();
        String key;
        try {
            // The three segments joined with ":" are hashed; the 32-byte digest becomes 64 hex
            // characters, the same shape as an inbox key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.join(":", segments).getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder();
            // Masking with 0xff keeps bytes such as -1 printing as "ff" rather than a negative
            // value.
            for (byte value : digest) encoded.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            key = encoded.toString();
        } catch (Exception error) { throw new FileNotFoundException(); }
        // The directory name is the hash's hex text, so it cannot contain path separators.
        File value = new File(getContext().getFilesDir(), (folder ? "folders-v1/" : "") + "downloads-v1/" + key + "/received-file");
        if (!value.isFile()) throw new FileNotFoundException("请先下载文件");
        return value;
    }

    private String name(Uri uri) {
        try {
            // Any failure, such as an unmatched URI, a missing manifest or bad JSON, gives the
            // name "received-file".
            File metadata = new File(file(uri).getParentFile(), "manifest.json");
            JSONObject record = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
            return record.optString("name", "received-file");
        } catch (Exception ignored) { return "received-file"; }
    }

    @Override public String getType(Uri uri) {
        String name = name(uri);
        // The MIME type comes from the stored name's extension, so a name without an extension is
        // served as application/octet-stream.
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime == null ? "application/octet-stream" : mime;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted; any write or mixed mode is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("只读文件");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        // Without a projection, name and size are returned. There is always exactly one row;
        // unknown columns stay null, and size stays null when the file cannot be resolved.
        String[] columns = projection == null ? new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = name(uri);
            else if (columns[i].equals(OpenableColumns.SIZE)) try { row[i] = file(uri).length(); } catch (Exception ignored) {}
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * Files cannot be changed through this provider; insert, update and delete all throw.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
