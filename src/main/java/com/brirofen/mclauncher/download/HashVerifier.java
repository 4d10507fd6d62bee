package com.brirofen.mclauncher.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Yerel dosyaların SHA-1 ve SHA-256 özetini hesaplar; boyutla birlikte
 * doğrulama kararı verir. Tamamı akış (stream) tabanlıdır — büyük dosyaları
 * belleğe yüklemez.
 */
public final class HashVerifier {

    /**
     * A 16 KiB buffer keeps memory use constant no matter how large the file is.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    private HashVerifier() {
    }

    /** Akış tabanlı SHA-1 hesaplar. */
    public static String sha1(File file) throws IOException {
        return computeDigest(file, "SHA-1");
    }

    /** Akış tabanlı SHA-256 hesaplar. */
    public static String sha256(File file) throws IOException {
        return computeDigest(file, "SHA-256");
    }

    /**
     * A missing file, a directory or null is an IOException. An unknown algorithm name is a
     * programming error, so it surfaces as IllegalStateException. The result is lowercase hex, 40
     * chars for SHA-1 and 64 for SHA-256.
     */
    public static String computeDigest(File file, String algorithm) throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("Doğrulanacak dosya bulunamadı: " + file);
        }
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[BUFFER_SIZE];
            try (InputStream in = new FileInputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    md.update(buffer, 0, read);
                }
            }
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Desteklenmeyen hash algoritması: " + algorithm, e);
        }
    }

    /**
     * Dosyanın beklenen boyut ve hash değerleriyle eşleşip eşleşmediğini
     * doğrular. Sağlanan (null olmayan) hash doğrulamaları zorunludur;
     * ikisi birden beklenmiyorsa yalnızca boyuta bakılır.
     *
     * @param file         doğrulanacak dosya
     * @param expectedSize beklenen boyut (0 ise boyut kontrolü atlanır)
     * @param expectedSha1 SHA-1 (boş/null ise atlanır)
     * @param expectedSha256 SHA-256 (boş/null ise atlanır)
     * @return dosya tüm sağlanan kontrollerden geçtiyse {@code true}
     */
    public static boolean verifyFile(File file, long expectedSize, String expectedSha1, String expectedSha256) {
        if (file == null || !file.isFile()) {
            return false;
        }
        // Size is checked first because it is cheap, and a mismatch skips hashing. A size of zero
        // or less disables the check.
        if (expectedSize > 0 && file.length() != expectedSize) {
            return false;
        }
        try {
            // Each hash reads the whole file again, so giving both means two full reads. SHA-1
            // runs only if SHA-256 passed. Trimming and a case-insensitive compare let uppercase
            // hex match.
            if (expectedSha256 != null && !expectedSha256.trim().isEmpty()) {
                String actual = sha256(file);
                if (!actual.equalsIgnoreCase(expectedSha256.trim())) {
                    return false;
                }
            }
            if (expectedSha1 != null && !expectedSha1.trim().isEmpty()) {
                String actual = sha1(file);
                if (!actual.equalsIgnoreCase(expectedSha1.trim())) {
                    return false;
                }
            }
        } catch (IOException e) {
            // A read failure counts as "not verified" and is never thrown, so callers treat the
            // file as needing a download.
            return false;
        }
        // With no size and no hashes, any existing regular file passes.
        return true;
    }

    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        final char[] hex = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed, so this masks to 0..255. For example, byte -1 becomes 0xFF,
            // which gives "ff".
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hex[v >>> 4];
            hexChars[i * 2 + 1] = hex[v & 0x0F];
        }
        return new String(hexChars).toLowerCase(Locale.ROOT);
    }
}
