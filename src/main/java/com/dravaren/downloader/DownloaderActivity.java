/*
 * Decides whether the game activity can start right away or its expansion files must first be
 * fetched. onCreate checks read access and the expected files, and on success hands off to the
 * game without showing any UI. Otherwise it builds a full-screen download screen and runs a
 * LaunchState machine through setLaunchState, whose handlers check files, ask for storage
 * permissions through explanatory dialogs, start an ExpansionDownloader, or finish. Permission
 * results and returns from the settings screen feed back into the machine only while it waits in
 * the matching state. The downloader reports back through the IDownloaderClient callbacks, which
 * drive the status text, buttons and progress bars and launch the game on completion.
 */
package com.dravaren.downloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravaren.downloader.google.GoogleExpansionPolicy;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements IDownloaderClient so an ExpansionDownloader created with this activity can report
 * state and byte progress, and can obtain a Context and an IExpansionPolicy from it.
 */
public class DownloaderActivity extends Activity implements IDownloaderClient {

    /**
     * Appends 4096-byte chunks until read returns -1, decoding each chunk with the platform
     * default charset; an empty stream yields an empty string.
     */
    private String readInputStream(InputStream stream) throws java.io.IOException
    {
        StringBuffer data = new StringBuffer();
        byte[] buffer = new byte[4096];

        while (true)
        {
            int length = stream.read(buffer);

            if (length == -1)
            {
                break;
            }

            data.append(new String(buffer, 0, length));
        }

        return data.toString();
    }

    /**
     * Pairs an expected expansion file name with the byte size it must have, for the existence
     * check in expansionFilesDelivered.
     */
    private static class ExpansionFile
    {
        public final String File;
        public final long   FileSize;

        ExpansionFile(String file, long size)
        {
            File = file;
            FileSize = size;
        }
    }

