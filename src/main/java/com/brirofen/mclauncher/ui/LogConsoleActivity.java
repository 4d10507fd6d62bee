/*
 * Shows the shared log buffer on screen and keeps it in step while the activity is visible.
 * onCreate renders the full text once. From onStart to onStop the activity is registered as a log
 * listener, appending each new line or blanking the view on clear. Buttons copy the full log to
 * the clipboard, clear the buffer and ask the game process runner to stop.
 */
package com.brirofen.mclauncher.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brirofen.mclauncher.R;
import com.brirofen.mclauncher.launch.GameProcessRunner;
import com.brirofen.mclauncher.launch.LogRepository;

import java.io.File;

public final class LogConsoleActivity extends AppCompatActivity implements LogRepository.LogListener {

    private TextView txtLogs;
    private TextView txtLogFilePath;
    private ScrollView scrollView;
    private CheckBox chkAutoScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_console);

        txtLogs = findViewById(R.id.txtLogs);
        txtLogFilePath = findViewById(R.id.txtLogFilePath);
        scrollView = findViewById(R.id.scrollLogs);
        chkAutoScroll = findViewById(R.id.chkAutoScroll);
        Button btnCopyLogs = findViewById(R.id.btnCopyLogs);
        Button btnClearLogs = findViewById(R.id.btnClearLogs);
        Button btnStopProcess = findViewById(R.id.btnStopProcess);

        // Copies the repository's full text, not the view's; with no clipboard service nothing is
        // copied and no toast shows.
        btnCopyLogs.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(
                        "PrizmarinLauncherLogs",
                        LogRepository.getInstance().getFullLogText()
                );
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Loglar panoya kopyalandı.", Toast.LENGTH_SHORT).show();
            }
        });

        // Clears the shared buffer only; this handler does not touch the view.
        btnClearLogs.setOnClickListener(v -> LogRepository.getInstance().clear());

        btnStopProcess.setOnClickListener(v -> {
            // The toast appears whether or not a process was running.
            GameProcessRunner.getInstance().stopProcess();
            Toast.makeText(this, "Durdurma sinyali gönderildi.", Toast.LENGTH_SHORT).show();
        });

        renderInitialLogs();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the repository does not call into a
        // stopped activity.
        LogRepository.getInstance().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogRepository.getInstance().removeListener(this);
    }

    private void renderInitialLogs() {
        LogRepository repository = LogRepository.getInstance();
        txtLogs.setText(repository.getFullLogText());
        File logFile = repository.getCurrentLogFile();
        // Without a session log file yet, a status message takes the place of the path.
        if (logFile != null) {
            txtLogFilePath.setText("Kayıt: " + logFile.getAbsolutePath());
        } else {
            txtLogFilePath.setText("Henüz oturum log dosyası oluşturulmadı.");
        }
        scrollToBottomIfEnabled();
    }

    @Override
    public void onLogAppended(String line) {
        // runOnUiThread lets this callback arrive on any thread while the views are changed only
        // on the UI thread.
        runOnUiThread(() -> {
            txtLogs.append(line + "\n");
            scrollToBottomIfEnabled();
        });
    }

    @Override
    public void onCleared() {
        runOnUiThread(() -> txtLogs.setText(""));
    }

    private void scrollToBottomIfEnabled() {
        if (!chkAutoScroll.isChecked()) {
            return;
        }
        // Posting defers the scroll until the new text is laid out, so fullScroll reaches the real
        // bottom.
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }
}
