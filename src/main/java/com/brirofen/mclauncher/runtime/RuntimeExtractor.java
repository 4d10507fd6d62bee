/*
 * Unpacks a runtime archive into a target directory, skips the work when a marker file already
 * holds the expected SHA-256, and marks binaries and native libraries executable.
 * extractArchiveIfNeeded checks the marker and, on a mismatch, wipes the directory. It then picks
 * a tar.xz, tar.gz or zip route by file-name suffix and sends tar data through extractTarStream.
 * Permissions are applied next, and the marker is written last. Every entry path, hard-link source
 * and relative symlink target must pass a canonical-path containment check before anything is
 * written. inspectRuntime, resolveJavaBinary, readInstalledJavaVersion and probeJavaVersion read
 * the unpacked tree back to report readiness.
 */
package com.brirofen.mclauncher.runtime;

import android.system.Os;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

/**
 * Java 21 ve native kütüphane ZIP / TAR.XZ / TAR.GZ arşivlerini cihazda açar.
 *
 * <p>Sembolik ve sabit bağlantılar korunur; hedef dizinin dışına kaçan
 * girdiler engellenir.</p>
 */
public final class RuntimeExtractor {

    /**
     * Holds the trimmed, lower-cased expected hash after a successful extraction.
     * hasExtractedPayload ignores this name, so a directory holding only the marker is extracted
     * again.
     */
    private static final String MARKER_FILE = ".installed-sha256";
    /**
     * 32 KiB copy buffer, allocated anew on each copyStream call.
     */
    private static final int BUFFER_SIZE = 32 * 1024;

    private RuntimeExtractor() {
    }

    /**
     * İlerleme dinleyicisi olmadan {@link #extractArchiveIfNeeded} çağırır.
     */
    public static boolean extractZipIfNeeded(
            File zipFile,
            File targetDir,
            String expectedSha256
    ) throws IOException {
        // A null listener makes notifyStage drop every stage message.
        return extractArchiveIfNeeded(zipFile, targetDir, expectedSha256, null);
    }

