/*
 * Runs the database update end to end against DBServer on a free local port. DBCheck asks the
 * version API and shows a confirm dialog, and its OK starts DBUpdateActivity with the zip path and
 * version, which downloads and unzips into the databases folder. AsyncTask work goes to a paused
 * executor, so the test decides when background steps run, and the main looper is idled to deliver
 * their results. Each test starts with a new served folder holding versions 3 and 7, reset
 * DBUpdateActivity flags and no database file.
 */
package com.torlato.dvmmobile;

import static com.torlato.dvmmobile.CordovaAppTest.plugin;
import static com.torlato.dvmmobile.CordovaAppTest.savePreference;
import static com.torlato.dvmmobile.CordovaAppTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.DBServer;

/** DBUpdate's DBCheck prompt and DBUpdateActivity's install, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DBUpdateTest {
    /**
     * Fixed paths under the package's data folder; DATABASE is the file that a successful install
     * is expected to write.
     */
    private static final File APP_DATA = new File("/data/data/com.torlato.dvmmobile");
    private static final File DATABASE = new File(APP_DATA, "databases/Databases.db");

    /**
     * Queues AsyncTask work until runAll, so background steps run only when the test calls for
     * them.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private File served;
    private HttpServer server;
    private ActivityController<CordovaApp> app;
    /**
     * Looper of the thread that built the dialog; it is kept so taps can be posted there and the
     * thread can be quit afterwards.
     */
    private Looper dialogLooper;

    @Before
    public void startServer() throws IOException {
        served = Files.createTempDirectory("served").toFile();
        // Two versions, so the API reports 7 as the latest and a saved 3 counts as behind.
        zip(3);
        zip(7);
        // Port 0 lets the OS choose a free port, read back on the next line.
        server = DBServer.start(0, served);
        // Both base addresses point at one server, because DBServer answers /api/helper and serves
        // the zips from the same root.
        BasicInfo.Api_Server = BasicInfo.Download_Server = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // These static flags outlive an activity instance, so they are cleared to keep a previous
        // test's update state from carrying over.
        ReflectionHelpers.setStaticField(DBUpdateActivity.class, "ISResume", false);
        ReflectionHelpers.setStaticField(DBUpdateActivity.class, "IsFailed", false);
        // The app's own folders, as Android makes them at install.
        new File(APP_DATA, "files").mkdirs();
        new File(APP_DATA, "databases").mkdirs();
        // Removed so each test sees only what its own update writes.
        DATABASE.delete();
    }

    @After
    public void stopAll() {
        // Null when the test never reached a dialog.
        if (dialogLooper != null) {
            dialogLooper.quit();
        }
        app.pause().stop().destroy();
        server.stop(0);
    }

    /** Databases_<version>.zip holding one database whose content is "database <version>". */
    private void zip(int version) throws IOException {
        // The entry is named Databases.db, the same name as the DATABASE file that the install is
        // checked against.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(served, "Databases_" + version + ".zip")))) {
            out.putNextEntry(new ZipEntry("Databases.db"));
            out.write(("database " + version).getBytes());
        }
    }

    /** Starts the app and calls DBCheck as the page does. */
    private void dbCheck() throws Exception {
        app = start();
        // No callback context is passed; runAll then runs the queued version request on the paused
        // executor.
        assertTrue(plugin(app, "DBUpdate").execute("DBCheck", new JSONArray(), null));
        background.runAll();
    }

    /** The dialog, once its own thread shows it after its 30 ms delay. */
    private AlertDialog dialog() throws Exception {
        dbCheck();
        // Each round moves Robolectric's clock 10 ms so a delayed post becomes due, and sleeps 10
        // ms of real time so the dialog's thread can run it; 200 rounds cap the wait at about 2 s.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The dialog's Handler is bound to the looper of the thread that created it.
        dialogLooper = ReflectionHelpers.<Handler>getField(dialog, "mHandler").getLooper();
        return dialog;
    }

    /** Taps a button on the dialog's own thread; returns the activity that it started, if any. */
    private Intent tap(AlertDialog dialog, int button) throws InterruptedException {
        // The click is posted to the dialog's own thread rather than made here, because its views
        // belong to that thread.
        new Handler(dialogLooper).post(() -> dialog.getButton(button).performClick());
        // Waits up to about 2 s for the click to dismiss the dialog.
        for (int i = 0; i < 200 && dialog.isShowing(); i++) {
            Thread.sleep(10);
        }
        assertFalse(dialog.isShowing());
        // Null when the button started nothing, as the Cancel test expects.
        return shadowOf(app.get()).getNextStartedActivity();
    }

    /** The intent that DBCheck's OK starts when version 3 is installed. */
    private Intent updateIntent() throws Exception {
        savePreference("Local_DB", "3");
        return tap(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void newerServerVersionAsksToUpdateAndOkStartsTheUpdate() throws Exception {
        // 3 is older than the 7 the server reports, so this is the update case.
        savePreference("Local_DB", "3");
        AlertDialog dialog = dialog();
        assertEquals("Would you like to update the database with the latest version?", shadowOf(dialog).getMessage().toString());
        assertEquals("Confirm", shadowOf(dialog).getTitle().toString());
        Intent update = tap(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(DBUpdateActivity.class.getName(), update.getComponent().getClassName());
        // The path and version are the ones DBServer's /api/helper answer gives for
        // Databases_7.zip.
        assertArrayEquals(new String[] {"/Databases_7.zip", "7"}, update.getStringArrayExtra("Param_DBInfo"));
    }

    @Test
    public void koreanPromptOffersToOverwriteAndCancelStartsNothing() throws Exception {
        // Language "5" selects the Korean text; Local_DB 7 equals the server's latest, so the
        // prompt is the already-current one.
        savePreference("Language", "5");
        savePreference("Local_DB", "7");
        AlertDialog dialog = dialog();
        assertEquals("Database가 이미 최신입니다. 갱신하시겠습니까?", shadowOf(dialog).getMessage().toString());
        assertNull(tap(dialog, AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void unreachableServerShowsTheErrorAsAToast() throws Exception {
        // With the server down, the request fails; the same request is made here to capture the
        // platform's own error message rather than hard-coding it.
        server.stop(0);
        String error = null;
        try {
            new URL(BasicInfo.Api_Server).openStream();
        } catch (IOException e) {
            error = e.getMessage();
        }
        dbCheck();
        // The toast is shown through the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(error);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    /** Starts DBUpdateActivity and runs its two tasks, the download then the unzip, short of its 2.5 s exit. */
    private ActivityController<DBUpdateActivity> update(Intent intent) {
        ActivityController<DBUpdateActivity> update = Robolectric.buildActivity(DBUpdateActivity.class, intent).setup();
        // 500 ms of clock runs the activity's delayed start-up posts and stays under its exit
        // delay, so the activity is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        runTasks(update);
        return update;
    }

    private void runTasks(ActivityController<DBUpdateActivity> update) {
        // Up to two rounds, one for each task: runAll runs the queued background work and idle
        // delivers its result, which may queue the next task. The loop stops early once a failure
        // finishes the activity.
        for (int task = 0; task < 2 && !update.get().isFinishing(); task++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void updateInstallsTheDownloadedDatabase() throws Exception {
        ActivityController<DBUpdateActivity> update = update(updateIntent());
        // The content written by zip(7), so the version 7 zip was downloaded and unpacked.
        assertEquals("database 7", Files.readString(DATABASE.toPath()));
        // The new version is stored under the same key that CordovaApp reads at the next start.
        assertEquals("7", RuntimeEnvironment.getApplication().getSharedPreferences("CordovaApp", 0).getString("Local_DB", null));
        assertEquals("Complete to update the database. Terminating the application.",
                ((TextView) update.get().findViewById(R.id.textView3)).getText().toString());
        update.pause().stop().destroy();
    }

    @Test
    public void screenRecreatedMidUpdateLetsTheRunningUpdateFinish() throws Exception {
        // Setup and 500 ms of clock come first so the update's first steps are queued before
        // recreate replaces the activity.
        ActivityController<DBUpdateActivity> update = Robolectric.buildActivity(DBUpdateActivity.class, updateIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        update.recreate();
        // The tasks queued before the recreate run now; the install below shows that they still
        // finish.
        runTasks(update);
        assertEquals("database 7", Files.readString(DATABASE.toPath()));
        update.pause().stop().destroy();
    }

    /** A failed download, then a download whose zip is cut short: each shows the error and installs nothing. */
    @Test
    public void failedDownloadShowsTheErrorAndALaterUpdateRuns() throws Exception {
        Intent intent = updateIntent();
        // A present database 3, so the test can check that the failed runs leave it alone.
        Files.writeString(DATABASE.toPath(), "database 3");
        File zip = new File(served, "Databases_7.zip");
        // The whole zip is kept for the truncated round, then deleted so the download gets a 404.
        byte[] whole = Files.readAllBytes(zip.toPath());
        zip.delete();
        ActivityController<DBUpdateActivity> failed = update(intent);
        assertEquals("An network error occurred during communication.", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.get().isFinishing());
        failed.pause().stop().destroy();

        // A zip local header is 30 bytes plus the 12-byte name "Databases.db", so 44 bytes keep
        // the header and 2 bytes of entry data, with no end of stream.
        Files.write(zip.toPath(), Arrays.copyOf(whole, 44));
        // Cleared because both failures show the same text, so the next check must see this
        // round's toast.
        ShadowToast.reset();
        // The same intent is reused; only the served file differs.
        failed = update(intent);
        assertEquals("An network error occurred during communication.", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.get().isFinishing());
        // The file and Local_DB are still version 3 after the cut-short zip.
        assertEquals("database 3", Files.readString(DATABASE.toPath()));
        assertEquals("3", RuntimeEnvironment.getApplication().getSharedPreferences("CordovaApp", 0).getString("Local_DB", null));
        failed.pause().stop().destroy();

        // The full zip is written again, so the retry can succeed.
        zip(7);
        ActivityController<DBUpdateActivity> retry = update(intent);
        assertEquals("database 7", Files.readString(DATABASE.toPath()));
        // Back is pressed while the finished update waits for its exit delay; the activity shows a
        // wait toast and stays open.
        retry.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        retry.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Updating. Please wait for a while.", ShadowToast.getTextOfLatestToast());
        assertFalse(retry.get().isFinishing());
        retry.pause().stop().destroy();
    }
}
