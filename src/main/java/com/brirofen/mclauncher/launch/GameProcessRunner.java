/*
 * Runs at most one game process at a time on a background thread, logging its stdout and stderr
 * and reporting start, exit and failure through a listener. startAsync claims the running flag,
 * and its thread then opens a log session, launches the LaunchSpec command, waits for exit and
 * classifies the result. stopProcess sets the stop flag before killing the process, so that exit
 * is not reported as a crash. The flags and the active process are shared between the caller, the
 * runner thread and stopProcess.
 */
package com.brirofen.mclauncher.launch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GameProcessRunner {

    /**
     * Callbacks fire on the runner thread, except the already-running error, which fires on the
     * caller's thread; an interrupted runner reports nothing.
     */
    public interface ProcessStateListener {
        void onProcessStarted(File logFile);

        void onProcessExited(int exitCode, boolean crashed, File logFile);

        void onProcessError(String message);
    }

    private static final GameProcessRunner INSTANCE = new GameProcessRunner();

    /**
     * Set only once the process has started and cleared in finally, so stopProcess does nothing
     * before launch or after exit.
     */
    private volatile Process activeProcess;
    private volatile boolean stopRequested;
    private final AtomicBoolean running = new AtomicBoolean(false);

    private GameProcessRunner() {
    }

    public static GameProcessRunner getInstance() {
        return INSTANCE;
    }

    public boolean isRunning() {
        return running.get();
    }

    public void startAsync(
            final LaunchCommandBuilder.LaunchSpec spec,
            final File logsDir,
            final ProcessStateListener listener) {
        // compareAndSet lets only one of two racing starts win; the loser gets an error and no
        // state changes.
        if (!running.compareAndSet(false, true)) {
            if (listener != null) {
                listener.onProcessError("Oyun süreci zaten çalışıyor.");
            }
            return;
        }
        // Reset before the thread starts, so a stop from an earlier run can't excuse this run's
        // failure.
        stopRequested = false;
        Thread launcherThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogRepository logs = LogRepository.getInstance();
                File logFile = logs.startNewLogSession(logsDir);
                try {
                    File workDir = spec.getWorkingDirectory();
                    if (!workDir.exists()) {
                        workDir.mkdirs();
                    }
                    File tmpDir = new File(workDir, "tmp");
                    if (!tmpDir.exists()) {
                        tmpDir.mkdirs();
                    }

                    logs.append("LAUNCHER", "Minecraft 1.21.4 başlatma süreci hazırlanıyor...");
                    logs.append("LAUNCHER", "Komut: " + spec.getRedactedCommandSummary());
                    logs.append("LAUNCHER", "Çalışma dizini: " + workDir.getAbsolutePath());

                    // The spec's variables go on top of the inherited environment, and stderr
                    // stays separate so each line is tagged by its stream.
                    ProcessBuilder pb = new ProcessBuilder(spec.getCommand());
                    pb.directory(workDir);
                    pb.environment().putAll(spec.getEnvironment());
                    pb.redirectErrorStream(false);
                    Process process = pb.start();
                    activeProcess = process;

                    if (listener != null) {
                        listener.onProcessStarted(logFile);
                    }

                    Thread stdoutThread = spawnStreamReader(process.getInputStream(), "STDOUT", logs);
                    Thread stderrThread = spawnStreamReader(process.getErrorStream(), "STDERR", logs);

                    int exitCode = process.waitFor();
                    // Waiting up to two seconds per reader lets the last output reach the log
                    // before the exit message and before finally closes the writer.
                    stdoutThread.join(2000);
                    stderrThread.join(2000);

                    // A nonzero exit code counts as a crash unless the user asked for the stop.
                    boolean crashed = exitCode != 0 && !stopRequested;
                    if (crashed) {
                        logs.append("CRASH", "Süreç hata kodu ile sonlandı (exitCode=" + exitCode + "). Log dosyası: " + logFile.getAbsolutePath());
                    } else {
                        logs.append("LAUNCHER", "Minecraft süreci normal şekilde kapandı (exitCode=" + exitCode + ").");
                    }

                    if (listener != null) {
                        listener.onProcessExited(exitCode, crashed, logFile);
                    }
                } catch (IOException e) {
                    logs.append("ERROR", "Süreç başlatılamadı: " + e.getMessage());
                    if (listener != null) {
                        listener.onProcessError("Süreç başlatılamadı: " + e.getMessage());
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logs.append("WARN", "Başlatma izleyicisi kesildi.");
                } finally {
                    // Runs on every path, including unchecked exceptions; a new start is accepted
                    // only after running is cleared here.
                    activeProcess = null;
                    running.set(false);
                    logs.closeWriterQuietly();
                }
            }
        }, "prizmarin-mc-runner");
        launcherThread.setDaemon(true);
        launcherThread.start();
    }

    /**
     * Reads activeProcess once, so a concurrent clear can't null it mid-call. It requests
     * termination, blocks the caller for 500 ms, then forces termination if the process is still
     * alive. stopRequested is set before destroy so the runner sees it when waitFor returns.
     */
    public void stopProcess() {
        Process p = activeProcess;
        if (p != null && p.isAlive()) {
            LogRepository.getInstance().append("WARN", "Oyun süreci kullanıcı tarafından durduruluyor...");
            stopRequested = true;
            p.destroy();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (p.isAlive()) {
                p.destroyForcibly();
            }
        }
    }

    private static Thread spawnStreamReader(
            final InputStream stream,
            final String tag,
            final LogRepository logs) {
        // Logs each UTF-8 line under the tag until end of stream; an IOException just ends the
        // loop.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        logs.append(tag, line);
                    }
                } catch (IOException ignored) {
                    /* süreç kapanınca stream kapanır */
                }
            }
        }, "prizmarin-" + tag.toLowerCase(Locale.ROOT));
        t.setDaemon(true);
        t.start();
        return t;
    }
}
