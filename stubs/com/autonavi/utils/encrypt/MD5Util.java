// Stand-in for the maker's MD5 helper: real MD5, as lower-case hex.
package com.autonavi.utils.encrypt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Util {
    public static String getStringMD5(String text) {
        return getMD5(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The MD5 of the file's bytes, or "" when it can't be read. */
    public static String getFileMD5(File file) {
        try {
            return getMD5(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    static String getMD5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
