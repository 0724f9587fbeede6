/*
 * Keeps one JSON record per accepted result job in an app-private directory, and takes over a
 * caller's file by copying it from a descriptor. accept checks the declared head fields and the
 * descriptor, then derives a job id. If a record for that id already exists, it returns that
 * record's receipt. Otherwise it copies the file to a temporary file while hashing it, checks the
 * size and SHA-256, renames the copy and saves a new record. read, save and all share LOCK, and
 * INTAKE lets only one copy run at a time.
 */
package com.galmetra.channel;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

/** Crash-safe accepted-results queue. */
final class ResultsInbox {
  /**
   * Guards every use of the record directory; Java monitors are reentrant, so all can call read
   * and accept can call all while holding it.
   */
  static final Object LOCK = new Object();
  /**
   * A single permit that accept takes with tryAcquire, so a second concurrent intake fails at once
   * instead of waiting.
   */
  private static final Semaphore INTAKE = new Semaphore(1);

  /**
   * Creates the directory on first use and throws if it neither exists as a directory nor can be
   * made, for example when a plain file already has that name.
   */
  private static File directory(Context context) throws IOException {
    File value = new File(context.getFilesDir(), "application-results-v1");
    if (value.isDirectory()) return value;
    if (value.mkdirs()) return value;
    throw new IOException("无法创建成果记录目录");
  }

