/*
 * Downloads files over HTTP with OkHttp, writing each body to a ".part" file beside its target,
 * checking it with HashVerifier against the expected size, SHA-1 and SHA-256, and only then moving
 * it into place. downloadAndVerifyAll spreads a list across a fixed thread pool, skips files that
 * already verify and counts outcomes in atomics shared by the tasks. downloadFileWithProgress
 * handles one item on the calling thread and reports byte progress. Both paths retry through
 * downloadAtomicallyAndVerify with a pause that grows each attempt, and both poll the shared
 * cancellation flag between attempts and between buffer reads.
 */
package com.brirofen.mclauncher.download;

import com.brirofen.mclauncher.config.LauncherConfig;
import com.brirofen.mclauncher.model.DownloadTaskItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Dosya listesini sınırlı eşzamanlılıkta indirir, her dosyayı boyut+SHA-1+
 * SHA-256 ile doğrular, başarısızsa yeniden dener. Günlük/ilerleme
 * geri çağrıları indirme thread'lerinden çağrılır.
 */
public final class IntegrityDownloader {

    /**
     * Every request in this class goes through this client's newCall.
     */
    private final OkHttpClient httpClient;
    private final int concurrency;
    private final int maxRetries;

    public IntegrityDownloader(OkHttpClient httpClient) {
        this(httpClient, LauncherConfig.DOWNLOAD_CONCURRENCY, LauncherConfig.DOWNLOAD_MAX_RETRIES);
    }

    public IntegrityDownloader(OkHttpClient httpClient, int concurrency, int maxRetries) {
        this.httpClient = httpClient;
        // Values below 1 are clamped: a concurrency of 0 becomes one thread, because
        // newFixedThreadPool rejects sizes below 1. A maxRetries of 0 becomes 1, so the retry
        // loops always make at least one attempt.
        this.concurrency = Math.max(1, concurrency);
        this.maxRetries = Math.max(1, maxRetries);
    }

    /**
     * Used by the batch path. onProgress is called once per finished file, and onLog receives the
     * retry warnings. Both are called from pool threads.
     */
    public interface ProgressListener {
        void onProgress(int completed, int total, long bytesDownloaded, String currentFileLabel);
        void onLog(String message);
    }

    /**
     * Used by the single-file path. totalBytes is the Content-Length, or the expected size when
     * the length is unknown, so it can be 0 until the final report.
     */
    public interface ByteProgressListener {
        void onBytesProgress(long downloadedBytes, long totalBytes);
        void onLog(String message);
    }

    /**
     * Immutable result of a batch. On a normal return, totalFiles equals verifiedCached plus
     * downloadedFresh, because every task either verifies a cached file, downloads one or throws,
     * and any throw aborts the batch.
     */
    public static final class DownloadSummary {
        private final int totalFiles;
        private final int verifiedCached;
        private final int downloadedFresh;
        private final long totalBytesDownloaded;

        public DownloadSummary(int totalFiles, int verifiedCached, int downloadedFresh, long totalBytesDownloaded) {
            this.totalFiles = totalFiles;
            this.verifiedCached = verifiedCached;
            this.downloadedFresh = downloadedFresh;
            this.totalBytesDownloaded = totalBytesDownloaded;
        }

        public int getTotalFiles() {
            return totalFiles;
        }

        public int getVerifiedCached() {
            return verifiedCached;
        }

        public int getDownloadedFresh() {
            return downloadedFresh;
        }

        public long getTotalBytesDownloaded() {
            return totalBytesDownloaded;
        }
    }

