package com.example.gz2edapp.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads the 100-byte header that goes before each file FileResolve.fileResolve receives:
 * bytes 0-39 the project name and bytes 40-91 the file name, each UTF-8 padded with zero bytes,
 * then bytes 92-99 the file length as a big-endian long.
 */
public class MyHeadHelper {
    public static final int PJ_NAME_LENGTH = 40;
    public static final int NAME_LENGTH = 52;

    /**
     * @return the header, or null when the bytes hold none: no file name, or a negative length
     */
    public static MyHead getHead(byte[] bytes) {
        String pjName = text(bytes, 0, PJ_NAME_LENGTH);
        String name = text(bytes, PJ_NAME_LENGTH, NAME_LENGTH);
        long length = ByteBuffer.wrap(bytes, PJ_NAME_LENGTH + NAME_LENGTH, 8).getLong();
        if (name.isEmpty() || length < 0) {
            return null;
        }
        return new MyHead(pjName, name, length);
    }

    private static String text(byte[] bytes, int offset, int length) {
        int end = offset;
        while (end < offset + length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, offset, end - offset, StandardCharsets.UTF_8);
    }
}
