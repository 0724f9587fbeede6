/*
 * Appends JSON events, one per line, to a log file in the app's files directory, stamping each
 * event with time_ms.
 */
package com.galmetra.channel;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

final class ApplicationAccessDiagnostics {
    /**
     * Synchronized, so concurrent callers never interleave rotation and append; every exception is
     * swallowed and the caller's event object is modified.
     */
    static synchronized void record(Context context, JSONObject event) {
        try {
            File file = new File(context.getFilesDir(), "application-access-diagnostics-v1.jsonl");
            // Above 524288 bytes the file replaces the previous one, which keeps at most two
            // files; the next append then starts a new file.
            if (file.length() > 524288L) {
                Files.move(file.toPath(), new File(context.getFilesDir(), "application-access-diagnostics-v1.previous.jsonl").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            event.put("time_ms", System.currentTimeMillis());
            try (FileOutputStream stream = new FileOutputStream(file, true)) {
                stream.write((event.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }
}