    /**
     * Verilen tüm öğeleri indirir ve doğrular. Zaten geçerli dosyalar yeniden
     * indirilmez. İptal, {@code cancelled} atomik bayrağı üzerinden
     * yoklanır.
     */
    public DownloadSummary downloadAndVerifyAll(
            List<DownloadTaskItem> items,
            AtomicBoolean cancelled,
            ProgressListener listener) throws IOException {

        // These counters are atomics because all pool tasks update them concurrently.
        final int total = items.size();
        final AtomicInteger completed = new AtomicInteger(0);
        final AtomicInteger cachedCount = new AtomicInteger(0);
        final AtomicInteger freshCount = new AtomicInteger(0);
        final AtomicLong bytesDownloaded = new AtomicLong(0);

        final ExecutorService pool = Executors.newFixedThreadPool(concurrency);
        final List<Future<Void>> futures = new ArrayList<>(total);

        try {
            for (final DownloadTaskItem item : items) {
                Callable<Void> task = () -> {
                    // A task that starts after the flag is set fails at once, and that failure
                    // surfaces in the wait loop below.
                    if (cancelled != null && cancelled.get()) {
                        throw new IOException("İndirme kullanıcı tarafından iptal edildi.");
                    }
                    // Cache hit: the existing file already passes every supplied check, so no
                    // bytes are added and it is counted as cached.
                    if (HashVerifier.verifyFile(item.getTargetFile(), item.getExpectedSize(),
                            item.getExpectedSha1(), item.getExpectedSha256())) {
                        cachedCount.incrementAndGet();
                        int done = completed.incrementAndGet();
                        if (listener != null) {
                            // bytesDownloaded is a snapshot that may already include bytes from
                            // other threads.
                            listener.onProgress(done, total, bytesDownloaded.get(),
                                    item.getLabel() + " (doğrulandı)");
                        }
                        return null;
                    }
                    // This throws after the last failed attempt, and the exception reaches the
                    // caller through the Future.
                    long written = downloadSingleWithRetry(item, cancelled, listener);
                    bytesDownloaded.addAndGet(written);
                    freshCount.incrementAndGet();
                    int done = completed.incrementAndGet();
                    if (listener != null) {
                        listener.onProgress(done, total, bytesDownloaded.get(), item.getLabel());
                    }
                    return null;
                };
                futures.add(pool.submit(task));
            }

            // Futures are awaited in submission order, so the first failure in that order is the
            // one thrown. The finally block's shutdownNow then keeps queued tasks from starting
            // and interrupts running ones.
            for (Future<Void> future : futures) {
                try {
                    future.get();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("İndirme kesintiye uğradı.", ie);
                } catch (ExecutionException ee) {
                    Throwable cause = ee.getCause();
                    // An IOException cause, such as the cancellation message, is rethrown
                    // unchanged. Any other cause is wrapped with its message.
                    if (cause instanceof IOException) {
                        throw (IOException) cause;
                    }
                    throw new IOException("İndirme hatası: " + (cause != null ? cause.getMessage() : ee.getMessage()), cause);
                }
            }
        } finally {
            pool.shutdownNow();
        }

        return new DownloadSummary(total, cachedCount.get(), freshCount.get(), bytesDownloaded.get());
    }

