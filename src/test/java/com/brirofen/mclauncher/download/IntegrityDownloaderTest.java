/*
 * Exercises IntegrityDownloader and HashVerifier against a loopback HTTP server that is started
 * before each test and stopped after it. The server answers any path starting with "/good" with
 * GOOD and every other path with BAD, and it counts each request so tests can assert how many
 * fetches really happened. Every DownloadTaskItem built by item() expects GOOD's length and SHA-1,
 * so "/bad" can never pass verification while "/good" always can. The retry test shows that the
 * downloader built with arguments 2, 2 makes two requests before it gives up.
 */
package com.brirofen.mclauncher.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brirofen.mclauncher.model.DownloadTaskItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

public class IntegrityDownloaderTest {

    /**
     * Both payloads are 12 ASCII bytes, so a size check alone cannot tell them apart and only the
     * hash comparison rejects BAD.
     */
    private static final byte[] GOOD = "dogru icerik".getBytes(StandardCharsets.UTF_8);
    private static final byte[] BAD = "bozuk icerik".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * JUnit creates a new test instance per test method, so this counter and the downloader start
     * fresh in every test.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final IntegrityDownloader downloader = new IntegrityDownloader(new OkHttpClient(), 2, 2);
    private String goodSha1;

    @Before
    public void startServer() throws IOException {
        // The expected SHA-1 is produced by HashVerifier itself from a temp copy of GOOD, so it is
        // the value the verifier will compute for a correct download.
        goodSha1 = sha1(GOOD);
        // Port 0 lets the OS choose a free port; item() reads the actual port back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            byte[] body = ex.getRequestURI().getPath().startsWith("/good") ? GOOD : BAD;
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void verifyFileChecksSizeAndBothHashes() throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), GOOD);
        String sha256 = HashVerifier.sha256(file);
        // An upper-cased SHA-1 still matches, so the SHA-1 comparison ignores case; a size one
        // byte too large fails on its own.
        assertTrue(HashVerifier.verifyFile(file, GOOD.length, goodSha1.toUpperCase(), sha256));
        assertFalse(HashVerifier.verifyFile(file, GOOD.length + 1, goodSha1, sha256));
        // With size 0 and an empty SHA-256, a wrong SHA-1 alone still fails; the next line does
        // the same with only a corrupted SHA-256.
        assertFalse(HashVerifier.verifyFile(file, 0, goodSha1.replace(goodSha1.charAt(0), 'x'), ""));
        assertFalse(HashVerifier.verifyFile(file, 0, "", sha256.substring(1) + "0"));
        // A file that does not exist yields false rather than an exception.
        assertFalse(HashVerifier.verifyFile(new File(tmp.getRoot(), "yok"), 0, "", ""));
    }

    @Test
    public void badDownloadIsRetriedThenFailsLeavingTargetUntouched() throws IOException {
        File target = new File(tmp.getRoot(), "lib/a.jar");
        target.getParentFile().mkdirs();
        // The target already holds other content so the test can show that a failed download does
        // not overwrite it.
        Files.write(target.toPath(), "eski".getBytes(StandardCharsets.UTF_8));
        IOException error = assertThrows(IOException.class,
                () -> downloader.downloadFileWithProgress(item("/bad", target), null, null));
        assertTrue(error.getMessage().contains("a.jar"));
        // Two requests match the retry limit; the error message must name the file.
        assertEquals(2, requests.get());
        assertEquals("eski", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // The ".part" temporary file next to the target is removed after the final failure.
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void verifiedFileIsNotDownloadedAgain() throws IOException {
        File target = new File(tmp.getRoot(), "a.jar");
        // True means a fresh download; the second call returns false and makes no request, because
        // the existing file already verifies.
        assertTrue(downloader.downloadFileWithProgress(item("/good", target), null, null));
        assertArrayEquals(GOOD, Files.readAllBytes(target.toPath()));
        assertFalse(downloader.downloadFileWithProgress(item("/good", target), null, null));
        assertEquals(1, requests.get());

        // a.jar is already verified and counts as cached, b.jar is fetched, so the byte total is
        // just one copy of GOOD.
        IntegrityDownloader.DownloadSummary summary = downloader.downloadAndVerifyAll(
                Arrays.asList(item("/good", target), item("/good", new File(tmp.getRoot(), "b.jar"))), null, null);
        assertEquals(1, summary.getVerifiedCached());
        assertEquals(1, summary.getDownloadedFresh());
        assertEquals(GOOD.length, summary.getTotalBytesDownloaded());
    }

    @Test
    public void cancelledDownloadStopsBeforeAnyRequest() {
        // The flag is set before the call, so cancellation is checked before any request is sent
        // or any file is created.
        AtomicBoolean cancelled = new AtomicBoolean(true);
        File target = new File(tmp.getRoot(), "a.jar");
        assertThrows(IOException.class, () -> downloader.downloadFileWithProgress(item("/good", target), cancelled, null));
        IOException error = assertThrows(IOException.class, () -> downloader.downloadAndVerifyAll(
                Collections.singletonList(item("/good", target)), cancelled, null));
        assertTrue(error.getMessage().contains("iptal"));
        assertEquals(0, requests.get());
        assertFalse(target.exists());
    }

    /**
     * The label is null and the SHA-256 is empty, so only the size and the SHA-1 define a correct
     * file.
     */
    private DownloadTaskItem item(String path, File target) {
        return new DownloadTaskItem(null, "http://127.0.0.1:" + server.getAddress().getPort() + path, target,
                GOOD.length, goodSha1, "", DownloadTaskItem.Category.LIBRARY);
    }

    /**
     * Writes the bytes to a temp file because HashVerifier.sha1 works on a File.
     */
    private String sha1(byte[] data) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        return HashVerifier.sha1(file);
    }
}