    /**
     * Builds the file name from kind, version and package name; for example mainFile true, version
     * 12 and package com.example.game give "main.12.com.example.game.obb".
     */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int version)
    {
        return (mainFile ? "main." : "patch.") + version + "." + c.getPackageName() + ".obb";
    }

    /**
     * Reads four integer meta-data entries of this activity; missing or non-numeric entries come
     * back as -1.
     */
    private ExpansionFile[] getExpansionFiles() throws Exception
    {
        int mainVersionCode = getMetaDataInt("MAIN_EXPANSION_VERSION_CODE", -1);
        int mainFileSize = getMetaDataInt("MAIN_EXPANSION_FILE_SIZE", -1);
        int patchVersionCode = getMetaDataInt("PATCH_EXPANSION_VERSION_CODE", -1);
        int patchFileSize = getMetaDataInt("PATCH_EXPANSION_FILE_SIZE", -1);

        List<ExpansionFile> files = new ArrayList<>();

        // A file is expected only when both its version code and its size are non-negative, so the
        // result holds zero, one or two entries, with the main file first.
        if (mainVersionCode >= 0 && mainFileSize >= 0)
        {
            files.add(new ExpansionFile(getExpansionAPKFileName(this, true, mainVersionCode), mainFileSize));
        }

        if (patchVersionCode >= 0 && patchFileSize >= 0)
        {
            files.add(new ExpansionFile(getExpansionAPKFileName(this, false, patchVersionCode), patchFileSize));
        }

        return files.toArray(new ExpansionFile[0]);
    }

    /**
     * Returns true only when at least one file is expected and every expected file passes
     * ExpansionDownloader.doesFileExist with its expected size.
     */
    private boolean expansionFilesDelivered()
    {
        ExpansionFile[] xFiles = null;

        try
        {
            xFiles = getExpansionFiles();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // An empty list counts as not delivered, so the caller falls through to the download path
        // instead of launching.
        if (xFiles.length <= 0)
        {
            Log.e(TAG, "Internal: List of expansion files is empty. Check your project configuration.");
            return false;
        }

        Log.v(TAG, "Checking expansion files at \"" + ExpansionDownloader.getSaveFilePath(this) + "\":");

        boolean result = true;

        // The loop does not stop at the first missing file, so the presence of every file is
        // logged.
        for (ExpansionFile xf : xFiles) {
            boolean exists = ExpansionDownloader.doesFileExist(this, xf.File, xf.FileSize, false);

            Log.v(TAG, "    \"" + xf.File + "\": " + (exists ? "Found" : "Not found"));

            if (!exists)
                result = false;
        }

        return result;
    }

    /**
     * Inflates the download layout and caches its views; it must run before any
     * onDownloadStateChanged or onDownloadProgress call, because those dereference these fields.
     */
    private void initializeDownloadUI()
    {
        setContentView(R.layout.main);
        m_ProgressBar = findViewById(R.id.progress_bar);
        m_ErrorProgressBar = findViewById(R.id.error_progress_bar);
        m_StatusText = findViewById(R.id.status_text);
        m_Dashboard = findViewById(R.id.pause_cancel_buttons);
        m_RetryDashboard = findViewById(R.id.retry_buttons);
        m_CancelButton = findViewById(R.id.cancel_download_button);
        m_RetryButton = findViewById(R.id.retry_download_button);

        // Hide the pause, retry and cancel buttons until they are needed.
        findViewById(R.id.pause_download_button).setVisibility(View.GONE);
        m_RetryButton.setVisibility(View.GONE);
        m_CancelButton.setVisibility(View.GONE);

        m_StatusText.setText("");
        m_CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only reachable once startDownload has made the button visible, by which point
                // m_Downloader has been assigned.
                m_Downloader.requestAbortDownload();
            }
        });

        m_RetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Retry only acts in the Download state; it stops the current downloader and
                // starts a fresh instance instead of restarting the old one.
                if (m_LaunchState == LaunchState.Download)
                {
                    m_Downloader.interrupt();

                    m_Downloader = new ExpansionDownloader(DownloaderActivity.this);
                    m_Downloader.start();
                }
            }
        });
    }

    /**
     * Parses the meta-data value as text; for example "42" gives 42, while "abc" or an absent key
     * gives defaultValue.
     */
    private int getMetaDataInt(String key, int defaultValue)
    {
        try
        {
            String value = getMetaDataString(key);

            if (value != null)
                return Integer.parseInt(value);
        }
        catch (NumberFormatException ex)
        {
        }

        return defaultValue;
    }

    /**
     * Looks up the meta-data of the component this activity was started as. Values of any stored
     * type are returned through toString, which is why getMetaDataInt parses the text instead of
     * reading an int.
     */
    private String getMetaDataString(String key)
    {
        try
        {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);

            if (activityInfo.metaData != null)
            {
                Object value = activityInfo.metaData.get(key);
                return value != null ? value.toString() : null;
            }
        }
        catch (PackageManager.NameNotFoundException ex)
        {
        }

        return null;
    }

    /**
     * Starts the activity class named by the SPARK_GAME_ACTIVITY meta-data entry and forwards the
     * launching intent's data and extras to it.
     */
    private void launchGameActivity()
    {
        Intent gameIntent = new Intent();
        gameIntent.setClassName(this, getMetaDataString("SPARK_GAME_ACTIVITY"));
        // The game sees what the app was opened with, such as an accepted invitation.
        gameIntent.setData(getIntent().getData());
        gameIntent.putExtras(getIntent());

        startActivity(gameIntent);
        // finish removes this activity from the back stack, so Back from the game does not return
        // here; overridePendingTransition(0, 0) then suppresses the transition animation.
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Returns true when a dialog was shown, leaving the next step to its buttons; returns false
     * below API 23, and callers treat false as failure.
     */
    @TargetApi(Build.VERSION_CODES.M)
    boolean requestPermissionWithPrettyPlease(final String permission, final int requestId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // shouldAsk comes from the preferences and stays true until markAsAsked runs;
            // shouldExplain is the platform's rationale flag for this permission.
            final boolean shouldAsk = shouldWeAsk(permission);
            final boolean shouldExplain = shouldShowRequestPermissionRationale(permission);
            // Never asked and no rationale means a first request; a rationale means a retry
            // dialog; already asked with no rationale means the system will not show its prompt
            // again, so the user is sent to the settings screen.
            final boolean firstTime = shouldAsk && !shouldExplain;
            final boolean shouldExplainSettings = !shouldAsk;

            Log.v(TAG, "Should we ask:        " + (shouldWeAsk(permission) ? "Yes" : "No"));
            Log.v(TAG, "Should explain:       " + (shouldExplain ? "Yes" : "No"));
            Log.v(TAG, "Should we always explain: Yes");
            Log.v(TAG, "Should show settings: " + (shouldExplainSettings ? "Yes" : "No"));

            final Activity activity = this;
            final LaunchState nextLaunchState;
            int rationaleId = 0;
            int okId = 0;
            int cancelId = 0;

            if (firstTime)
            {
                // The first-time dialog has only an OK button; dismissing it without answering is
                // handled by the dismiss listener.
                nextLaunchState = LaunchState.WaitForResponse;
                rationaleId = R.string.permission_retry_rationale;
                okId = android.R.string.ok;
            }
            else
            if (shouldExplain)
            {
                nextLaunchState = LaunchState.WaitForResponse;
                rationaleId = R.string.permission_retry_rationale;
                okId = R.string.text_button_retry;
                cancelId = R.string.text_button_cancel;
            }
            else
            if (shouldExplainSettings)
            {
                // WaitForResume parks the machine until onResume sees the user return from the
                // settings screen.
                nextLaunchState = LaunchState.WaitForResume;
                rationaleId = R.string.permission_settings_rationale;
                okId = R.string.text_button_settings;
                cancelId = R.string.text_button_cancel;
            }
            else
            {
                return false;
            }

            // The state is set before the request is made, so onRequestPermissionsResult finds
            // WaitForResponse and the dismiss that follows the click does not turn into an exit.
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setLaunchState(nextLaunchState);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (firstTime || shouldExplain) {

                                // Marking the permission as asked before requesting means that a
                                // later denial without a rationale leads to the settings dialog.
                                markAsAsked(permission);
                                requestPermissions(new String[] {permission}, requestId);
                            }
                            else
                            {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Opens this app's details page in the system settings, where the
                                // user can grant the permission by hand.
                                intent.setData(Uri.fromParts("package", getPackageName(), null));

                                startActivity(intent);
                            }
                        }
                    });
                }
            };

            // Cancel moves to Exit, which finishes the activity.
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setLaunchState(LaunchState.Exit);
                    dialog.dismiss();
                }
            };

            // The dialog is cancelable, so Back or a touch outside closes it without a button; any
            // close that left the machine outside the wait and exit states is turned into an exit.
            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    if (m_LaunchState != LaunchState.WaitForResponse &&
                        m_LaunchState != LaunchState.WaitForResume &&
                        m_LaunchState != LaunchState.Exit)
                    {
                        setLaunchState(LaunchState.Exit);
                        dialog.dismiss();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // A zero id means that button is not wanted for this case, so it is not added.
            if (okId != 0)
                builder.setPositiveButton(okId, okListener);

            if (cancelId != 0)
                builder.setNegativeButton(cancelId, cancelListener);

            builder.setMessage(rationaleId)
                   .setOnDismissListener(dismissListener)
                   .setCancelable(true)
                   .create()
                   .show();

            return true;
        }

        return false;
    }

    /**
     * Below API 23 storage permissions are granted at install time, so the check reports access.
     */
    @TargetApi(Build.VERSION_CODES.M)
    boolean hasReadPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    boolean hasWritePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    boolean requestReadPermission()
    {
        return requestPermissionWithPrettyPlease(Manifest.permission.READ_EXTERNAL_STORAGE, FILE_READ_REQUEST);
    }

    @TargetApi(Build.VERSION_CODES.M)
    boolean requestWritePermission()
    {
        return requestPermissionWithPrettyPlease(Manifest.permission.WRITE_EXTERNAL_STORAGE, FILE_WRITE_REQUEST);
    }

    /**
     * Preferences are keyed by the permission string and default to true, meaning the permission
     * has not been asked for yet.
     */
    private boolean shouldWeAsk(String permission)
    {
        return m_SharedPreferences.getBoolean(permission, true);
    }

    private void markAsAsked(String permission)
    {
        m_SharedPreferences.edit().putBoolean(permission, false).apply();
    }

    /**
     * The field is assigned before the handler runs, so handlers that call setLaunchState again
     * see the correct previous state. For example, CheckExpansionFiles can chain through Download
     * to RequestWrite within a single call.
     */
    private void setLaunchState(LaunchState state)
    {
        Log.v(TAG, "State \"" + m_LaunchState.toString() + "\" -> \"" + state.toString() + "\"");

        LaunchState prevState = m_LaunchState;

        m_LaunchState = state;

        // WaitForResponse and WaitForResume have no handler; entering them just parks the machine
        // until a permission result or onResume moves it on.
        switch (m_LaunchState)
        {
            case CheckExpansionFiles:
                onEnterCheckExpansionFiles(prevState);
                break;

            case Launch:
                onEnterLaunch(prevState);
                break;

            case Download:
                onEnterDownload(prevState);
                break;

            case RequestRead:
                onEnterRequestRead(prevState);
                break;

            case RequestWrite:
                onEnterRequestWrite(prevState);
                break;

            case Failed:
                onEnterFailed(prevState);
                break;

            case Exit:
                onEnterExit(prevState);
                break;
        }
    }

    private void onEnterCheckExpansionFiles(LaunchState prevState)
    {
        // Only read access is needed to look for existing files; write access is requested before downloading.
        boolean hasReadAccess = hasReadPermission();
        Log.v(TAG, "Has READ access to SDCARD:  " + (hasReadAccess ? "Yes" : "No"));

        // Without read access the files cannot be checked, so read permission is requested first.
        if (hasReadAccess)
        {
            if (expansionFilesDelivered())
            {
                setLaunchState(LaunchState.Launch);
            }
            else
            {
                setLaunchState(LaunchState.Download);
            }
        }
        else
        {
            setLaunchState(LaunchState.RequestRead);
        }
    }

    private void onEnterLaunch(LaunchState prevState)
    {
        launchGameActivity();
    }

    private void onEnterDownload(LaunchState prevState)
    {
        // Shows the connecting status before the write check, so the screen has a status even
        // while a permission dialog is open.
        onDownloadStateChanged(3); // CONNECTING

        boolean hasWriteAccess = hasWritePermission();
        Log.v(TAG, "Has WRITE access to SDCARD: " + (hasWriteAccess ? "Yes" : "No"));

        if (hasWriteAccess)
        {
            startDownload();
        }
        else
        {
            setLaunchState(LaunchState.RequestWrite);
        }
    }

    private void onEnterRequestRead(LaunchState prevState)
    {
        // Permission may have been granted since the last check, for example after a denial loop,
        // so it is checked again before asking.
        if (hasReadPermission())
        {
            setLaunchState(LaunchState.CheckExpansionFiles);
        }
        else
        if (!requestReadPermission())
        {
            // Failed to request permission, so we have to assume that there is no such thing on this device.
            setLaunchState(LaunchState.Failed);
        }
    }

    private void onEnterRequestWrite(LaunchState prevState)
    {
        // On success the machine returns to CheckExpansionFiles rather than Download, so the files
        // are checked again before downloading.
        if (hasWritePermission())
        {
            setLaunchState(LaunchState.CheckExpansionFiles);
        }
        else
        if (!requestWritePermission())
        {
            // Failed to request permission, so we have to assume that there is no such thing on this device.
            setLaunchState(LaunchState.Failed);
        }
    }

    private void onEnterFailed(LaunchState prevState)
    {
        // Shows the failed status before the activity finishes.
        onDownloadStateChanged(19); // FAILED
        finish();
    }

    private void onEnterExit(LaunchState prevState)
    {
        // The state is reset directly, without dispatching, so no handler runs before the activity
        // finishes.
        m_LaunchState = LaunchState.CheckExpansionFiles;
        finish();
    }

    /**
     * Runs the same checks as the state machine first, so a device that already has the files goes
     * straight to the game without building any UI.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be loaded before any state transition, because the permission
        // dialogs read and write them.
        m_SharedPreferences = getSharedPreferences("Launcher", MODE_PRIVATE);

        Log.i(TAG, "Checking for expansion files...");

        boolean hasReadAccess = hasReadPermission();
        boolean hasWriteAccess = hasWritePermission();
        Log.v(TAG, "Has READ access to SDCARD:  " + (hasReadAccess ? "Yes" : "No"));
        Log.v(TAG, "Has WRITE access to SDCARD: " + (hasWriteAccess ? "Yes" : "No"));

        if (hasReadAccess && expansionFilesDelivered()) {
            Log.i(TAG, "Launching game...");
            // On this path no content view is set, and launchGameActivity finishes this activity
            // right away.
            launchGameActivity();
            return;
        }

        Log.i(TAG, "Expansion files not found.");

        // Build the full UI here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        initializeDownloadUI();

        // Starts the state machine; m_LaunchState already holds CheckExpansionFiles, so the
        // transition log shows it moving to itself.
        setLaunchState(LaunchState.CheckExpansionFiles);
    }

    @Override
    protected void onDestroy()
    {
        // m_Downloader stays null unless a download was started.
        if (m_Downloader != null)
        {
            m_Downloader.interrupt();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // onResume also runs on every normal start and resume, so the machine restarts only after
        // the settings dialog left it in WaitForResume.
        if (m_LaunchState == LaunchState.WaitForResume)
        {
            setLaunchState(LaunchState.CheckExpansionFiles);
        }
    }

    /**
     * An empty array, which the platform delivers when a request is interrupted, counts as denied,
     * as does any single denied entry.
     */
    public static boolean verifyPermissions(int[] grantResults)
    {
        // At least one result must be checked.
        if (grantResults.length < 1)
        {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results that arrive while the machine is not waiting for one are ignored.
        if (m_LaunchState == LaunchState.WaitForResponse)
        {
            if (requestCode == FILE_READ_REQUEST)
            {
                if (verifyPermissions(grantResults))
                {
                    setLaunchState(LaunchState.CheckExpansionFiles);
                }
                else
                {
                    // A denial returns to RequestRead, which checks the flags again; for example,
                    // if the platform now offers a rationale, the retry dialog appears.
                    setLaunchState(LaunchState.RequestRead);
                }
            }
            else
            if (requestCode == FILE_WRITE_REQUEST)
            {
                if (verifyPermissions(grantResults))
                {
                    // A write grant goes straight to Download, because read access and the missing
                    // files were already established before write access was requested.
                    setLaunchState(LaunchState.Download);
                }
                else
                {
                    setLaunchState(LaunchState.RequestWrite);
                }
            }
        }
    }

    /**
     * IDLE is shown before the downloader starts, so its first real state always differs from
     * m_State and updates the UI.
     */
    void startDownload()
    {
        // Set the state to idle before the download starts.
        onDownloadStateChanged(1); // IDLE

        // Retry and Cancel become available once a download has been started.
        m_RetryButton.setVisibility(View.VISIBLE);
        m_CancelButton.setVisibility(View.VISIBLE);

        Log.i(TAG, "Starting download of expansion files.");

        m_Downloader = new ExpansionDownloader(this);
        m_Downloader.start();
    }

    /**
     * May be called from the downloader's side as well as from this class, so all view work is
     * posted to the UI thread. m_State drops repeated reports of the same state.
     */
    @Override
    public void onDownloadStateChanged(final int state)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_State == state)
                {
                    return; // No change.
                }

                Log.v(TAG, "Download state \"" + getDownloadStateName(m_State) + "\" -> \"" + getDownloadStateName(state) + "\"");

                m_State = state;

                // ExpansionDownloader maps each state code to its status string resource.
                m_StatusText.setText(ExpansionDownloader.getDownloaderStringResourceIDFromState(state));

                // Defaults for states not listed below: dashboard shown, cancel enabled, retry
                // hidden, normal progress bar running indeterminate.
                boolean showDashboard = true;
                boolean showRetry = false;
                boolean showCancel = true;
                boolean showError = false;
                boolean showIndeterminate = true;

                switch (state)
                {
                    // While the URL is fetched or the connection is made, the bar runs
                    // indeterminate and cancel is disabled.
                    case 2: // FETCHING_URL
                    case 3: // CONNECTING
                        showIndeterminate = true;
                        showCancel = false;
                        break;

                    case 4: // DOWNLOADING
                        showIndeterminate = false;
                        break;

                    case 7:  // PAUSED_BY_REQUEST
                    case 9:  // PAUSED_NEED_CELLULAR_PERMISSION
                    case 8:  // PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION
                    case 14: // PAUSED_SDCARD_UNAVAILABLE
                    case 12: // PAUSED_ROAMING
                        showIndeterminate = false;
                        break;

                    // Hard failures hide the dashboard, swap in the error progress bar and offer
                    // retry.
                    case 16: // FAILED_FETCHING_URL
                    case 19: // FAILED
                    case 15: // FAILED_UNLICENSED
                        showDashboard = false;
                        showError = true;
                        showRetry = true;
                        showCancel = false;
                        showIndeterminate = false;
                        break;

                    // A cancelled download offers retry but keeps the normal progress bar.
                    case 18: // FAILED_CANCELED
                        showIndeterminate = false;
                        showDashboard = false;
                        showRetry = true;
                        showCancel = false;
                        break;

                    case 5: // COMPLETED
                        // Returning here skips the dashboard updates below, since
                        // launchGameActivity has already finished this activity.
                        launchGameActivity();
                        return; // Quick return because we launched the game activity.

                    default:
                        break;
                }

                int retryDashboardVisibility = showRetry ? View.VISIBLE : View.GONE;

                // Visibility and enabled state are written only when they change.
                if (m_RetryDashboard.getVisibility() != retryDashboardVisibility)
                    m_RetryDashboard.setVisibility(retryDashboardVisibility);

                int dashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;

                if (m_Dashboard.getVisibility() != dashboardVisibility)
                    m_Dashboard.setVisibility(dashboardVisibility);

                if (m_CancelButton.isEnabled() != showCancel)
                    m_CancelButton.setEnabled(showCancel);

                // Exactly one of the two progress bars is visible: the error bar for hard
                // failures, the normal bar otherwise.
                final ProgressBar activeProgressBar = showError ? m_ErrorProgressBar : m_ProgressBar;

                setProgressBarVisibility(m_ProgressBar, activeProgressBar);
                setProgressBarVisibility(m_ErrorProgressBar, activeProgressBar);

                m_ProgressBar.setIndeterminate(showIndeterminate);
                m_ErrorProgressBar.setIndeterminate(showIndeterminate);
            }
        });
    }

    /**
     * Shows progressBar only when it is the active bar, and writes visibility only when it
     * differs.
     */
    private void setProgressBarVisibility(ProgressBar progressBar, ProgressBar activeBar)
    {
        int visibility = progressBar == activeBar ? View.VISIBLE : View.GONE;

        if (progressBar.getVisibility() != visibility)
            progressBar.setVisibility(visibility);
    }

    @Override
    public void onDownloadProgress(long total, long progress)
    {
        // Byte counts are scaled down by 256 so they fit into the int range of the progress bars.
        long progressValue = progress >> 8;
        long maxValue = total >> 8;

        // For example, a total of 3,000,000,000 bytes becomes 11,718,750, well inside the int
        // range, while the raw count would exceed 2,147,483,647.
        m_ProgressBar.setMax((int) maxValue);
        m_ProgressBar.setProgress((int) progressValue);

        // Keep the error progress bar in sync.
        m_ErrorProgressBar.setMax((int) maxValue);
        m_ErrorProgressBar.setProgress((int) progressValue);
    }

    @Override
    public IExpansionPolicy getExpansionPolicy() {
        // A new GoogleExpansionPolicy is created on each call.
        return new GoogleExpansionPolicy(this);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Used only for logging state changes; the initial -1 of m_State and any code not listed map
     * to "UNKNOWN".
     */
    String getDownloadStateName(int state)
    {
        switch (state)
        {
            case 1: return "IDLE";
            case 2: return "FETCHING_URL";
            case 3: return "CONNECTING";
            case 4: return "DOWNLOADING";
            case 5: return "COMPLETED";
            case 6: return "PAUSED_NETWORK_UNAVAILABLE";
            case 7: return "PAUSED_BY_REQUEST";
            case 8: return "PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION";
            case 9: return "PAUSED_NEED_CELLULAR_PERMISSION";
            case 11: return "PAUSED_NEED_WIFI";
            case 10: return "PAUSED_WIFI_DISABLED";
            case 13: return "PAUSED_NETWORK_SETUP_FAILURE";
            case 12: return "PAUSED_ROAMING";
            case 14: return "PAUSED_SDCARD_UNAVAILABLE";
            case 15: return "FAILED_UNLICENSED";
            case 16: return "FAILED_FETCHING_URL";
            case 17: return "FAILED_SDCARD_FULL";
            case 18: return "FAILED_CANCELED";
            case 19: return "FAILED";
            default: return "UNKNOWN";
        }
    }

    /**
     * States of the launch flow that setLaunchState drives; the two Wait states are parking points
     * that outside callbacks leave.
     */
    private enum LaunchState
    {
        CheckExpansionFiles,
        Launch,
        Download,
        RequestRead,
        RequestWrite,
        WaitForResponse,
        WaitForResume,
        Failed,
        Exit
    }

    private static final String TAG = "SparkLauncher";
    /**
     * The request codes tell onRequestPermissionsResult whether a read or a write request was
     * answered.
     */
    private static final int FILE_READ_REQUEST = 100;
    private static final int FILE_WRITE_REQUEST = 101;

    private View                     m_Dashboard;
    private View                     m_RetryDashboard;
    private TextView                 m_StatusText;
    private ProgressBar              m_ProgressBar;
    private ProgressBar              m_ErrorProgressBar;
    private Button                   m_CancelButton;
    private Button                   m_RetryButton;
    private ExpansionDownloader      m_Downloader;
    private SharedPreferences        m_SharedPreferences;
    /**
     * Starts at CheckExpansionFiles, and onEnterExit resets it to that value.
     */
    private LaunchState              m_LaunchState = LaunchState.CheckExpansionFiles;
    /**
     * -1 matches no download state, so the first reported state is always applied.
     */
    private int                      m_State = -1;

}
