package com.galmetra.channel;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Plays the host's fstat, which Robolectric answers with an empty record: the descriptor's real
 * file is looked up through /proc/self/fd, so a regular file reports its type and size. Every other
 * call stays with Robolectric's own shadow. Registered in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            BasicFileAttributes file = Files.readAttributes(Paths.get("/proc/self/fd/" + number.getInt(descriptor)), BasicFileAttributes.class);
            int type = file.isRegularFile() ? OsConstants.S_IFREG : file.isDirectory() ? OsConstants.S_IFDIR : OsConstants.S_IFIFO;
            long modified = file.lastModifiedTime().toMillis() / 1000;
            return new StructStat(0, 0, type | 0600, 1, 0, 0, 0, file.size(), modified, modified, modified, 4096, (file.size() + 511) / 512);
        } catch (Exception unknown) {
            throw new ErrnoException("fstat", OsConstants.EBADF);
        }
    }
}
