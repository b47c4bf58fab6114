package com.velledex.cacheengine.vpn;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Low-level helpers of the VPN tunnel: the one's-complement sum of a direct buffer's bytes (for
 * IP/TCP/UDP checksums) and whether a file descriptor has data to read.
 */
public final class VPNHelper {

    private VPNHelper() {
    }

    /**
     * Adds the bytes [offset, offset + length) of a direct buffer, as big-endian 16-bit words,
     * to the one's-complement sum (the carry folded back in); -1 for a heap buffer or a range
     * outside the buffer.
     */
    public static long onesSum(long sum, ByteBuffer buffer, int offset, int length) {
        // The range is checked before any read, so a bad range returns -1 instead of throwing.
        // With a starting sum that is not negative, a real result is never negative, so -1 marks
        // failure.
        if (buffer == null || !buffer.isDirect() || offset < 0 || length < 0 || offset + length > buffer.capacity()) {
            return -1;
        }
        long checksum = sum;
        int pos = offset;
        int remaining = length;
        while (remaining > 1) {
            // Example: bytes 0x45, 0x00 add 0x4500.
            checksum += ((buffer.get(pos) & 0xff) << 8) | (buffer.get(pos + 1) & 0xff);
            // Folds the carry back in: 0xFFFF + 0x0002 = 0x10001 becomes 0x0001 + 1 = 0x0002. One
            // fold is enough only while the starting sum is at most 0xFFFF.
            if ((checksum & ~0xffffL) != 0) {
                checksum = (checksum & 0xffffL) + 1;
            }
            pos += 2;
            remaining -= 2;
        }
        if (remaining > 0) {
            // An odd last byte is the high half of a word padded with zero: a trailing 0xAB adds
            // 0xAB00.
            checksum += (buffer.get(pos) & 0xff) << 8;
            if ((checksum & ~0xffffL) != 0) {
                checksum = (checksum & 0xffffL) + 1;
            }
        }
        // The folded sum, not yet complemented into a checksum.
        return checksum;
    }

    /** 1 when the descriptor has data to read now, 0 when not, -1 when it cannot be polled. */
    public static int isReadable(int fd) {
        try {
            StructPollfd poll = new StructPollfd();
            poll.fd = descriptor(fd);
            poll.events = (short) OsConstants.POLLIN;
            // A timeout of 0 polls without waiting, so this never blocks.
            int ready = Os.poll(new StructPollfd[] {poll}, 0);
            return ready > 0 && (poll.revents & OsConstants.POLLIN) != 0 ? 1 : 0;
        } catch (ErrnoException | ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    private static FileDescriptor descriptor(int fd) throws ReflectiveOperationException {
        FileDescriptor descriptor = new FileDescriptor();
        try {
            // FileDescriptor has no public way to wrap a raw int here; the hidden setter is tried
            // first, then the private field. Any failure reaches isReadable as -1.
            Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
            setInt.invoke(descriptor, fd);
        } catch (NoSuchMethodException e) {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(descriptor, fd);
        }
        return descriptor;
    }
}