    /**
     * Gerekiyorsa arşivi açar ve çalıştırma izinlerini uygular.
     *
     * @param archivePath ZIP, TAR.XZ veya TAR.GZ dosyası
     * @param expectedSha256 {@code .installed-sha256} işaretiyle karşılaştırılan değer
     * @return {@code true} dosyalar yeniden açıldıysa, {@code false} zaten güncelse
     */
    public static boolean extractArchiveIfNeeded(
            File archivePath,
            File targetDir,
            String expectedSha256,
            ExtractionProgressListener progressListener
    ) throws IOException {
        // Fails before the target directory is touched, so an existing install survives a missing
        // archive.
        if (archivePath == null || !archivePath.isFile()) {
            throw new IOException("Çıkarılacak arşiv dosyası bulunamadı: " + archivePath);
        }

        File markerFile = new File(targetDir, MARKER_FILE);
        // The fast path needs all of these: a non-blank expected hash, an existing marker, and at
        // least one other entry in the directory. A null or blank hash always forces a full
        // re-extraction, and no marker is written afterwards.
        if (expectedSha256 != null && !expectedSha256.trim().isEmpty() && markerFile.isFile()
                && hasExtractedPayload(targetDir)) {
            String installedHash = new String(Files.readAllBytes(markerFile.toPath()), StandardCharsets.UTF_8).trim();
            // The comparison ignores case and surrounding whitespace, so an expected value of
            // "ABC1 " matches a stored "abc1". Permissions are reapplied even when nothing is
            // extracted.
            if (expectedSha256.trim().equalsIgnoreCase(installedHash)) {
                ensureExecutablePermissions(targetDir);
                return false;
            }
        }

        // The whole directory, marker included, is deleted first. Stale files from an older
        // archive cannot linger, and an extraction that throws part-way leaves no marker, so the
        // next call extracts again.
        if (targetDir.exists()) {
            deleteRecursively(targetDir);
        }
        // mkdirs returns false for a directory that already exists, so isDirectory decides whether
        // this is really a failure.
        if (!targetDir.mkdirs() && !targetDir.isDirectory()) {
            throw new IOException("Runtime klasörü oluşturulamadı: " + targetDir);
        }

        // The format comes from the suffix alone. Locale.ROOT keeps lower-casing independent of
        // the device locale, so "JRE.TAR.XZ" takes the tar.xz branch. Any other name, ".zip" or
        // not, goes to the zip route, where ZipFile throws if the file is not a zip.
        String lowerName = archivePath.getName().toLowerCase(Locale.ROOT);
        if (lowerName.endsWith(".tar.xz") || lowerName.endsWith(".txz")) {
            notifyStage(progressListener, archivePath.getName() + " (.tar.xz) çıkarılıyor...");
            // The tar reader consumes the decompressed bytes; try-with-resources closes both
            // streams in reverse order when the block ends.
            try (InputStream rawStream = new BufferedInputStream(new FileInputStream(archivePath));
                 InputStream xzStream = new XZCompressorInputStream(rawStream)) {
                extractTarStream(xzStream, targetDir);
            }
        } else if (lowerName.endsWith(".tar.gz") || lowerName.endsWith(".tgz")) {
            notifyStage(progressListener, archivePath.getName() + " (.tar.gz) çıkarılıyor...");
            try (InputStream rawStream = new BufferedInputStream(new FileInputStream(archivePath));
                 InputStream gzipStream = new GzipCompressorInputStream(rawStream)) {
                extractTarStream(gzipStream, targetDir);
            }
        } else {
            extractZipOrPojavBundle(archivePath, targetDir, progressListener);
        }

        // This pass covers zip entries, which carry no mode here, and tar files whose mode lacked
        // execute bits but which sit in a bin directory or are shared libraries.
        notifyStage(progressListener, "Çalıştırma izinleri (0700) uygulanıyor...");
        ensureExecutablePermissions(targetDir);

        // The marker is written only after every earlier step finished without throwing, so its
        // presence means a complete extraction.
        if (expectedSha256 != null && !expectedSha256.trim().isEmpty()) {
            Files.write(markerFile.toPath(), expectedSha256.trim().toLowerCase(Locale.ROOT)
                    .getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    /**
     * Handles two zip layouts. If universal.tar.xz or bin-arm64.tar.xz sits at the top level,
     * those tars are unpacked into the same target, universal first, so bin-arm64 files replace
     * same-named ones, and an optional "version" entry is copied. Every other entry is ignored in
     * that case. Without either tar, each zip entry is unpacked directly.
     */
    private static void extractZipOrPojavBundle(
            File zipFile,
            File targetDir,
            ExtractionProgressListener progressListener
    ) throws IOException {
        // Computed once and reused for every entry check in this zip.
        String canonicalTargetPath = targetDir.getCanonicalPath();
        try (ZipFile zf = new ZipFile(zipFile, StandardCharsets.UTF_8)) {
            ZipEntry universalEntry = zf.getEntry("universal.tar.xz");
            ZipEntry bin64Entry = zf.getEntry("bin-arm64.tar.xz");

            if (universalEntry != null || bin64Entry != null) {
                if (universalEntry != null) {
                    notifyStage(progressListener, "Java 21 çekirdek dosyaları çıkarılıyor (universal.tar.xz)...");
                    try (InputStream rawStream = new BufferedInputStream(zf.getInputStream(universalEntry));
                         InputStream xzStream = new XZCompressorInputStream(rawStream)) {
                        extractTarStream(xzStream, targetDir);
                    }
                }
                if (bin64Entry != null) {
                    notifyStage(progressListener, "Java 21 arm64-v8a ikili dosyaları çıkarılıyor (bin-arm64.tar.xz)...");
                    try (InputStream rawStream = new BufferedInputStream(zf.getInputStream(bin64Entry));
                         InputStream xzStream = new XZCompressorInputStream(rawStream)) {
                        extractTarStream(xzStream, targetDir);
                    }
                }

                ZipEntry versionEntry = zf.getEntry("version");
                if (versionEntry != null && !versionEntry.isDirectory()) {
                    // Passes the same containment check and lands at targetDir/version, the first
                    // source readInstalledJavaVersion consults.
                    File versionOut = resolveSafeChild(targetDir, canonicalTargetPath, "version");
                    try (InputStream in = zf.getInputStream(versionEntry);
                         OutputStream out = new FileOutputStream(versionOut)) {
                        copyStream(in, out);
                    }
                }
                // Skips the generic entry loop so the bundled tar files are not also written out
                // as plain files.
                return;
            }

            notifyStage(progressListener, zipFile.getName() + " çıkarılıyor...");
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // An escaping name throws an unchecked SecurityException, which aborts extraction
                // with partial content and no marker.
                File outFile = resolveSafeChild(targetDir, canonicalTargetPath, entry.getName());

                if (entry.isDirectory()) {
                    // An existing directory is accepted; creation is attempted only when the path
                    // is absent.
                    if (!outFile.exists() && !outFile.mkdirs()) {
                        throw new IOException("Dizin oluşturulamadı: " + outFile);
                    }
                    continue;
                }

                ensureParentDir(outFile);
                // Deleting first replaces an existing file or symlink at this path instead of
                // writing through a link to its target.
                Files.deleteIfExists(outFile.toPath());
                try (InputStream in = zf.getInputStream(entry);
                     OutputStream out = new FileOutputStream(outFile)) {
                    copyStream(in, out);
                }
                // Zip entries give no mode here, so executability depends only on the name and
                // location rules in applyFilePermission.
                applyFilePermission(outFile, false);
            }
        }
    }

    /**
     * Makes one pass over the tar entries. Directories, symlinks and regular files are handled at
     * once, while hard links are queued until every regular file exists, because a link may come
     * before its source in the archive. Entries of any other type are skipped.
     */
    private static void extractTarStream(
            InputStream uncompressedTarStream,
            File targetDir
    ) throws IOException {
        String canonicalTarget = targetDir.getCanonicalPath();
        List<TarArchiveEntry> deferredHardLinks = new ArrayList<>();

        try (TarArchiveInputStream tis = new TarArchiveInputStream(uncompressedTarStream)) {
            TarArchiveEntry entry;
            while ((entry = tis.getNextEntry()) != null) {
                String rawName = entry.getName();
                // Blank names and the root entries "." and "./" are skipped; they would resolve to
                // the target directory itself.
                if (rawName == null || rawName.trim().isEmpty() || ".".equals(rawName) || "./".equals(rawName)) {
                    continue;
                }

                File outFile = resolveSafeChild(targetDir, canonicalTarget, rawName);

                if (entry.isDirectory()) {
                    if (!outFile.exists() && !outFile.mkdirs()) {
                        throw new IOException("Dizin oluşturulamadı: " + outFile);
                    }
                    continue;
                }

                if (entry.isSymbolicLink()) {
                    String linkTarget = entry.getLinkName();
                    // A relative target is resolved against the link's own parent, as the OS
                    // resolves it. From entry "lib/a", "../bin/x" resolves to targetDir/bin/x and
                    // is accepted, while "../../etc" leaves the target and throws.
                    validateRelativeLinkTarget(outFile.getParentFile(), canonicalTarget, linkTarget, rawName);
                    ensureParentDir(outFile);
                    Files.deleteIfExists(outFile.toPath());
                    createSymlinkSafe(outFile, linkTarget);
                    continue;
                }

                if (entry.isLink()) {
                    String linkTarget = entry.getLinkName();
                    // The result is discarded; the call is made only so an escaping hard-link
                    // source throws now, before any deferred work.
                    resolveSafeChild(targetDir, canonicalTarget, linkTarget);
                    deferredHardLinks.add(entry);
                    continue;
                }

                if (entry.isFile()) {
                    ensureParentDir(outFile);
                    Files.deleteIfExists(outFile.toPath());
                    try (OutputStream out = new FileOutputStream(outFile)) {
                        // TarArchiveInputStream reports end of stream at the end of the current
                        // entry, so this copies one entry. Only the output stream is closed; tis
                        // stays open for the next entry.
                        copyStream(tis, out);
                    }

                    // 0111 is octal for any user, group or other execute bit. Mode 0755 gives 0111
                    // (executable) and 0644 gives 0.
                    boolean executable = (entry.getMode() & 0111) != 0;
                    applyFilePermission(outFile, executable);
                }
            }
        }

        // Sabit bağlantılar, hedef dosyalar açıldıktan sonra oluşturulur
        for (TarArchiveEntry link : deferredHardLinks) {
            // Links are made in archive order. A source that is not a regular file at this point
            // is skipped without error.
            File outFile = resolveSafeChild(targetDir, canonicalTarget, link.getName());
            File sourceFile = resolveSafeChild(targetDir, canonicalTarget, link.getLinkName());
            if (!sourceFile.isFile()) {
                continue;
            }
            ensureParentDir(outFile);
            Files.deleteIfExists(outFile.toPath());
            try {
                // If the filesystem refuses hard links, the catch copies the bytes instead,
                // producing an independent file with the same content.
                Files.createLink(outFile.toPath(), sourceFile.toPath());
            } catch (Throwable linkError) {
                try (InputStream in = new FileInputStream(sourceFile);
                     OutputStream out = new FileOutputStream(outFile)) {
                    copyStream(in, out);
                }
            }
            // Uses the link entry's own mode bits, not the source file's.
            applyFilePermission(outFile, (link.getMode() & 0111) != 0);
        }
    }

    /**
     * Canonicalizing collapses ".." and follows existing symlinks. The path is accepted only if it
     * equals the target or starts with the target plus a separator. The separator rejects a
     * sibling such as "/data/rt2" when the target is "/data/rt". An entry "../x" lands outside and
     * throws SecurityException.
     */
    private static File resolveSafeChild(File targetDir, String canonicalTarget, String entryName)
            throws IOException {
        File outFile = new File(targetDir, entryName);
        String canonicalOut = outFile.getCanonicalPath();
        if (!canonicalOut.equals(canonicalTarget)
                && !canonicalOut.startsWith(canonicalTarget + File.separator)) {
            throw new SecurityException("Güvenlik ihlali: Arşiv dizin kaçışı (Zip-Slip/Tar-Slip) engellendi -> "
                    + entryName);
        }
        return outFile;
    }

    private static void validateRelativeLinkTarget(
            File linkParentDir,
            String canonicalTarget,
            String linkTarget,
            String entryName
    ) throws IOException {
        // The rules are applied in order: blank targets, targets starting with "/" or "\", and any
        // target containing ":" are rejected before path resolution.
        if (linkTarget == null || linkTarget.trim().isEmpty()) {
            throw new SecurityException("Geçersiz boş sembolik bağlantı: " + entryName);
        }
        if (linkTarget.startsWith("/") || linkTarget.startsWith("\\") || linkTarget.contains(":")) {
            throw new SecurityException("Mutlak sembolik bağlantı hedefi engellendi: "
                    + entryName + " -> " + linkTarget);
        }
        // With no parent directory, resolution falls back to the target root.
        File resolved = new File(linkParentDir != null ? linkParentDir : new File(canonicalTarget), linkTarget);
        String canonicalLinkTarget = resolved.getCanonicalPath();
        if (!canonicalLinkTarget.equals(canonicalTarget)
                && !canonicalLinkTarget.startsWith(canonicalTarget + File.separator)) {
            throw new SecurityException("Sembolik bağlantı dizin dışına kaçıyor: "
                    + entryName + " -> " + linkTarget);
        }
    }

    /**
     * Tries Os.symlink first, which takes the link target then the link path, and falls back to
     * Files.createSymbolicLink. If both fail, no link exists and extraction continues; the caller
     * gets no signal.
     */
    private static void createSymlinkSafe(File linkFile, String linkTarget) {
        try {
            Os.symlink(linkTarget, linkFile.getAbsolutePath());
        } catch (Throwable osError) {
            try {
                Files.createSymbolicLink(linkFile.toPath(), Paths.get(linkTarget));
            } catch (Throwable ignored) {
                // Bağlantı oluşturulamazsa yok sayılır
            }
        }
    }

    /* ---------------------------------------------------------------------
     * Çıkarma sonrası durum denetimi
     * --------------------------------------------------------------------- */

    public static RuntimeStatus inspectRuntime(File java21Dir, File nativesDir, File appNativeLibDir) {
        // Collects human-readable entries only for a missing Java binary and for zero native
        // libraries. The Java directory's library count is reported but never adds to this list.
        List<String> missing = new ArrayList<>();

        File javaBin = resolveJavaBinary(java21Dir);
        // canExecute is required, so a binary present without an execute bit counts as not ready.
        boolean javaReady = javaBin != null && javaBin.isFile() && javaBin.canExecute();
        if (!javaReady) {
            missing.add("Java 21 arm64-v8a ikili dosyası (bin/java)");
        }
        String javaVersion = readInstalledJavaVersion(java21Dir);
        int javaSoCount = countSharedLibraries(java21Dir);

        Set<String> uniqueNatives = new HashSet<>();
        // Both directories feed one set keyed by file name, so a library present in both counts
        // once.
        collectSharedLibraryNames(nativesDir, uniqueNatives);
        collectSharedLibraryNames(appNativeLibDir, uniqueNatives);
        int soCount = uniqueNatives.size();
        if (soCount == 0) {
            missing.add("arm64-v8a native kütüphaneleri (.so — LWJGL / GL4ES / OpenAL)");
        }

        return new RuntimeStatus(javaReady, javaBin, javaVersion, javaSoCount, soCount, missing);
    }

    /**
     * Runs "java -version" with stderr merged into stdout, since java prints its version there.
     * When a home is given, JAVA_HOME and LD_LIBRARY_PATH (lib, lib/server, lib/jli) are set so
     * the launcher can find its shared libraries.
     */
    public static String probeJavaVersion(File javaBinary, File javaHomeDir) {
        if (javaBinary == null || !javaBinary.isFile()) {
            return "";
        }
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(javaBinary.getAbsolutePath(), "-version");
            pb.redirectErrorStream(true);
            Map<String, String> env = pb.environment();
            if (javaHomeDir != null) {
                env.put("JAVA_HOME", javaHomeDir.getAbsolutePath());
                String ld = new File(javaHomeDir, "lib").getAbsolutePath()
                        + File.pathSeparator + new File(javaHomeDir, "lib/server").getAbsolutePath()
                        + File.pathSeparator + new File(javaHomeDir, "lib/jli").getAbsolutePath();
                env.put("LD_LIBRARY_PATH", ld);
            }
            process = pb.start();
            // Waits at most 8 seconds before reading, so a binary that hangs holding its output
            // open can't block the read; a timeout or any failure yields "" and this method
            // never throws.
            boolean done = process.waitFor(8L, TimeUnit.SECONDS);
            if (!done) {
                process.destroyForcibly();
                return "";
            }
            StringBuilder out = new StringBuilder();
            int lines = 0;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Joins at most five trimmed lines with " | ", so three lines give "a | b | c".
                // readLine runs before the count test, so a sixth line is read and dropped.
                while ((line = reader.readLine()) != null && lines < 5) {
                    if (out.length() > 0) out.append(" | ");
                    out.append(line.trim());
                    lines++;
                }
            }
            return out.toString();
        } catch (Throwable t) {
            if (process != null) {
                process.destroyForcibly();
            }
            return "";
        }
    }

