package com.brirofen.mclauncher.launch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide log of the launcher and the game: an in-memory text, the current session file and
 * the listeners that show new lines. Lines come from the process reader threads and the UI at
 * once, so every change of the text and the file happens under this object's lock.
 */
public final class LogRepository {

    public interface LogListener {
        void onLogAppended(String line);

        void onCleared();
    }

    private static final LogRepository INSTANCE = new LogRepository();

    private final StringBuilder fullText = new StringBuilder();
    // Used only under this object's lock, since SimpleDateFormat is not thread-safe.
    private final SimpleDateFormat lineTime = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
    private final List<LogListener> listeners = new CopyOnWriteArrayList<>();
    private File currentLogFile;
    private Writer writer;

    private LogRepository() {
    }

    public static LogRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Closes the previous file and opens a new one named by the current time. If it cannot be
     * opened, the lines stay in memory only, and the file is still returned as the current one.
     */
    public synchronized File startNewLogSession(File logsDir) {
        closeWriterQuietly();
        logsDir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
        currentLogFile = new File(logsDir, "session-" + stamp + ".log");
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(currentLogFile, true), StandardCharsets.UTF_8));
        } catch (IOException e) {
            writer = null;
        }
        return currentLogFile;
    }

    public void append(String tag, String message) {
        String line;
        synchronized (this) {
            line = lineTime.format(new Date()) + " [" + tag + "] " + message;
            fullText.append(line).append('\n');
            if (writer != null) {
                try {
                    writer.write(line);
                    writer.write('\n');
                    writer.flush();
                } catch (IOException e) {
                    closeWriterQuietly();
                }
            }
        }
        for (LogListener listener : listeners) {
            listener.onLogAppended(line);
        }
    }

    public synchronized String getFullLogText() {
        return fullText.toString();
    }

    public synchronized File getCurrentLogFile() {
        return currentLogFile;
    }

    /**
     * Empties the in-memory text only; the session file keeps what was written.
     */
    public void clear() {
        synchronized (this) {
            fullText.setLength(0);
        }
        for (LogListener listener : listeners) {
            listener.onCleared();
        }
    }

    public synchronized void closeWriterQuietly() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }

    public void addListener(LogListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LogListener listener) {
        listeners.remove(listener);
    }
}
