/*
 * Builds zip, tar.gz and tar.xz archives in a temp folder and runs RuntimeExtractor on them. The
 * tests cover refusing entries or symlinks that escape the target, skipping extraction when the
 * stored hash matches, bundle archives that nest tar.xz files, and locating the java binary and
 * its version. File entries carry their content in the link name until writeTar moves it into the
 * body. Nested archives are built in memory so put() can store them inside a zip.
 */
package com.brirofen.mclauncher.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RuntimeExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void entriesAndLinksThatEscapeTheTargetAreRefused() throws IOException {
        // The four archives are: a zip entry with "../", a tar file with "../", an absolute
        // symlink, and a relative symlink that climbs two levels from lib. Each must raise
        // SecurityException, and the archive name is the assertion message.
        for (File evil : new File[]{zip("evil.zip", "../evil.txt", bytes("x")), tarGz(file("../evil", "x")),
                tarGz(link("lib/passwd", "/etc/passwd")), tarGz(link("lib/up", "../../up"))}) {
            assertThrows(evil.getName(), SecurityException.class, () -> extract(evil, "h"));
        }
        // Nothing was written beside the temp root by the refused archives.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        // A relative link to a sibling inside the target is allowed and kept as a real symbolic
        // link.
        File target = extract(tarGz(file("lib/libjvm.so", "so"), link("lib/current.so", "libjvm.so")), "h");
        assertTrue(Files.isSymbolicLink(new File(target, "lib/current.so").toPath()));
    }

    @Test
    public void installedMarkerSkipsSecondExtractionAndNewHashExtractsAgain() throws IOException {
        File zip = zip("jre.zip", "bin/java", bytes("#!/bin/sh\n"));
        File target = new File(tmp.getRoot(), "rt");
        // The first extraction returns true, and bin/java is made executable.
        assertTrue(RuntimeExtractor.extractArchiveIfNeeded(zip, target, "AA", null));
        assertTrue(new File(target, "bin/java").canExecute());
        // "aa" differs from "AA" only in case and is treated as already installed, so nothing is
        // extracted; "bb" extracts again.
        assertFalse(RuntimeExtractor.extractArchiveIfNeeded(zip, target, "aa", null));
        assertTrue(RuntimeExtractor.extractArchiveIfNeeded(zip, target, "bb", null));
        // The marker file holds the hash of the latest extraction.
        assertEquals("bb", new String(Files.readAllBytes(new File(target, ".installed-sha256").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void bundleModeUsesOnlyTheNestedArchivesAndVersion() throws IOException {
        File zip = new File(tmp.getRoot(), "bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // universal.tar.xz and bin-arm64.tar.xz both contain lib/a.txt, and the test expects
            // the arm64 copy to win.
            put(out, "universal.tar.xz", tarXz(file("lib/a.txt", "universal"), file("lib/b.txt", "universal")));
            put(out, "bin-arm64.tar.xz", tarXz(file("lib/a.txt", "arm64"), file("bin/java", "java")));
            // Only the first line of "version" is expected as the installed version.
            put(out, "version", bytes("21.0.3-bundle\nsecond line"));
            put(out, "extra.txt", bytes("ignored"));
        }
        File target = extract(zip, "h");
        assertEquals("arm64", read(new File(target, "lib/a.txt")));
        assertEquals("universal", read(new File(target, "lib/b.txt")));
        // extra.txt is a plain zip entry and is not extracted.
        assertFalse(new File(target, "extra.txt").exists());
        assertEquals("21.0.3-bundle", RuntimeExtractor.readInstalledJavaVersion(target));
    }

    @Test
    public void javaBinaryAndVersionAreFoundInTheInstalledRuntime() throws IOException {
        File runtime = tmp.newFolder("runtime");
        // The java binary sits one directory deeper, in jdk-21/bin, and is still found.
        File nested = new File(runtime, "jdk-21/bin/java");
        nested.getParentFile().mkdirs();
        Files.write(nested.toPath(), bytes("java"));
        assertEquals(nested, RuntimeExtractor.resolveJavaBinary(runtime));
        // With neither a "release" nor a "version" file, the version is an empty string.
        assertEquals("", RuntimeExtractor.readInstalledJavaVersion(runtime));

        Files.write(new File(runtime, "release").toPath(), bytes("IMPLEMENTOR=\"x\"\nJAVA_VERSION=\"21.0.1\"\n"));
        // The JAVA_VERSION value is read from "release" with its quotes stripped.
        assertEquals("21.0.1", RuntimeExtractor.readInstalledJavaVersion(runtime));
        Files.write(new File(runtime, "version").toPath(), bytes("21-from-version\n"));
        // Once a "version" file exists, it takes precedence over "release".
        assertEquals("21-from-version", RuntimeExtractor.readInstalledJavaVersion(runtime));
    }

    private File extract(File archive, String hash) throws IOException {
        // Each archive gets its own output directory, named after it; the boolean from the
        // extraction is ignored here.
        File target = new File(tmp.getRoot(), "out-" + archive.getName());
        RuntimeExtractor.extractArchiveIfNeeded(archive, target, hash, null);
        return target;
    }

    private File zip(String name, String entry, byte[] data) throws IOException {
        File zip = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            put(out, entry, data);
        }
        return zip;
    }

    private File tarGz(TarArchiveEntry... entries) throws IOException {
        // createTempFile gives each tar.gz a unique name, so the several archives built in the
        // loop do not collide.
        File file = File.createTempFile("arc", ".tar.gz", tmp.getRoot());
        try (OutputStream out = new GzipCompressorOutputStream(new FileOutputStream(file))) {
            writeTar(out, entries);
        }
        return file;
    }

    private static byte[] tarXz(TarArchiveEntry... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new XZCompressorOutputStream(bytes)) {
            writeTar(out, entries);
        }
        return bytes.toByteArray();
    }

    /** A file entry carries its content in its link name until it is written here as the body. */
    private static void writeTar(OutputStream out, TarArchiveEntry... entries) throws IOException {
        TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
        for (TarArchiveEntry entry : entries) {
            // Symlinks keep their link name as the target and get an empty body.
            boolean isFile = !entry.isSymbolicLink();
            byte[] body = isFile ? bytes(entry.getLinkName()) : new byte[0];
            if (isFile) {
                entry.setLinkName("");
                entry.setSize(body.length);
            }
            tar.putArchiveEntry(entry);
            tar.write(body);
            tar.closeArchiveEntry();
        }
        // finish() writes the tar trailer without closing the stream; the caller's
        // try-with-resources closes the compressor, which flushes it.
        tar.finish();
    }

    private static TarArchiveEntry file(String name, String content) {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setLinkName(content);
        return entry;
    }

    private static TarArchiveEntry link(String name, String target) {
        // LF_SYMLINK makes this a symlink entry whose link name is its target.
        TarArchiveEntry entry = new TarArchiveEntry(name, TarArchiveEntry.LF_SYMLINK);
        entry.setLinkName(target);
        return entry;
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
