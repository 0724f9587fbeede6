/*
 * Tracks which other apps may use this app's access entry points and what they may reach. Access
 * is held in memory as request and lease maps guarded by one shared lock, and as a JSON bindings
 * file kept in the app's files directory. A calling uid is turned into an identity record
 * (package, sorted signer digests, install time, label), and a binding is accepted only when its
 * id and identity match, it is enabled and its epoch is current. Path helpers keep every requested
 * path relative and join it under the binding's prefix.
 */
package com.galmetra.channel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApplicationAccessStore {
    /**
     * Shared lock: binding() holds it across the whole load-and-scan, and ApplicationCacheProvider
     * holds it while reading LEASES, so lease lookups and binding checks do not interleave.
     */
    static final Object LOCK = new Object();
    static final Map<String, JSONObject> REQUESTS = new LinkedHashMap<>();
    static final Map<String, JSONObject> LEASES = new LinkedHashMap<>();

    static String nonce() {
        // 32 hex characters: the 36-character UUID string with its four hyphens removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Lowercase hex SHA-256, two digits per byte, 64 characters in all; masking with 0xff keeps
     * negative bytes from being formatted as sign-extended ints.
     */
    static String hash(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value))
            out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    static JSONObject caller(Context context, int uid) throws Exception {
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        // App uids start at 10000 on Android, and a uid shared by several packages cannot be tied
        // to a single package, so both cases are refused.
        if (uid < 10000 || packages == null || packages.length != 1)
            throw new SecurityException("无法验证独立应用身份");
        String packageName = packages[0];
        PackageManager packageManager = context.getPackageManager();
        PackageInfo package_ = packageManager.getPackageInfo(packageName,
            Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        // From API 28 the signers come from signingInfo, and before that from the older signatures
        // field, matching the flag requested above.
        Signature[] signatures = Build.VERSION.SDK_INT >= 28
            ? package_.signingInfo.getApkContentsSigners()
            : package_.signatures;
        List<String> signers = new ArrayList<>();
        for (Signature signature : signatures) signers.add(hash(signature.toByteArray()));
        // Sorting makes the joined string independent of the order the signers are returned, so
        // same() can compare with plain equals.
        Collections.sort(signers);
        return new JSONObject()
            .put("package", packageName)
            .put("uid", uid)
            .put("signers", String.join(":", signers))
            .put("installed", package_.firstInstallTime)
            .put("label", packageManager.getApplicationLabel(package_.applicationInfo).toString());
    }

    /**
     * The two sides use different defaults (-1 and -2), so records that both lack a uid or install
     * time never count as equal; the label is not compared.
     */
    static boolean same(JSONObject left, JSONObject right) {
        return left != null && right != null
            && left.optInt("uid", -1) == right.optInt("uid", -2)
            && left.optString("package").equals(right.optString("package"))
            && left.optString("signers").equals(right.optString("signers"))
            && left.optLong("installed", -1) == right.optLong("installed", -2);
    }

    /**
     * Only these fixed slot names, or any name ProgressAccess accepts, count as valid.
     */
    static boolean slot(String value) {
        return value.equals("library.books.v1") || value.equals("library.audio.v1")
            || value.equals("files.read.v1") || value.equals("results.send.v1") || ProgressAccess.slot(value);
    }

    static String relative(String value) {
        // An empty string passes and stands for the prefix root. Split with limit -1 keeps
        // trailing empty parts, so "a/" and "a//b" fail on an empty segment. "books/a.txt" passes;
        // "books/../x" and "/x" are rejected.
        if (value.length() > 1024 || value.startsWith("/") || value.contains("\\")
            || value.contains(":") || value.contains("\0"))
            throw new SecurityException("路径超出授权范围");
        if (value.isEmpty()) return value;
        for (String part: value.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")
                || part.equals(".channel-files-v1"))
                throw new SecurityException("路径超出授权范围");
        return value;
    }

    static JSONArray load(Context context) throws Exception {
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "application-access-v1.json"));
        // AtomicFile can recover from the .bak copy, so the file is treated as absent only when
        // neither copy exists.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists())
            return new JSONArray();
        try (InputStream input = file.openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                output.write(buffer, 0, count);
                // The size is checked after each chunk is appended, so reading stops soon after
                // the 512 KiB limit is crossed.
                if (output.size() > 512 * 1024) throw new IOException("授权记录过大");
            }
            JSONObject root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            // optInt returns 0 when the key is missing, so a file with no version field is
            // rejected too.
            if (root.optInt("version") != 1) throw new IOException("不支持的授权记录版本");
            return root.getJSONArray("bindings");
        }
    }

    static void save(Context context, JSONArray bindings) throws Exception {
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "application-access-v1.json"));
        // finishWrite replaces the file in one step. On any error, failWrite discards the partial
        // output and the original exception is rethrown.
        FileOutputStream output = file.startWrite();
        try {
            output.write(new JSONObject().put("version", 1).put("bindings", bindings)
                .toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) { file.failWrite(output); throw error; }
    }

    static JSONObject binding(Context context, JSONObject caller, String id, String epoch) throws Exception {
        // The first binding whose id and caller identity both match decides the result. Revocation
        // is checked before the epoch, and if nothing matches the method ends with "not yet
        // authorized".
        synchronized (LOCK) {
            JSONArray bindings = load(context);
            for (int i = 0; i < bindings.length(); i++) {
                JSONObject binding = bindings.getJSONObject(i);
                if (binding.getString("id").equals(id) && same(binding.getJSONObject("caller"), caller)) {
                    if (!binding.optBoolean("enabled")) throw new SecurityException("访问已撤销");
                    if (!binding.getString("epoch").equals(epoch))
                        throw new SecurityException("来源已经变更，请刷新");
                    return binding;
                }
            }
        }
        throw new SecurityException("尚未授权此入口");
    }

    static String fullPath(JSONObject binding, String path) throws Exception {
        // Both parts are validated first. Prefix "books" with path "" gives "books", an empty
        // prefix with "a/b" gives "a/b", and "books" with "a" gives "books/a".
        String prefix = relative(binding.getString("prefix"));
        String child = relative(path);
        if (prefix.isEmpty()) return child;
        return child.isEmpty() ? prefix : prefix + "/" + child;
    }
}
