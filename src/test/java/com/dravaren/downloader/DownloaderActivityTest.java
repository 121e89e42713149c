/*
 * Drives the launcher activity and ExpansionDownloader under Robolectric along the paths from
 * launch to game. These are: an expansion file already present, the storage permission dialogs and
 * the detour to settings, the write request before a download, the unlicensed failure and its
 * retry, files that don't match the manifest, and the screen while downloading. Each test starts
 * with no OBB file and creates one of the size it needs. It reads the outcome from the activities
 * started, the dialog showing, the status text and the states logged under the launcher's tag. One
 * test runs the downloader thread on its own, with a fake download manager and a licence answer
 * sent from another thread.
 */
package com.dravaren.downloader;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest
{
    /**
     * Status text shown once the licence check refuses. Tests wait for it because the downloader
     * reaches that state on its own thread.
     */
    private static final String UNLICENSED = "Download failed because this copy is not licensed";

    private Application app;
    /**
     * Recreated by expansion(int) at whatever size a test needs, and deleted before and after
     * every test.
     */
    private File obb;

    @Before
    public void mountStorage()
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("external");
        // The manifest declares main expansion version 1, 1024 bytes.
        obb = new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb");
        // Robolectric keeps one external storage folder for all tests of the run.
        obb.delete();
    }

    @After
    public void removeExpansion()
    {
        obb.delete();
    }

    @Test
    public void presentExpansionFileStartsTheGame() throws Exception
    {
        // The right size plus read access is all the launcher needs to skip downloading.
        expansion(1024);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        DownloaderActivity activity = launch();
        assertGameStarted(activity);
    }

    @Test
    public void permissionIsAskedExplainedThenSentToSettingsAndRecheckedOnResume() throws Exception
    {
        // The controller is kept so the activity can later be sent to the background and brought
        // back.
        var controller = Robolectric.buildActivity(DownloaderActivity.class, launcherIntent()).setup();
        DownloaderActivity activity = controller.get();

        // With no permission yet, the first dialog explains the request and offers only OK.
        AlertDialog first = dialog(app.getString(R.string.permission_retry_rationale), "OK", null);
        click(first, AlertDialog.BUTTON_POSITIVE);
        // Request code 100 asks for read access. It is denied with the rationale flag set, as
        // after a first refusal.
        answer(activity, 100, READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED, true);

        AlertDialog rationale = dialog(app.getString(R.string.permission_retry_rationale), "Retry", "Cancel");
        click(rationale, AlertDialog.BUTTON_POSITIVE);
        // Denied again with the flag cleared, as when the user chose not to be asked again; this
        // leads to the settings dialog.
        answer(activity, 100, READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED, false);

        AlertDialog settings = dialog(app.getString(R.string.permission_settings_rationale), "Settings", "Cancel");
        click(settings, AlertDialog.BUTTON_POSITIVE);
        // started() drains the queue, so the later assertGameStarted sees only the game's start.
        Intent details = started(activity).get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        assertFalse(activity.isFinishing());

        // The user allows storage in the settings screen and comes back.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        expansion(1024);
        // The return from settings passes through resume. There the launcher checks the permission
        // again and, with the file now present, starts the game.
        controller.pause().stop().restart().start().resume();
        assertGameStarted(activity);
    }

    @Test
    public void backOrCancelOnAPermissionDialogExits() throws Exception
    {
        // Back on the first-time dialog, which only has OK.
        DownloaderActivity activity = launch();
        // Cancelling the dialog acts as the back key: the launcher finishes without starting
        // anything.
        dialog(app.getString(R.string.permission_retry_rationale), "OK", null).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, started(activity).size());

        activity = launch();
        click(dialog(app.getString(R.string.permission_retry_rationale), "OK", null), AlertDialog.BUTTON_POSITIVE);
        answer(activity, 100, READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED, true);
        // Cancel on the retry dialog exits the same way as back.
        click(dialog(app.getString(R.string.permission_retry_rationale), "Retry", "Cancel"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, started(activity).size());
    }

    @Test
    public void writePermissionIsAskedBeforeTheDownload() throws Exception
    {
        // With read access alone and no file, the launcher still shows a dialog, now for write
        // access.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        DownloaderActivity activity = launch();
        click(dialog(app.getString(R.string.permission_retry_rationale), "OK", null), AlertDialog.BUTTON_POSITIVE);
        // Request code 101 is the write request. Granting it lets the download run, which here
        // ends in the unlicensed state.
        answer(activity, 101, WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED, false);
        assertEquals(UNLICENSED, waitForText(status(activity), UNLICENSED));
    }

    @Test
    public void missingFileIsDownloadedBehindTheLicenceCheckAndRetried() throws Exception
    {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        DownloaderActivity activity = launch();
        TextView status = status(activity);
        assertEquals(UNLICENSED, waitForText(status, UNLICENSED));
        // The status texts the launcher logged, in order: it connected, went idle, fetched the
        // address and was refused.
        assertEquals(Arrays.asList("CONNECTING", "IDLE", "FETCHING_URL", "FAILED_UNLICENSED"), states());
        assertTrue(visible(activity, R.id.retry_download_button));
        // After the failure, retry is offered, and the cancel button is disabled.
        assertFalse(activity.findViewById(R.id.cancel_download_button).isEnabled());
        assertTrue(visible(activity, R.id.error_progress_bar));
        assertFalse(visible(activity, R.id.progress_bar));

        // Clearing the log makes states() report only what the retry produces.
        ShadowLog.clear();
        activity.findViewById(R.id.retry_download_button).performClick();
        waitFor(() -> states().contains("FAILED_UNLICENSED"));
        assertEquals(UNLICENSED, status.getText().toString());
        // A new downloader thread ran: it looked for the download address again.
        assertEquals(Arrays.asList("FETCHING_URL", "FAILED_UNLICENSED"), states());
        assertEquals(0, started(activity).size());
    }

    @Test
    public void fileNotMatchingTheManifestCountsAsMissing() throws Exception
    {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // One byte short of the manifest's size, so the file counts as missing and the download
        // path runs instead of the game.
        expansion(1023);
        DownloaderActivity activity = launch();
        assertEquals(UNLICENSED, waitForText(status(activity), UNLICENSED));
        assertEquals(0, started(activity).size());

        // The right size, but a size entry that is not a number lists no expansion file at all.
        expansion(1024);
        ActivityInfo info = app.getPackageManager().getActivityInfo(launcherIntent().getComponent(), PackageManager.GET_META_DATA);
        // The meta-data is read from the launcher activity's info, so changing it there and
        // launching again makes the launcher see the new value.
        info.metaData.putString("MAIN_EXPANSION_FILE_SIZE", "1 KB");
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        activity = launch();
        assertEquals(UNLICENSED, waitForText(status(activity), UNLICENSED));
        assertEquals(0, started(activity).size());
        // A missing listing still leaves the launcher open on its failure screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileCheckDeletesWrongSizeOnlyWhenAskedAndUnknownStatesReadUnknown() throws Exception
    {
        expansion(1000);
        // The last argument decides whether a size mismatch deletes the file; with false, the file
        // is kept.
        assertFalse(ExpansionDownloader.doesFileExist(app, obb.getName(), 1024, false));
        assertTrue(obb.exists());
        // A 1000-byte file checked against 1000 bytes is present, and the true flag leaves it in
        // place.
        assertTrue(ExpansionDownloader.doesFileExist(app, obb.getName(), 1000, true));
        // A mismatch with the flag set reports false and removes the file.
        assertFalse(ExpansionDownloader.doesFileExist(app, obb.getName(), 1024, true));
        assertFalse(obb.exists());

        // Each value here lies outside the documented 1 to 19 range: 0 and 20 sit just past each
        // end, and -1 and 561 farther out.
        for (int state : new int[] {-1, 0, 20, 561})
            assertEquals(R.string.state_unknown, ExpansionDownloader.getDownloaderStringResourceIDFromState(state));
    }

    @Test
    public void downloadingShowsTheCancelButton() throws Exception
    {
        // The states DownloadManager reports while running; here the licence never lets the
        // downloader get that far, so they are delivered as the downloader delivers them.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        DownloaderActivity activity = launch();
        waitForText(status(activity), UNLICENSED);
        // 4 is the state whose text is state_downloading; idling then runs anything the call
        // posted to the main looper.
        activity.onDownloadStateChanged(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.state_downloading), status(activity).getText().toString());
        // While downloading, the normal progress bar and an enabled cancel button replace the
        // error bar and the retry button.
        assertTrue(visible(activity, R.id.progress_bar));
        assertFalse(visible(activity, R.id.error_progress_bar));
        assertFalse(visible(activity, R.id.retry_download_button));
        assertTrue(visible(activity, R.id.cancel_download_button));
        assertTrue(activity.findViewById(R.id.cancel_download_button).isEnabled());
    }

    @Test
    public void aDownloadWithoutLocalFileIsPassedOverAndALicenceAnsweredFromAnotherThreadEndsTheWait() throws Exception
    {
        // DownloadManager lists one pending entry that has no local file yet; asked by id, nothing.
        DownloadManager manager = new DownloadManager(app)
        {
            // Lets only the first query list the entry; every later query, including the one by
            // id, returns no rows.
            private boolean listed;

            @Override
            public Cursor query(DownloadManager.Query query)
            {
                MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_LOCAL_URI});
                if (!listed)
                    cursor.addRow(new Object[] {5L, null});
                listed = true;
                return cursor;
            }
        };
        Context context = new ContextWrapper(app)
        {
            @Override
            public Object getSystemService(String name)
            {
                // Only the download service is swapped; every other service comes from the
                // application.
                return Context.DOWNLOAD_SERVICE.equals(name) ? manager : super.getSystemService(name);
            }
        };
        List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        // Kept in an array so the lambda below can read the thread, which is assigned only after
        // the proxy exists.
        Thread[] downloader = new Thread[1];
        // The licence answer comes from another thread, just after the downloader has found no
        // answer yet and before it waits for one.
        IExpansionPolicy policy = (IExpansionPolicy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IExpansionPolicy.class}, (proxy, method, args) ->
        {
            // checkAccess is the only method of this policy that does anything.
            if (!method.getName().equals("checkAccess"))
                return null;
            LicenseCheckerCallback callback = (LicenseCheckerCallback) args[0];
            // The downloader waits on the answer it shares with the callback; holding that lock
            // stops the downloader between the two.
            Field answer = Arrays.stream(callback.getClass().getDeclaredFields()).filter(field -> field.getType() == Boolean[].class).findFirst().get();
            answer.setAccessible(true);
            Object lock = answer.get(callback);
            CountDownLatch held = new CountDownLatch(1);
            new Thread(() ->
            {
                synchronized (lock)
                {
                    // Signals that the lock is taken, so checkAccess can return knowing the
                    // downloader will block on it.
                    held.countDown();
                    // Polls every millisecond, for about 5 s at most, until the downloader is
                    // blocked trying to enter the lock, that is, between its check for an answer
                    // and its wait.
                    for (int i = 0; i < 5000 && downloader[0].getState() != Thread.State.BLOCKED; i++)
                        LockSupport.parkNanos(1000000);
                    // The refusal is sent while the lock is still held. The downloader can act on
                    // it only after this block exits, so it must notice an answer that came before
                    // its wait.
                    callback.dontAllow(561);
                }
            }).start();
            // checkAccess returns only once the other thread holds the lock.
            held.await();
            return null;
        });
        ExpansionDownloader thread = new ExpansionDownloader(new IDownloaderClient()
        {
            public void onDownloadStateChanged(int state) { states.add(state); }
            public void onDownloadProgress(long total, long progress) {}
            public IExpansionPolicy getExpansionPolicy() { return policy; }
            public Context getContext() { return context; }
        });
        downloader[0] = thread;
        thread.start();
        // Waits up to 5 s; a downloader still alive then is counted as stuck waiting for the
        // answer.
        thread.join(5000);
        boolean waiting = thread.isAlive();
        // The thread is aborted before the assertion, so a failed assertion does not leave it
        // running.
        thread.requestAbortDownload();
        assertFalse("still waiting for the licence answer", waiting);
        // Fetching the address, then not licensed.
        assertEquals(Arrays.asList(2, 15), states);
    }

    private Intent launcherIntent()
    {
        // The intent Android uses to open the app; its component is also the entry whose meta-data
        // the size test edits.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private DownloaderActivity launch()
    {
        // setup() runs create through resume and makes the activity visible; dialogs it posts
        // appear after an idle.
        return Robolectric.buildActivity(DownloaderActivity.class, launcherIntent()).setup().get();
    }

    private void expansion(int size) throws Exception
    {
        // Only the length matters: setLength creates, grows or shrinks the file to exactly that
        // many bytes.
        obb.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(obb, "rw"))
        {
            file.setLength(size);
        }
    }

    private static void assertGameStarted(DownloaderActivity activity)
    {
        List<Intent> started = started(activity);
        assertEquals(1, started.size());
        assertEquals("com.dravaren.spark.GameActivity", started.get(0).getComponent().getClassName());
        // The launcher finishes itself once it has handed over to the game.
        assertTrue(activity.isFinishing());
    }

    /** The dialog now showing, checked for its message and button labels (null: no such button). */
    private static AlertDialog dialog(String message, String ok, String cancel)
    {
        // Idling first lets any dialog the last step posted appear.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(ok, label(dialog, AlertDialog.BUTTON_POSITIVE));
        assertEquals(cancel, label(dialog, AlertDialog.BUTTON_NEGATIVE));
        return dialog;
    }

    private static String label(AlertDialog dialog, int which)
    {
        View button = dialog.getButton(which);
        // A hidden button counts as absent, which is how a dialog built without that button shows
        // it.
        return button.getVisibility() == View.VISIBLE ? ((TextView) button).getText().toString() : null;
    }

    private static void click(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system was asked for the permission (one request, with this code) and answers it as the
     * user decided, with the rationale flag it will report from then on.
     */
    private void answer(DownloaderActivity activity, int requestCode, String permission, int result, boolean rationale)
    {
        // The test takes the next request, then checks that none is left, which proves exactly one
        // request was made.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[] {permission}, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(app).grantPermissions(permission);
        // The rationale flag is set before the result is delivered, since the launcher may read it
        // while handling the result.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        // The answer comes back as the activity result of the request intent, with the permission
        // names and grant results in its extras.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities started so far, except permission requests. */
    private static List<Intent> started(DownloaderActivity activity)
    {
        List<Intent> started = new ArrayList<>();
        // Each call removes the intent it returns, so this drains the queue and later calls see
        // only newer starts.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
                started.add(intent);
        return started;
    }

    private static TextView status(DownloaderActivity activity)
    {
        return activity.findViewById(R.id.status_text);
    }

    private static boolean visible(DownloaderActivity activity, int id)
    {
        return activity.findViewById(id).isShown();
    }

    /** The download states the launcher showed, as it logs each change of its status text. */
    private static List<String> states()
    {
        List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SparkLauncher"))
            if (item.msg.startsWith("Download state "))
                states.add(item.msg.replaceAll(".* -> \"(.*)\"", "$1"));
        return states;
    }

    /** The downloader runs on its own thread and posts to the UI thread: idle until the condition holds (5 s max). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // At most 100 rounds of 50 ms, about 5 s. On timeout it returns quietly, and the caller's
        // assertion reports the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static String waitForText(TextView text, String expected) throws InterruptedException
    {
        waitFor(() -> expected.contentEquals(text.getText()));
        // The current text is returned whether or not it matched, so a failing assertEquals shows
        // what is actually there.
        return text.getText().toString();
    }
}