    /**
     * Tek bir öğeyi (öğe önceden zaten geçerliyse olduğu gibi bırakarak)
     * indirir, geçici dosyaya yazar, doğrular ve yalnızca doğrulandıktan
     * sonra hedef konuma taşır.
     */
    public boolean downloadFileWithProgress(
            DownloadTaskItem item,
            AtomicBoolean cancelled,
            ByteProgressListener listener) throws IOException {

        // Returns false when the existing target already verifies and nothing is downloaded.
        // Returns true after a fresh download passes verification.
        if (cancelled != null && cancelled.get()) {
            throw new IOException("İndirme kullanıcı tarafından iptal edildi.");
        }

        if (HashVerifier.verifyFile(
                item.getTargetFile(),
                item.getExpectedSize(),
                item.getExpectedSha1(),
                item.getExpectedSha256())) {
            // Reports size over size so the listener shows completion for a cached file.
            long existingSize = item.getTargetFile().length();
            if (listener != null) {
                listener.onBytesProgress(existingSize, existingSize);
            }
            return false;
        }

        IOException last = null;
        // With maxRetries 3, attempts 1 to 3 run, with an 800 ms sleep after attempt 1 and 1600 ms
        // after attempt 2. There is no sleep after the last attempt, and the final exception keeps
        // the last failure as its cause.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            if (cancelled != null && cancelled.get()) {
                throw new IOException("İndirme iptal edildi.");
            }
            try {
                downloadAtomicallyAndVerify(item, cancelled, listener);
                return true;
            } catch (IOException ex) {
                last = ex;
                if (listener != null) {
                    listener.onLog("[WARN] " + item.getLabel() + " deneme " + attempt
                            + "/" + maxRetries + ": " + ex.getMessage());
                }
                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(800L * attempt);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Yeniden deneme kesildi.", ie);
                    }
                }
            }
        }
        throw new IOException("Dosya indirilemedi veya hash doğrulanamadı: " + item.getLabel(), last);
    }

    /**
     * Batch-side retry wrapper that returns the bytes received. It passes a null byte listener, so
     * batch downloads get no per-chunk progress. Its pauses are 600 ms times the attempt number,
     * so 600 ms and then 1200 ms with three attempts.
     */
    private long downloadSingleWithRetry(
            DownloadTaskItem item,
            AtomicBoolean cancelled,
            ProgressListener listener) throws IOException {

        IOException last = null;
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            if (cancelled != null && cancelled.get()) {
                throw new IOException("İndirme iptal edildi.");
            }
            try {
                return downloadAtomicallyAndVerify(item, cancelled, null);
            } catch (IOException ex) {
                last = ex;
                if (listener != null) {
                    listener.onLog("[WARN] " + item.getLabel() + " deneme " + attempt
                            + "/" + maxRetries + ": " + ex.getMessage());
                }
                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(600L * attempt);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored before converting to IOException, so code
                        // higher up can still see the interruption.
                        Thread.currentThread().interrupt();
                        throw new IOException("Yeniden deneme kesildi.", ie);
                    }
                }
            }
        }
        throw new IOException("Dosya indirilemedi veya hash doğrulanamadı: " + item.getLabel(), last);
    }

    private long downloadAtomicallyAndVerify(
            DownloadTaskItem item,
            AtomicBoolean cancelled,
            ByteProgressListener byteListener) throws IOException {

        File target = item.getTargetFile();
        File parent = target.getParentFile();
        // The exists check matters because mkdirs returns false for a directory that is already
        // there.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Klasör oluşturulamadı: " + parent);
        }

        // The temporary file sits in the same directory as the target, so the final renameTo stays
        // within one directory. Any leftover from an earlier attempt is removed first.
        File part = new File(parent, target.getName() + ".part");
        if (part.exists()) {
            part.delete();
        }

        Request request = new Request.Builder().url(item.getUrl()).get().build();
        long totalWritten = 0;
        try (Response resp = httpClient.newCall(request).execute()) {
            // A non-2xx status or missing body becomes an IOException. The catch below deletes the
            // part file, and the caller counts it as a failed attempt.
            if (!resp.isSuccessful() || resp.body() == null) {
                throw new IOException("HTTP " + resp.code() + " (" + item.getUrl() + ")");
            }
            long contentLength = resp.body().contentLength();
            // contentLength is -1 when the server sends no length, so the expected size is used
            // instead; that may itself be 0.
            long totalForProgress = contentLength > 0 ? contentLength : item.getExpectedSize();

            if (byteListener != null) {
                byteListener.onBytesProgress(0, totalForProgress);
            }

            byte[] buffer = new byte[32 * 1024];
            int read;
            long lastBytes = 0;
            long lastTs = 0L;
            try (InputStream in = resp.body().byteStream();
                 OutputStream out = new FileOutputStream(part)) {

                while ((read = in.read(buffer)) != -1) {
                    if (cancelled != null && cancelled.get()) {
                        throw new IOException("İndirme iptal edildi.");
                    }
                    out.write(buffer, 0, read);
                    totalWritten += read;

                    if (byteListener != null) {
                        long now = System.currentTimeMillis();
                        // Progress is throttled to once per 128 KiB or 120 ms, whichever comes
                        // first. Because lastTs starts at 0, the first chunk always reports.
                        if (totalWritten - lastBytes >= 128 * 1024 || now - lastTs >= 120L) {
                            byteListener.onBytesProgress(totalWritten, totalForProgress);
                            lastBytes = totalWritten;
                            lastTs = now;
                        }
                    }
                }
            }

            if (byteListener != null) {
                // The final report replaces a non-positive total with the bytes written, so the
                // listener ends at 100%.
                long totalForFinal = totalForProgress > 0 ? totalForProgress : totalWritten;
                byteListener.onBytesProgress(totalWritten, totalForFinal);
            }
        } catch (IOException ioe) {
            part.delete();
            throw ioe;
        }

        // The part file is checked before the target is touched, so a corrupt or truncated
        // download never replaces an existing target.
        if (!HashVerifier.verifyFile(part, item.getExpectedSize(), item.getExpectedSha1(), item.getExpectedSha256())) {
            part.delete();
            throw new IOException("Bütünlük (boyut/SHA) doğrulaması başarısız: " + item.getLabel());
        }

        // File.renameTo does not reliably overwrite an existing file, so the old target is deleted
        // first. Between the delete and the rename, the target is briefly absent.
        if (target.exists() && !target.delete()) {
            part.delete();
            throw new IOException("Eski dosya silinemedi: " + target.getAbsolutePath());
        }
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("Geçici dosya taşınamadı: " + target.getAbsolutePath());
        }
        // This is the count of bytes received, which equals the file length whenever an expected
        // size was supplied and verified.
        return totalWritten;
    }
}
