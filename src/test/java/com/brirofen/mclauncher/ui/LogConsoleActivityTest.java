/*
 * Runs LogConsoleActivity under Robolectric against the LogRepository singleton. It clears the log
 * and opens a new log file first, so lines from other tests don't show. One test covers showing
 * existing lines, following new ones, copying, clearing, and what stays in the log file.
 */
package com.brirofen.mclauncher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.brirofen.mclauncher.R;
import com.brirofen.mclauncher.launch.LogRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogConsoleActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsFollowsCopiesAndClearsTheLog() throws Exception {
        LogRepository logs = LogRepository.getInstance();
        // LogRepository is a process-wide singleton, so it must be cleared before a session file
        // is opened in the temp folder.
        logs.clear();
        File logFile = logs.startNewLogSession(new File(tmp.getRoot(), "logs"));
        logs.append("LAUNCHER", "ilk satır");

        ActivityController<LogConsoleActivity> controller =
                Robolectric.buildActivity(LogConsoleActivity.class).setup();
        LogConsoleActivity activity = controller.get();
        TextView txtLogs = activity.findViewById(R.id.txtLogs);
        TextView txtPath = activity.findViewById(R.id.txtLogFilePath);
        assertTrue(txtLogs.getText().toString().contains("[LAUNCHER] ilk satır"));
        assertTrue(txtPath.getText().toString().contains(logFile.getAbsolutePath()));

        logs.append("STDOUT", "oyundan gelen satır");
        // A line appended after setup shows up only after the main looper runs, so updates reach
        // the view through posted main-thread work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(txtLogs.getText().toString().contains("[STDOUT] oyundan gelen satır"));

        activity.findViewById(R.id.btnCopyLogs).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the repository's full text on the clipboard as the first clip item.
        assertEquals(logs.getFullLogText(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.btnClearLogs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing empties both the view and the in-memory log.
        assertEquals("", txtLogs.getText().toString());
        assertEquals("", logs.getFullLogText());

        // After the writer is closed, the file still holds both lines, so clearing the view and
        // the in-memory log does not truncate the file.
        logs.closeWriterQuietly();
        String written = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("[LAUNCHER] ilk satır") && written.contains("[STDOUT] oyundan gelen satır"));
        controller.pause().stop().destroy();
    }
}
