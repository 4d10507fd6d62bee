/*
 * Drives the launcher's main screen. Its buttons start a browser sign-in that a deep-link callback
 * completes, test join tokens, edit the active profile, download the runtime and game files, and
 * start or stop the game process. Blocking work runs on worker through background, which turns any
 * exception into an on-screen report. runCancellableTask adds a one-task-at-a-time guard and the
 * shared cancel flag for the two download tasks. Those tasks leave their results in
 * runtimeManifest and resolvedVersion, and launchGame starts nothing until a session, a ready
 * runtime and a resolved version all exist.
 */
package com.brirofen.mclauncher.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brirofen.mclauncher.R;
import com.brirofen.mclauncher.auth.PhpAuthClient;
import com.brirofen.mclauncher.config.LauncherConfig;
import com.brirofen.mclauncher.download.IntegrityDownloader;
import com.brirofen.mclauncher.download.MinecraftManifestParser;
import com.brirofen.mclauncher.launch.GameProcessRunner;
import com.brirofen.mclauncher.launch.LaunchCommandBuilder;
import com.brirofen.mclauncher.launch.LogRepository;
import com.brirofen.mclauncher.model.AuthSession;
import com.brirofen.mclauncher.model.DownloadTaskItem;
import com.brirofen.mclauncher.model.JoinTokenResponse;
import com.brirofen.mclauncher.model.LaunchProfile;
import com.brirofen.mclauncher.model.RuntimeManifest;
import com.brirofen.mclauncher.runtime.AbiChecker;
import com.brirofen.mclauncher.runtime.RuntimeExtractor;
import com.brirofen.mclauncher.storage.ProfileStore;
import com.brirofen.mclauncher.storage.SecureAuthStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

/**
 * The launcher's start screen. Network, download, extraction and launch work runs on background
 * threads, since those classes block, and the results are posted back to the UI thread.
 */
public final class MainActivity extends AppCompatActivity {

    /**
     * Fixed list of renderer ids that the profile editor offers; its order is the spinner order.
     */
    private static final List<String> RENDERERS = Arrays.asList(
            LaunchProfile.RENDERER_GL4ES, LaunchProfile.RENDERER_ANGLE, LaunchProfile.RENDERER_ZINK);

    /** Background work that may throw; its message is shown when it does. */
    private interface Job {
        void run() throws Exception;
    }

