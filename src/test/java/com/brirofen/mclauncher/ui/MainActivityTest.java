/*
 * Drives MainActivity under Robolectric by clicking its buttons and reading status TextViews.
 * Background work ends asynchronously, so waitFor keeps idling the main looper until the progress
 * label or the log shows the expected text. Sign-in follows the login URL the activity opens with
 * OkHttp, stops at its 302, and delivers the Location back to the activity as a VIEW intent. Each
 * test starts with a cleared log and a fresh activity, and any game process from the singleton
 * runner is stopped afterwards.
 */
package com.brirofen.mclauncher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brirofen.mclauncher.R;
import com.brirofen.mclauncher.launch.GameProcessRunner;
import com.brirofen.mclauncher.launch.LogRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The jobs of the start screen, clicked as a user does, against the stand-ins (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // The log singleton outlives each test, so it is cleared before log text is asserted.
        LogRepository.getInstance().clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopGame() {
        // The singleton runner also outlives the test, so a game started by a test is stopped
        // here.
        GameProcessRunner.getInstance().stopProcess();
    }

    @Test
    public void startShowsAccountProfileRuntimeAndLogFile() {
        assertEquals("Giriş yapılmadı.", text(R.id.txtAccountStatus));
        assertTrue(text(R.id.txtProfileSummary).contains("NovaMC 1.21.4 (Resmi)"));
        assertTrue(text(R.id.txtProfileSummary).contains("play-mc.server.example"));
        assertTrue(text(R.id.txtRuntimeStatus).contains("ABI: "));
        // Before any download the runtime line shows the ABI and marks Java 21 as "eksik".
        assertTrue(text(R.id.txtRuntimeStatus).contains("Java 21: eksik"));
        assertFalse(text(R.id.txtLogFilePath).isEmpty());

        // The logs button starts LogConsoleActivity, seen through the next started intent.
        activity.findViewById(R.id.btnOpenLogs).performClick();
        assertEquals(LogConsoleActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInThroughBrowserDeepLinkShowsAccountAndLogOutClearsIt() throws Exception {
        signIn();
        // After sign-in the account line shows the name in parentheses and the UUID line is
        // filled.
        assertTrue(text(R.id.txtAccountStatus).contains("(steve)"));
        assertTrue(text(R.id.txtAccountUuid).startsWith("UUID: "));

        click(R.id.btnLogout);
        assertEquals("Giriş yapılmadı.", text(R.id.txtAccountStatus));
    }

    @Test
    public void callbackWithWrongStateShowsErrorAndStoresNothing() throws Exception {
        click(R.id.btnLogin);
        // The callback's state parameter is replaced with another value; the activity must report
        // a failed sign-in and keep the signed-out text.
        String callback = followLoginRedirect(shadowOf(activity).getNextStartedActivity().getData().toString());
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse(callback.replaceAll("state=[^&]*", "state=baska"))));
        assertTrue(text(R.id.txtProgressLabel).startsWith("Giriş başarısız"));
        assertEquals("Giriş yapılmadı.", text(R.id.txtAccountStatus));
    }

    @Test
    public void testTokenAsksForSignInThenVerifiesIssuedToken() throws Exception {
        // Without a session the token check ends with "no_session" and asks for a new sign-in;
        // after signIn() it verifies the issued token.
        click(R.id.btnTestToken);
        waitForLabel("no_session");
        assertTrue(text(R.id.txtProgressLabel).contains("yeniden giriş"));

        signIn();
        click(R.id.btnTestToken);
        waitForLabel("Token doğrulandı: steve");
    }

    @Test
    public void editedProfileIsSavedAndOutOfRangeRamIsRefused() throws Exception {
        // A 9000 MB max is refused, and the label says the profile was not saved.
        AlertDialog dialog = openProfileEditor();
        ((EditText) dialog.findViewById(R.id.edtMaxRamMb)).setText("9000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(R.id.txtProgressLabel).contains("profil kaydedilmedi"));

        // openProfileEditor asserts the unchanged name again, so the refused save really stored
        // nothing.
        dialog = openProfileEditor();
        ((EditText) dialog.findViewById(R.id.edtServerHost)).setText("mc.ornek.example");
        ((EditText) dialog.findViewById(R.id.edtServerPort)).setText("25570");
        ((EditText) dialog.findViewById(R.id.edtMaxRamMb)).setText("2048");
        ((Spinner) dialog.findViewById(R.id.spnRenderer)).setSelection(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(text(R.id.txtProfileSummary).contains("mc.ornek.example:25570"));
        // The summary shows "512-2048 MB" and zink, which spinner position 2 selects.
        assertTrue(text(R.id.txtProfileSummary).contains("512-2048 MB"));
        assertTrue(text(R.id.txtProfileSummary).contains("zink"));
        String json = new String(Files.readAllBytes(new File(activity.getFilesDir(), "profiles.json").toPath()),
                StandardCharsets.UTF_8);
        // The saved JSON is pretty-printed, with a space after each colon, which is the form the
        // contains checks expect.
        assertTrue(json.contains("\"maxMemoryMb\": 2048") && json.contains("\"renderer\": \"zink\""));
    }

    @Test
    public void downloadJava21InstallsRuntimeAndNatives() {
        // The runtime line reports the installed version, the output of "java -version", and 5
        // native .so files.
        click(R.id.btnDownloadJava21);
        waitForLabel("Java 21 ve native kütüphaneler hazır.");
        String status = text(R.id.txtRuntimeStatus);
        assertTrue(status, status.contains("Java 21: hazır 21-standin"));
        assertTrue(status, status.contains("java -version: openjdk version"));
        assertTrue(status, status.contains("native 5 .so"));
    }

    @Test
    public void prepareFilesDownloadsAndVerifiesEveryFile() {
        // The first run downloads all 5 files; the second finds all 5 already verified and
        // downloads none.
        click(R.id.btnPrepareFiles);
        waitForLabel("Dosyalar hazır: 5 dosya, 0 zaten doğrulanmış, 5 indirildi");
        click(R.id.btnPrepareFiles);
        waitForLabel("Dosyalar hazır: 5 dosya, 5 zaten doğrulanmış, 0 indirildi");
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        click(R.id.btnDownloadJava21);
        click(R.id.btnCancelTask);
        waitForLabel("Java 21 indirme başarısız: İndirme kullanıcı tarafından iptal edildi.");
    }

    @Test
    public void launchSaysWhatIsMissingThenStartsTheGameAndStopEndsIt() throws Exception {
        // Launch checks its preconditions in order: sign-in, then runtime, then game files. Each
        // missing step gets its own message before anything starts.
        click(R.id.btnLaunch);
        assertTrue(text(R.id.txtProgressLabel).contains("önce giriş yapmalısın"));
        signIn();
        click(R.id.btnLaunch);
        assertTrue(text(R.id.txtProgressLabel).contains("çalışma zamanı hazır değil"));
        click(R.id.btnDownloadJava21);
        waitForLabel("Java 21 ve native kütüphaneler hazır.");
        click(R.id.btnLaunch);
        assertTrue(text(R.id.txtProgressLabel).contains("önce oyun dosyalarını hazırla"));
        click(R.id.btnPrepareFiles);
        waitForLabel("Dosyalar hazır");

        click(R.id.btnLaunch);
        waitForLabel("Minecraft 1.21.4 başlatıldı.");
        // The game has started only once its stdout appears in the log.
        waitFor(() -> LogRepository.getInstance().getFullLogText().contains("[STDOUT] [stand-in] game running"));
        String log = LogRepository.getInstance().getFullLogText();
        assertTrue(log.contains("--accessToken ***REDACTED***"));
        // The logged command has one argument per line after ": ", and the access token is masked.
        assertTrue(log.contains(": --quickPlayMultiplayer\n") && log.contains(": play-mc.server.example\n"));
        assertTrue(text(R.id.txtLogFilePath).contains(LogRepository.getInstance().getCurrentLogFile().getAbsolutePath()));

        click(R.id.btnStopProcess);
        // The stop button ends the game with exit code 143, that is 128 + 15, the value reported
        // for a process ended by SIGTERM.
        waitForLabel("Minecraft kapandı (exitCode=143)");
        // isRunning may still be true when the label changes, so it is polled separately.
        waitFor(() -> !GameProcessRunner.getInstance().isRunning());
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private void signIn() throws Exception {
        // The login button must open a browser VIEW intent; its redirect is delivered back, and
        // the success label is checked with the label text as the failure message.
        click(R.id.btnLogin);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(followLoginRedirect(browser.getData().toString()))));
        assertTrue(text(R.id.txtProgressLabel), text(R.id.txtProgressLabel).startsWith("Giriş başarılı"));
    }

    /** Opens the login page as the browser does and returns the deep link it redirects to. */
    private static String followLoginRedirect(String loginUrl) throws Exception {
        // Redirects are disabled so the 302 and its Location header are returned instead of
        // followed.
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response response = browser.newCall(new Request.Builder().url(loginUrl).build()).execute()) {
            assertEquals(302, response.code());
            return response.header("Location");
        }
    }

    private AlertDialog openProfileEditor() {
        click(R.id.btnEditProfile);
        // The editor is the latest dialog shown, and it must be prefilled with the active
        // profile's name.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("NovaMC 1.21.4 (Resmi)", ((EditText) dialog.findViewById(R.id.edtProfileName)).getText().toString());
        return (AlertDialog) dialog;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click runs posted UI work before the caller reads any view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitForLabel(String expected) {
        waitFor(() -> text(R.id.txtProgressLabel).contains(expected));
    }

    private void waitFor(BooleanSupplier condition) {
        // The deadline is 30 seconds; on timeout the error shows the current label and the full
        // log.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; screen says: " + text(R.id.txtProgressLabel)
                        + "\nlog:\n" + LogRepository.getInstance().getFullLogText());
            }
            // Each pass idles the main looper so results posted from background threads reach the
            // views, then sleeps 20 ms instead of spinning.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