  static JSONObject read(Context context, String job) throws Exception {
    // Allowing only 64 lowercase hex characters keeps path separators and dots out of the file
    // name built below.
    if (!job.matches("[a-f0-9]{64}")) {
      throw new SecurityException("成果编号无效");
    }
    synchronized (LOCK) {
      // AtomicFile reads the last completed write, so a write cut off by a crash is not returned
      // as a half-written record.
      AtomicFile file = new AtomicFile(new File(directory(context), job + ".json"));
      try (InputStream input = file.openRead()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
          // The size check runs after each chunk is appended, so up to one extra 4096-byte buffer
          // is held before the throw.
          if (output.size() > 32768) {
            throw new IOException("成果记录格式无效");
          }
        }
        JSONObject value =
            new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        // getString and getInt throw if the field is missing, so a record without job or version
        // is rejected here as well.
        if (!value.getString("job").equals(job) || value.getInt("version") != 1) {
          throw new IOException("成果记录版本无效");
        }
        return value;
      }
    }
  }

  /**
   * Writes the new updated timestamp into the caller's object itself before serializing it.
   */
  static void save(Context context, JSONObject job) throws Exception {
    synchronized (LOCK) {
      String value = job.getString("job");
      if (!value.matches("[a-f0-9]{64}")) throw new SecurityException();
      job.put("updated", System.currentTimeMillis());
      AtomicFile file = new AtomicFile(new File(directory(context), value + ".json"));
      // Any failure calls failWrite to drop the partial write and leave the previous content
      // readable, then rethrows.
      FileOutputStream output = file.startWrite();
      try {
        output.write(job.toString().getBytes(StandardCharsets.UTF_8));
        file.finishWrite(output);
      } catch (Exception error) {
        file.failWrite(output);
        throw error;
      }
    }
  }

  static List<JSONObject> all(Context context) throws Exception {
    synchronized (LOCK) {
      File[] entries =
          directory(context)
              .listFiles((file, name) -> name.matches("[a-f0-9]{64}\\.json"));
      // listFiles returns null when the directory cannot be listed.
      if (entries == null) throw new IOException("无法读取成果任务");
      // Over 2000 records fails the whole listing rather than returning part of it.
      if (entries.length > 2000) throw new IOException("成果记录过多");
      List<JSONObject> value = new ArrayList<>();
      for (File entry : entries) {
        // Each record is read again and validated, so a single corrupt record makes the whole call
        // throw.
        value.add(read(context, entry.getName().substring(0, 64)));
      }
      // Sorts oldest first by created; a record with no created counts as 0 and sorts to the
      // front.
      value.sort(Comparator.comparingLong(entry -> entry.optLong("created")));
      return value;
    }
  }

  /**
   * computer_saved is true only when state is exactly "saved"; code may be absent and becomes an
   * empty string, while every other field must be present or a JSONException is thrown.
   */
  static JSONObject publicReceipt(JSONObject job) throws Exception {
    return new JSONObject()
        .put("ok", true)
        .put("job", job.getString("job"))
        .put("record", job.getString("record"))
        .put("kind", job.getString("kind"))
        .put("hash", job.getString("hash"))
        .put("size", job.getLong("size"))
        .put("state", job.getString("state"))
        .put("code", job.optString("code"))
        .put("accepted", true)
        .put("computer_saved", job.getString("state").equals("saved"))
        .put("target", job.getString("target"));
  }

  static JSONObject receipt(Context context, JSONObject caller, String job)
      throws Exception {
    JSONObject value = read(context, job);
    // A stored record is only shown to a caller that ApplicationAccessStore.same matches with the
    // caller saved in that record.
    if (!ApplicationAccessStore.same(caller, value.getJSONObject("caller"))) {
      throw new SecurityException("不能查看其他应用的成果");
    }
    return publicReceipt(value);
  }

  static JSONObject accept(
      Context context,
      JSONObject caller,
      JSONObject binding,
      JSONObject head,
      ParcelFileDescriptor descriptor)
      throws Exception {
    // Each getter below throws JSONException if its field is missing.
    if (descriptor == null) throw new SecurityException("成果文件描述符缺失");
    String record = head.getString("record");
    String kind = head.getString("kind");
    String expectedHash = head.getString("hash");
    String artifact = head.getString("status");
    long expectedSize = head.getLong("size");
    long created = head.getLong("created");
    String name = head.getString("name");
    String mime = head.getString("mime");
    if (record.isEmpty()
        || record.length() > 128
        || record.contains("\0")
        || !Set.of("audio", "result").contains(kind)
        || !expectedHash.matches("[a-f0-9]{64}")) {
      throw new SecurityException("成果标识无效");
    }
    // The size limit is 64 GiB (68,719,476,736 bytes), and created may be at most one day
    // (86,400,000 ms) ahead of the clock.
    if (!Set.of("complete", "partial", "failed").contains(artifact)
        || expectedSize < 0L
        || expectedSize > 64L * 1024L * 1024L * 1024L
        || created < 0L
        || created > System.currentTimeMillis() + 24L * 60L * 60L * 1000L) {
      throw new SecurityException("成果状态或大小无效");
    }
    if (name.isEmpty()
        || name.length() > 180
        || name.contains("/")
        || name.contains("\\")
        || name.contains("\0")
        || mime.length() > 128) {
      throw new SecurityException("成果名称无效");
    }
    // Pipes and sockets fail S_ISREG, and a regular file passes only if its current size equals
    // the declared size.
    StructStat descriptorStat = Os.fstat(descriptor.getFileDescriptor());
    if (!OsConstants.S_ISREG(descriptorStat.st_mode)
        || descriptorStat.st_size != expectedSize) {
      throw new SecurityException("只接受大小明确的普通成果文件");
    }
    // The job id is derived from the caller, the artifact identity and the binding.
    String job =
        ApplicationAccessStore.hash(
            new JSONArray()
                .put(caller.getString("package"))
                .put(record)
                .put(kind)
                .put(expectedHash)
                .put(artifact)
                .put(binding.getString("id"))
                .put(binding.getString("epoch"))
                .toString()
                .getBytes(StandardCharsets.UTF_8));
    // Repeating the same request yields the same job id and returns the stored receipt without
    // copying again. The 2000-record limit applies only to new jobs, and the lock is released
    // before the copy.
    synchronized (LOCK) {
      if (new File(directory(context), job + ".json").isFile()) {
        return receipt(context, caller, job);
      }
      if (all(context).size() >= 2_000) throw new IOException("成果任务记录已满");
    }
    if (!INTAKE.tryAcquire()) {
      throw new IOException("正在接管另一项成果，请稍后重试");
    }
    // Random names from nonce keep the temporary copy and the final copy apart from other intakes.
    File temporary =
        new File(context.getFilesDir(), "result-incoming-" + ApplicationAccessStore.nonce() + ".part");
    File source =
        new File(context.getFilesDir(), "folder-upload-" + ApplicationAccessStore.nonce());
    boolean saved = false;
    try {
      // Needs the declared size plus 64 MiB of headroom; for example, a 100 MiB file needs 164 MiB
      // of usable space.
      if (context.getFilesDir().getUsableSpace() < expectedSize + 64L * 1024L * 1024L) {
        throw new IOException("手机可用空间不足，原件仍在来源应用");
      }
      if (!temporary.createNewFile()) throw new IOException("无法创建成果副本");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long count = 0L;
      // Rewinds to offset 0 so the hash covers the whole file wherever the caller left the
      // position.
      Os.lseek(
          descriptor.getFileDescriptor(),
          0L,
          OsConstants.SEEK_SET);
      // AutoCloseInputStream closes the descriptor along with the stream, so accept consumes it.
      try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
          FileOutputStream output = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          count += read;
          // Stops once more bytes arrive than were declared, so a file that grows during the copy
          // cannot fill storage.
          if (count > expectedSize) throw new SecurityException("来源文件在交接时变化");
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
        }
        // Flushes the copy to disk before it is renamed and recorded.
        output.getFD().sync();
      }
      StringBuilder actual = new StringBuilder();
      // Masking makes each byte 0–255 and prints it as two lowercase digits, so 32 digest bytes
      // give 64 characters; byte -1 becomes "ff".
      for (byte value : digest.digest()) {
        actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      }
      // A file that shrank during the copy is caught here, because the loop only checks for
      // growth.
      if (count != expectedSize || !actual.toString().equals(expectedHash)) {
        throw new SecurityException("成果校验失败，未接管");
      }
      // Reached only after the copy matches the declared size and hash.
      ApplicationAccessStore.binding(
          context, caller, binding.getString("id"), binding.getString("epoch"));
      if (!temporary.renameTo(source)) throw new IOException("成果副本保存失败");
      // A new record starts as accepted with an empty code and zero bytes and attempts; source
      // keeps only the file name within the files directory.
      JSONObject value =
          new JSONObject()
              .put("version", 1)
              .put("job", job)
              .put("caller", caller)
              .put("binding", binding.getString("id"))
              .put("epoch", binding.getString("epoch"))
              .put("target", binding.getString("name"))
              .put("record", record)
              .put("kind", kind)
              .put("hash", expectedHash)
              .put("size", expectedSize)
              .put("created", created)
              .put("artifact_status", artifact)
              .put("name", name)
              .put("mime", mime)
              .put("source", source.getName())
              .put("state", "accepted")
              .put("code", "")
              .put("bytes", 0)
              .put("attempts", 0);
      save(context, value);
      // Set only after the record is written, so the finally block keeps the source copy.
      saved = true;
      return publicReceipt(value);
    } finally {
      // After a successful rename the temporary file no longer exists. After a failure, the copy
      // is deleted and the permit taken above is always released.
      if (temporary.isFile()) temporary.delete();
      if (!saved && source.isFile()) source.delete();
      INTAKE.release();
    }
  }
}