    /**
     * A cached pool, so a slow stop request, a token test and a download can run side by side.
     * onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    // Download and preparation share the cancel flag, so only one of them runs at a time.
    private final AtomicBoolean taskRunning = new AtomicBoolean(false);
    /**
     * Set by the cancel button and passed to the downloader. runCancellableTask clears it before
     * each start, so a cancel pressed while nothing runs does not abort the next task.
     */
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);

    private SecureAuthStore authStore;
    private ProfileStore profileStore;
    private PhpAuthClient authClient;
    private IntegrityDownloader downloader;
    private MinecraftManifestParser manifestParser;
    /**
     * Written and read on worker threads by loadRuntimeManifest. It stays null after a failed
     * fetch, so the next task fetches again.
     */
    private volatile RuntimeManifest runtimeManifest;
    /**
     * Written by prepareFiles on a worker thread and read by launchGame on the UI thread. It stays
     * null until a preparation has returned, and launching is refused until then.
     */
    private volatile MinecraftManifestParser.ResolvedVersion resolvedVersion;

    private TextView txtAccountStatus;
    private TextView txtAccountUuid;
    private TextView txtProfileSummary;
    private TextView txtRuntimeStatus;
    private TextView txtProgressLabel;
    private TextView txtLogFilePath;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        authStore = new SecureAuthStore(this);
        profileStore = new ProfileStore(this);
        // One HTTP client is shared by the auth client, the downloader and the manifest parser.
        OkHttpClient httpClient = PhpAuthClient.createDefaultClient();
        authClient = new PhpAuthClient(LauncherConfig.MOBILE_LOGIN_URL, LauncherConfig.MOBILE_AUTH_API_URL, httpClient);
        downloader = new IntegrityDownloader(httpClient);
        manifestParser = new MinecraftManifestParser(httpClient);

        txtAccountStatus = findViewById(R.id.txtAccountStatus);
        txtAccountUuid = findViewById(R.id.txtAccountUuid);
        txtProfileSummary = findViewById(R.id.txtProfileSummary);
        txtRuntimeStatus = findViewById(R.id.txtRuntimeStatus);
        txtProgressLabel = findViewById(R.id.txtProgressLabel);
        txtLogFilePath = findViewById(R.id.txtLogFilePath);
        progressBar = findViewById(R.id.progressBar);

        findViewById(R.id.btnLogin).setOnClickListener(v -> startLogin());
        findViewById(R.id.btnLogout).setOnClickListener(v -> {
            authStore.clearSession();
            renderAccount();
            report("Oturum kapatıldı.");
        });
        findViewById(R.id.btnTestToken).setOnClickListener(v -> testToken());
        findViewById(R.id.btnEditProfile).setOnClickListener(v -> showProfileEditor());
        // Both download buttons go through runCancellableTask, so pressing either one while a task
        // runs only reports that another task is busy.
        findViewById(R.id.btnDownloadJava21).setOnClickListener(v -> runCancellableTask("Java 21 indirme", this::downloadJava21));
        findViewById(R.id.btnPrepareFiles).setOnClickListener(v -> runCancellableTask("Dosya hazırlığı", this::prepareFiles));
        findViewById(R.id.btnCancelTask).setOnClickListener(v -> {
            cancelFlag.set(true);
            report("İptal istendi.");
        });
        findViewById(R.id.btnLaunch).setOnClickListener(v -> launchGame());
        findViewById(R.id.btnStopProcess).setOnClickListener(v -> {
            // stopProcess waits up to 500 ms, so it stays off the UI thread.
            worker.execute(() -> GameProcessRunner.getInstance().stopProcess());
            report("Durdurma sinyali gönderildi.");
        });
        findViewById(R.id.btnOpenLogs).setOnClickListener(v -> startActivity(new Intent(this, LogConsoleActivity.class)));

        renderAccount();
        renderProfile();
        // The empty probed version leaves out the java -version line until a download has probed
        // the binary.
        renderRuntimeStatus(inspectRuntime(), "");
        renderLogFile();
        // A recreated activity has already handled the link it was started with.
        if (savedInstanceState == null) {
            handleDeepLink(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the link that just arrived rather than the one the activity was
        // started with.
        setIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown rejects new jobs but lets jobs already submitted finish.
        worker.shutdown();
    }

    // ── Sign-in ─────────────────────────────────────────────────────────────

    private void startLogin() {
        // issuePendingState stores a state value and puts it in the login URL; handleDeepLink
        // accepts the callback only if the same value comes back.
        String url = authClient.buildWebLoginUrl(authStore.issuePendingState());
        LogRepository.getInstance().append("AUTH", "Giriş sayfası tarayıcıda açılıyor.");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no browser to handle the intent, the URL is put in the message so it is still
            // visible.
            report("Tarayıcı bulunamadı: " + url);
        }
    }

    private void handleDeepLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        // Only links whose scheme and host match the configured ones, compared case-insensitively,
        // count as login callbacks. Any other intent, including a plain start intent, returns here
        // before the pending state is read.
        if (data == null || !LauncherConfig.DEEP_LINK_SCHEME.equalsIgnoreCase(data.getScheme())
                || !LauncherConfig.DEEP_LINK_HOST.equalsIgnoreCase(data.getHost())) {
            return;
        }
        try {
            // The pending state is taken from the store before parsing. PhpAuthClientTest shows
            // the exceptions that parsing throws: a missing, mismatched or empty state raises
            // SecurityException, a wrong scheme or host raises IllegalArgumentException, and a
            // missing launcher token raises IllegalStateException. All of these are
            // RuntimeExceptions, so they are caught below.
            AuthSession session = authClient.parseDeepLinkCallback(data.toString(), authStore.consumePendingState());
            authStore.saveSession(session);
            report("Giriş başarılı: " + session.getUsername());
        } catch (RuntimeException e) {
            // Wrong scheme, a state that does not match or missing fields: nothing is saved.
            report("Giriş başarısız: " + e.getMessage());
        }
        // Runs on both paths, so the account lines show whether a session was saved.
        renderAccount();
    }

    private void testToken() {
        // The session is read on the UI thread before the job is queued.
        AuthSession session = authStore.loadSession();
        background("Token testi", () -> {
            // Two round trips: issue a join token for the stored session, then verify that token.
            // Verification is skipped when issuing fails.
            JoinTokenResponse issued = authClient.requestJoinToken(session);
            if (!issued.isSuccess()) {
                // Results go through runOnUiThread because report touches views.
                runOnUiThread(() -> reportTokenFailure(issued));
                return;
            }
            JoinTokenResponse verified = authClient.verifyJoinToken(issued.getJoinToken());
            runOnUiThread(() -> {
                if (verified.isSuccess()) {
                    // getExpiresAt is in epoch seconds, so it is scaled by 1000 for Date; for
                    // example, 1,000 seconds becomes 1,000,000 ms.
                    report("Token doğrulandı: " + verified.getUsername() + " (" + verified.getUuid()
                            + "), son geçerlilik " + new Date(issued.getExpiresAt() * 1000L));
                } else {
                    reportTokenFailure(verified);
                }
            });
        });
    }

    private void reportTokenFailure(JoinTokenResponse response) {
        // One line holds the reason, then the message after a dash if it is non-empty, then a
        // re-login hint when reauth is required. Reason expired, message m and reauth set give the
        // prefix, then expired — m, then the hint.
        report("Token alınamadı: " + response.getReason()
                + (response.getMessage().isEmpty() ? "" : " — " + response.getMessage())
                + (response.isReauthRequired() ? " Lütfen yeniden giriş yap." : ""));
    }

    // ── Profile ─────────────────────────────────────────────────────────────

    private void showProfileEditor() {
        LaunchProfile profile = profileStore.getActiveProfile();
        View view = getLayoutInflater().inflate(R.layout.dialog_profile_editor, null);
        EditText edtName = view.findViewById(R.id.edtProfileName);
        EditText edtHost = view.findViewById(R.id.edtServerHost);
        EditText edtPort = view.findViewById(R.id.edtServerPort);
        EditText edtRam = view.findViewById(R.id.edtMaxRamMb);
        Spinner spnRenderer = view.findViewById(R.id.spnRenderer);
        CheckBox chkAutoJoin = view.findViewById(R.id.chkAutoJoin);
        EditText edtExtra = view.findViewById(R.id.edtExtraJvmArgs);

        edtName.setText(profile.getName());
        edtHost.setText(profile.getServerHost());
        edtPort.setText(String.valueOf(profile.getServerPort()));
        edtRam.setText(String.valueOf(profile.getMaxMemoryMb()));
        spnRenderer.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, RENDERERS));
        // An unknown renderer gives indexOf -1, and Math.max turns that into 0, so the first entry
        // is selected.
        spnRenderer.setSelection(Math.max(0, RENDERERS.indexOf(profile.getRenderer())));
        chkAutoJoin.setChecked(profile.isAutoJoinServer());
        edtExtra.setText(profile.getExtraJvmArgs());

        new AlertDialog.Builder(this)
                .setTitle("Profili düzenle")
                .setView(view)
                .setPositiveButton("Kaydet", (dialog, which) -> {
                    // Both numbers are parsed before any field is copied into the profile, so bad
                    // input leaves the stored profile unchanged.
                    int port;
                    int ram;
                    try {
                        port = Integer.parseInt(edtPort.getText().toString().trim());
                        ram = Integer.parseInt(edtRam.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        report("Port ve RAM sayı olmalı; profil kaydedilmedi.");
                        return;
                    }
                    // A RAM value outside the configured bounds cancels the whole save; a value
                    // equal to either bound passes.
                    if (ram < LauncherConfig.MIN_ALLOWED_MEMORY_MB || ram > LauncherConfig.MAX_ALLOWED_MEMORY_MB) {
                        report("RAM " + LauncherConfig.MIN_ALLOWED_MEMORY_MB + "-" + LauncherConfig.MAX_ALLOWED_MEMORY_MB
                                + " MB arasında olmalı; profil kaydedilmedi.");
                        return;
                    }
                    profile.setName(edtName.getText().toString().trim());
                    profile.setServerHost(edtHost.getText().toString().trim());
                    profile.setServerPort(port);
                    profile.setMaxMemoryMb(ram);
                    profile.setRenderer((String) spnRenderer.getSelectedItem());
                    profile.setAutoJoinServer(chkAutoJoin.isChecked());
                    profile.setExtraJvmArgs(edtExtra.getText().toString().trim());
                    // The edited active profile object is saved, then renderProfile reads the
                    // active profile again for the summary.
                    profileStore.upsertProfile(profile);
                    renderProfile();
                    report("Profil kaydedildi: " + profile.getName());
                })
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    // ── Runtime and game files ──────────────────────────────────────────────

    private void downloadJava21() throws IOException {
        RuntimeManifest manifest = loadRuntimeManifest();
        // Each artifact comes from the manifest only when the manifest loaded and that entry has a
        // download URL. Otherwise the built-in version, ABI, URL, SHA-256 and size are used, so
        // the runtime and the natives may come from different sources.
        RuntimeManifest.PackageArtifact jre = manifest != null && manifest.getJava21Runtime().hasDownloadUrl()
                ? manifest.getJava21Runtime()
                : new RuntimeManifest.PackageArtifact(LauncherConfig.DEFAULT_JRE21_VERSION, LauncherConfig.REQUIRED_ABI,
                LauncherConfig.DEFAULT_JRE21_URL, LauncherConfig.DEFAULT_JRE21_SHA256, LauncherConfig.DEFAULT_JRE21_SIZE);
        RuntimeManifest.PackageArtifact natives = manifest != null && manifest.getNativeBundle().hasDownloadUrl()
                ? manifest.getNativeBundle()
                : new RuntimeManifest.PackageArtifact(LauncherConfig.DEFAULT_NATIVES_VERSION, LauncherConfig.REQUIRED_ABI,
                LauncherConfig.DEFAULT_NATIVES_URL, LauncherConfig.DEFAULT_NATIVES_SHA256, LauncherConfig.DEFAULT_NATIVES_SIZE);

        // The runtime is installed before the natives. An IOException from either one ends the
        // task, and background reports it.
        installArtifact("Java 21", jre, DownloadTaskItem.Category.RUNTIME, AbiChecker.getJava21RuntimeDir(this));
        installArtifact("Native kütüphaneler", natives, DownloadTaskItem.Category.NATIVE, AbiChecker.getNativesDir(this));

        // The status is read again after installing, so the screen shows what is on disk now.
        RuntimeExtractor.RuntimeStatus status = inspectRuntime();
        File javaBinary = status.getJavaBinary();
        // The Java home passed to the probe is two levels above the binary; for example,
        // runtime/bin/java gives runtime. A null binary is probed with a null home.
        String probed = RuntimeExtractor.probeJavaVersion(javaBinary, javaBinary != null ? javaBinary.getParentFile().getParentFile() : null);
        runOnUiThread(() -> {
            renderRuntimeStatus(status, probed);
            report(status.isFullyReady() ? "Java 21 ve native kütüphaneler hazır."
                    : "Çalışma zamanı eksik: " + TextUtils.join(", ", status.getMissingComponents()));
        });
    }

    private void installArtifact(String label, RuntimeManifest.PackageArtifact artifact,
                                 DownloadTaskItem.Category category, File targetDir) throws IOException {
        // The archive is cached in the downloads cache dir under the last path segment of its URL,
        // so two artifacts with the same file name share one cache file.
        File archive = new File(AbiChecker.getDownloadsCacheDir(this), Uri.parse(artifact.getUrl()).getLastPathSegment());
        DownloadTaskItem item = new DownloadTaskItem(label, artifact.getUrl(), archive, artifact.getSize(),
                "", artifact.getSha256(), category);
        // Blocks this worker thread until the download returns or the cancel flag stops it.
        // Progress callbacks arrive on that thread and are posted to the UI.
        downloader.downloadFileWithProgress(item, cancelFlag, new IntegrityDownloader.ByteProgressListener() {
            @Override
            public void onBytesProgress(long downloadedBytes, long totalBytes) {
                runOnUiThread(() -> {
                    progressBar.setMax(100);
                    // Whole percent: 52,428,800 of 104,857,600 bytes gives 50, and the label reads
                    // 50.0 / 100.0 MB. A total of zero or less shows 0 percent instead of dividing
                    // by zero.
                    progressBar.setProgress(totalBytes > 0 ? (int) (downloadedBytes * 100 / totalBytes) : 0);
                    txtProgressLabel.setText(String.format(Locale.ROOT, "%s: %.1f / %.1f MB",
                            label, downloadedBytes / 1048576.0, totalBytes / 1048576.0));
                });
            }

            @Override
            public void onLog(String message) {
                LogRepository.getInstance().append("DOWNLOAD", message);
            }
        });
        // Extraction runs only after the download call returns without throwing. Its messages go
        // both to the log and to the progress label.
        RuntimeExtractor.extractArchiveIfNeeded(archive, targetDir, artifact.getSha256(), message -> {
            LogRepository.getInstance().append("EXTRACT", message);
            runOnUiThread(() -> txtProgressLabel.setText(message));
        });
    }

    private void prepareFiles() throws IOException {
        RuntimeManifest manifest = loadRuntimeManifest();
        // Uses the runtime manifest's version-manifest URL when it has a non-empty one, otherwise
        // the built-in default.
        String manifestUrl = manifest != null && !manifest.getMojangManifestUrl().isEmpty()
                ? manifest.getMojangManifestUrl() : LauncherConfig.MOJANG_VERSION_MANIFEST_V2;
        MinecraftManifestParser.ResolvedVersion version =
                manifestParser.resolveMinecraft1214(AbiChecker.getGameDir(this), manifestUrl);
        // Every file the resolved version lists is passed in, and progress is counted in files, so
        // the bar's maximum is the file count rather than a byte total.
        IntegrityDownloader.DownloadSummary summary = downloader.downloadAndVerifyAll(version.getDownloads(), cancelFlag,
                new IntegrityDownloader.ProgressListener() {
                    @Override
                    public void onProgress(int completed, int total, long bytesDownloaded, String currentFileLabel) {
                        runOnUiThread(() -> {
                            progressBar.setMax(total);
                            progressBar.setProgress(completed);
                            txtProgressLabel.setText("Dosyalar " + completed + "/" + total + ": " + currentFileLabel);
                        });
                    }

                    @Override
                    public void onLog(String message) {
                        LogRepository.getInstance().append("DOWNLOAD", message);
                    }
                });
        // Stored only after the download call returns without throwing, so a preparation that
        // fails leaves the earlier value, null or not, in place.
        resolvedVersion = version;
        runOnUiThread(() -> report("Dosyalar hazır: " + summary.getTotalFiles() + " dosya, "
                + summary.getVerifiedCached() + " zaten doğrulanmış, " + summary.getDownloadedFresh() + " indirildi ("
                + summary.getTotalBytesDownloaded() + " bayt)."));
    }

    /** The runtime manifest, fetched once; null where it can't be had, so the defaults apply. */
    private RuntimeManifest loadRuntimeManifest() {
        // A failed fetch leaves the field null, so a later task tries the network again. Any
        // exception, not only an I/O error, counts as a failure here.
        if (runtimeManifest == null) {
            try {
                runtimeManifest = authClient.fetchRuntimeManifest();
            } catch (Exception e) {
                LogRepository.getInstance().append("WARN", "Manifest alınamadı, varsayılanlar kullanılıyor: " + e.getMessage());
            }
        }
        return runtimeManifest;
    }

    // ── Launch ──────────────────────────────────────────────────────────────

    private void launchGame() {
        AuthSession session = authStore.loadSession();
        // Checks run on the UI thread in the order session, runtime, prepared files, and only the
        // first thing missing is reported.
        if (session == null || !session.isValid()) {
            report("Başlatılamadı: önce giriş yapmalısın.");
            return;
        }
        // This status is reused inside the background job for the Java path, so the runtime is not
        // inspected a second time before launch.
        RuntimeExtractor.RuntimeStatus status = inspectRuntime();
        if (!status.isFullyReady()) {
            report("Başlatılamadı: çalışma zamanı hazır değil (" + TextUtils.join(", ", status.getMissingComponents()) + ").");
            return;
        }
        MinecraftManifestParser.ResolvedVersion version = resolvedVersion;
        if (version == null) {
            report("Başlatılamadı: önce oyun dosyalarını hazırla.");
            return;
        }
        background("Başlatma", () -> {
            // A fresh join token is requested for every launch. A refused token ends the launch
            // before any process starts.
            JoinTokenResponse token = authClient.requestJoinToken(session);
            if (!token.isSuccess()) {
                runOnUiThread(() -> reportTokenFailure(token));
                return;
            }
            File javaBinary = status.getJavaBinary();
            // As in downloadJava21, the Java home is two directories above the binary. The
            // device's safe memory limit is passed alongside the profile's own memory settings.
            LaunchCommandBuilder.LaunchSpec spec = LaunchCommandBuilder.build(
                    javaBinary,
                    javaBinary.getParentFile().getParentFile(),
                    AbiChecker.getNativesDir(this),
                    AbiChecker.getAppNativeLibDir(this),
                    AbiChecker.getGameDir(this),
                    version.getMainClass(),
                    version.getAssetIndexId(),
                    version.getClasspathJars(),
                    profileStore.getActiveProfile(),
                    session,
                    token.getJoinToken(),
                    AbiChecker.computeSafeMaxMemoryMb(this));
            // startAsync returns at once. The runner calls the listener later, and each callback
            // posts to the UI thread.
            GameProcessRunner.getInstance().startAsync(spec, AbiChecker.getLogsDir(this),
                    new GameProcessRunner.ProcessStateListener() {
                        @Override
                        public void onProcessStarted(File logFile) {
                            runOnUiThread(() -> {
                                // Reads LogRepository's current file again so the path line shows
                                // the file in use once the game has started.
                                renderLogFile();
                                report("Minecraft 1.21.4 başlatıldı.");
                            });
                        }

                        @Override
                        public void onProcessExited(int exitCode, boolean crashed, File logFile) {
                            // A crash message includes the log file path; a normal exit shows only
                            // the exit code.
                            runOnUiThread(() -> report(crashed
                                    ? "Minecraft çöktü (exitCode=" + exitCode + "). Log: " + logFile.getAbsolutePath()
                                    : "Minecraft kapandı (exitCode=" + exitCode + ")."));
                        }

                        @Override
                        public void onProcessError(String message) {
                            runOnUiThread(() -> report(message));
                        }
                    });
        });
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private void runCancellableTask(String label, Job job) {
        // compareAndSet checks and claims the slot in one step, so two quick taps cannot both
        // start a task.
        if (!taskRunning.compareAndSet(false, true)) {
            report("Başka bir indirme veya hazırlık sürüyor.");
            return;
        }
        cancelFlag.set(false);
        report(label + " başladı.");
        background(label, () -> {
            try {
                job.run();
            } finally {
                // Released in finally, so a failed or cancelled task frees the slot. The exception
                // still reaches background, which reports it.
                taskRunning.set(false);
            }
        });
    }

    private void background(String label, Job job) {
        // Any Exception from the job becomes a report that starts with the label. Throwables that
        // are not Exceptions are not caught here.
        worker.execute(() -> {
            try {
                job.run();
            } catch (Exception e) {
                runOnUiThread(() -> report(label + " başarısız: " + e.getMessage()));
            }
        });
    }

    /** Shows a message on the screen and in the log. */
    private void report(String message) {
        // Touches views and shows a toast, so it must run on the UI thread. Worker code reaches it
        // through runOnUiThread.
        txtProgressLabel.setText(message);
        LogRepository.getInstance().append("LAUNCHER", message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private RuntimeExtractor.RuntimeStatus inspectRuntime() {
        // Looks at the Java runtime dir, the natives dir and the app's own native library dir. It
        // is called both on the UI thread and on workers.
        return RuntimeExtractor.inspectRuntime(AbiChecker.getJava21RuntimeDir(this),
                AbiChecker.getNativesDir(this), AbiChecker.getAppNativeLibDir(this));
    }

    private void renderAccount() {
        AuthSession session = authStore.loadSession();
        // Only a null session shows as signed out here; launchGame also requires isValid.
        if (session == null) {
            txtAccountStatus.setText("Giriş yapılmadı.");
            txtAccountUuid.setText("");
        } else {
            txtAccountStatus.setText("Giriş yapıldı: " + session.getFullName() + " (" + session.getUsername() + ")");
            txtAccountUuid.setText("UUID: " + session.getUuid());
        }
    }

    private void renderProfile() {
        LaunchProfile profile = profileStore.getActiveProfile();
        // An empty server address is shown as a dash.
        String address = profile.getServerAddress();
        txtProfileSummary.setText(profile.getName()
                + "\nSunucu: " + (address.isEmpty() ? "-" : address)
                + "\nRAM: " + profile.getMinMemoryMb() + "-" + profile.getMaxMemoryMb() + " MB"
                + "\nRenderer: " + profile.getRenderer());
    }

    private void renderRuntimeStatus(RuntimeExtractor.RuntimeStatus status, String probedVersion) {
        StringBuilder sb = new StringBuilder("ABI: ").append(AbiChecker.getSupportedAbisDisplay())
                .append(AbiChecker.isArm64Supported() ? " (arm64-v8a var)" : " (arm64-v8a yok)");
        sb.append("\nJava 21: ").append(status.isJavaBinaryReady() ? "hazır " + status.getJavaVersion() : "eksik");
        // The probe line and the missing-components line appear only when they have content; the
        // .so counts are always shown.
        if (!probedVersion.isEmpty()) {
            sb.append("\njava -version: ").append(probedVersion);
        }
        sb.append("\nKütüphaneler: Java ").append(status.getJavaLibraryCount())
                .append(" .so, native ").append(status.getNativeLibraryCount()).append(" .so");
        if (!status.getMissingComponents().isEmpty()) {
            sb.append("\nEksik: ").append(TextUtils.join(", ", status.getMissingComponents()));
        }
        txtRuntimeStatus.setText(sb);
    }

    private void renderLogFile() {
        File logFile = LogRepository.getInstance().getCurrentLogFile();
        // Null until a log session has started; onProcessStarted calls this again so that the path
        // appears.
        txtLogFilePath.setText(logFile != null
                ? "Kayıt: " + logFile.getAbsolutePath()
                : "Henüz oturum log dosyası oluşturulmadı.");
    }
}