    private static int countSharedLibraries(File dir) {
        Set<String> names = new HashSet<>();
        collectSharedLibraryNames(dir, names);
        return names.size();
    }

    /**
     * Aynı adlı {@code .so} dosyaları bir kez sayılsın diye dosya adına göre toplar.
     */
    private static void collectSharedLibraryNames(File dir, Set<String> outNames) {
        // A null, missing or unlistable directory adds nothing.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Recurses into every subdirectory, so nesting depth does not matter.
                collectSharedLibraryNames(f, outNames);
            } else if (f.getName().endsWith(".so")) {
                // Only the name is stored, so the same library in two subdirectories counts once.
                outNames.add(f.getName());
            }
        }
    }

    /**
     * A snapshot built by inspectRuntime. The missing list is stored as given, not copied, and
     * getMissingComponents returns that same list.
     */
    public static final class RuntimeStatus {
        private final boolean javaBinaryReady;
        private final File javaBinary;
        private final String javaVersion;
        private final int javaLibraryCount;
        private final int nativeLibraryCount;
        private final List<String> missingComponents;

        public RuntimeStatus(
                boolean javaBinaryReady,
                File javaBinary,
                String javaVersion,
                int javaLibraryCount,
                int nativeLibraryCount,
                List<String> missingComponents
        ) {
            this.javaBinaryReady = javaBinaryReady;
            this.javaBinary = javaBinary;
            // A null version becomes "", so getJavaVersion never returns null.
            this.javaVersion = javaVersion != null ? javaVersion : "";
            this.javaLibraryCount = javaLibraryCount;
            this.nativeLibraryCount = nativeLibraryCount;
            this.missingComponents = missingComponents;
        }

        public boolean isJavaBinaryReady() {
            return javaBinaryReady;
        }

        public File getJavaBinary() {
            return javaBinary;
        }

        public String getJavaVersion() {
            return javaVersion;
        }

        public int getJavaLibraryCount() {
            return javaLibraryCount;
        }

        public int getNativeLibraryCount() {
            return nativeLibraryCount;
        }

        public List<String> getMissingComponents() {
            return missingComponents;
        }

        public boolean isFullyReady() {
            // All three conditions are checked because the public constructor accepts any
            // combination, not only what inspectRuntime builds.
            return javaBinaryReady && nativeLibraryCount > 0 && missingComponents.isEmpty();
        }
    }

    /**
     * Çıkarılan {@code bin/*}, {@code .so} ve kritik ikilileri çalıştırılabilir yapar.
     */
    public static void ensureExecutablePermissions(File root) {
        // Walks the tree depth-first and applies the name and location rules to each non-directory
        // with forcing off; directories themselves are left unchanged.
        if (root == null || !root.exists()) {
            return;
        }
        if (root.isDirectory()) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File child : files) {
                    ensureExecutablePermissions(child);
                }
            }
            return;
        }
        applyFilePermission(root, false);
    }

    /**
     * Grants access when forced, when the parent is named "bin", when the name ends in ".so" or
     * contains ".so." (as in "libfoo.so.1"), or for the three helper names. setReadable and
     * setExecutable are owner-only. chmod 0700 then gives the owner read, write and execute and
     * clears group and other. Files matching no rule keep the permissions they were written with.
     */
    private static void applyFilePermission(File file, boolean forceExecutable) {
        String name = file.getName();
        File parent = file.getParentFile();
        boolean isBinDir = parent != null && "bin".equals(parent.getName());
        boolean isNativeLib = name.endsWith(".so") || name.contains(".so.");
        boolean isKnownHelper = "jspawnhelper".equals(name) || "jexec".equals(name) || "java".equals(name);

        if (forceExecutable || isBinDir || isNativeLib || isKnownHelper) {
            file.setReadable(true, true);
            file.setExecutable(true, true);
            try {
                // A chmod failure is ignored, which leaves whatever setReadable and setExecutable
                // managed.
                Os.chmod(file.getAbsolutePath(), 0700);
            } catch (Throwable ignored) {
                // chmod hatası yok sayılır
            }
        }
    }

    private static void ensureParentDir(File file) throws IOException {
        File parent = file.getParentFile();
        // Only a missing parent that cannot be created throws; an existing parent is accepted as
        // is.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Üst dizin oluşturulamadı: " + parent);
        }
    }

    /**
     * Neither stream is closed here; the caller owns both.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void notifyStage(ExtractionProgressListener listener, String message) {
        if (listener != null) {
            listener.onStage(message);
        }
    }

    /**
     * notifyStage calls onStage directly, so messages arrive on the thread running the extraction.
     */
    public interface ExtractionProgressListener {
        void onStage(String message);
    }

    /**
     * Çıkarılan Java 21 dizininden çalıştırılabilir {@code bin/java} yolunu bulur.
     */
    public static File resolveJavaBinary(File java21Dir) {
        // Returns null only when the directory is missing. Otherwise it checks bin/java directly,
        // then one level down in each subdirectory (for example targetDir/jdk/bin/java), taking
        // the first match in listFiles order. If none is found, it still returns the direct path,
        // which does not exist, so callers must check isFile, as inspectRuntime does.
        if (java21Dir == null || !java21Dir.isDirectory()) {
            return null;
        }
        File direct = new File(java21Dir, "bin/java");
        if (direct.isFile()) {
            return direct;
        }
        File[] children = java21Dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.isDirectory()) {
                    continue;
                }
                File nested = new File(child, "bin/java");
                if (nested.isFile()) {
                    return nested;
                }
            }
        }
        return direct;
    }

    /**
     * Prefers the first line of the "version" file, then the JAVA_VERSION line of "release" with
     * quotes stripped: JAVA_VERSION="a.b" gives a.b. A read error falls through to the next
     * source, and "" comes back when neither yields a value.
     */
    public static String readInstalledJavaVersion(File java21Dir) {
        if (java21Dir == null || !java21Dir.isDirectory()) {
            return "";
        }
        File versionFile = new File(java21Dir, "version");
        if (versionFile.isFile()) {
            try {
                String text = new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) {
                    int nl = text.indexOf('\n');
                    return (nl > 0 ? text.substring(0, nl) : text).trim();
                }
            } catch (IOException ignored) {
            }
        }
        File releaseFile = new File(java21Dir, "release");
        if (releaseFile.isFile()) {
            try {
                String[] lines = new String(Files.readAllBytes(releaseFile.toPath()), StandardCharsets.UTF_8)
                        .split("\\r?\\n");
                for (String line : lines) {
                    if (line.startsWith("JAVA_VERSION=")) {
                        return line.substring("JAVA_VERSION=".length()).replace("\"", "").trim();
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return "";
    }

    /**
     * True as soon as any child other than the marker exists, whether file or directory.
     */
    private static boolean hasExtractedPayload(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return false;
        }
        for (File child : children) {
            if (!MARKER_FILE.equals(child.getName())) {
                return true;
            }
        }
        return false;
    }

    private static void deleteRecursively(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        // A symlinked directory is not descended into; only the link itself is deleted, so content
        // it points to is left alone.
        if (target.isDirectory() && !Files.isSymbolicLink(target.toPath())) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        // The result of delete is not checked here; extractArchiveIfNeeded's mkdirs and
        // isDirectory test follows the call.
        target.delete();
    }
}
