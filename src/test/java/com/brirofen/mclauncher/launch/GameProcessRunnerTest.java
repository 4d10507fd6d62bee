/*
 * Runs real shell processes through the singleton GameProcessRunner. The listener pushes each
 * callback as a string into a blocking queue, so the test can wait for the events in the order
 * they arrive. The test covers refusing a second start while a process runs, treating a nonzero
 * exit as a crash, and copying stdout into LogRepository.
 */
package com.brirofen.mclauncher.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class GameProcessRunnerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The capacity is 10, and add() throws if the queue is full, far above the three events this
     * test expects.
     */
    private final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
    private final GameProcessRunner.ProcessStateListener listener = new GameProcessRunner.ProcessStateListener() {
        @Override
        public void onProcessStarted(File logFile) {
            events.add("started");
        }

        @Override
        public void onProcessExited(int exitCode, boolean crashed, File logFile) {
            events.add("exit " + exitCode + " crashed=" + crashed);
        }

        @Override
        public void onProcessError(String message) {
            events.add("error " + message);
        }
    };

    @Test
    public void secondStartIsRefusedAndNonzeroExitIsACrash() throws Exception {
        GameProcessRunner runner = GameProcessRunner.getInstance();
        // The script sleeps 2 seconds, so the process is still running when the second start is
        // attempted.
        runner.startAsync(spec("sleep 2; echo bitti; exit 3"), tmp.getRoot(), listener);
        assertEquals("started", events.poll(10, TimeUnit.SECONDS));
        runner.startAsync(spec("exit 0"), tmp.getRoot(), listener);
        // The refused start is reported through onProcessError and gives no second "started"
        // event.
        assertEquals("error Oyun süreci zaten çalışıyor.", events.poll(10, TimeUnit.SECONDS));
        // Exit code 3 is reported with crashed=true, so any nonzero exit counts as a crash.
        assertEquals("exit 3 crashed=true", events.poll(10, TimeUnit.SECONDS));
        // Stdout lines reach the shared LogRepository with a "[STDOUT] " prefix.
        assertTrue(LogRepository.getInstance().getFullLogText().contains("[STDOUT] bitti"));
    }

    /**
     * The command is "sh -c <script>" with an empty environment map and a "game" directory under
     * the temp root.
     */
    private LaunchCommandBuilder.LaunchSpec spec(String script) {
        return new LaunchCommandBuilder.LaunchSpec(Arrays.asList("sh", "-c", script), Collections.emptyMap(),
                new File(tmp.getRoot(), "game"));
    }
}
