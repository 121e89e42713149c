/*
 * Runs the whole launch under Robolectric as a printing harness with no assertions. It sets up
 * mounted storage, the billing bind, optional permissions and an optional expansion file, then
 * starts the launcher activity. It then repeats three steps: it lets the main looper and
 * background threads run, prints the text in every visible window, and builds the next activity
 * that was explicitly started. The run ends when an activity starts no other.
 */
package com.dravaren;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.dravaren.downloader.DownloaderActivity;
import com.dravaren.downloader.ExpansionDownloader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app the way Android does, under Robolectric, and prints what each screen shows.
 * The host's part only: the stand-in billing service answers the Play Store's bind intent, the
 * launcher gets the launcher intent, and the activity it asks for is started.
 * -Dgrant=true grants the storage permissions as a user would; -Dexpansion=FILE puts FILE in the
 * OBB directory as the main expansion file.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Mounts shadow external storage with a folder, so the OBB path computed below has
        // somewhere to live.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("external");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding this intent now yields the BillingServiceStandIn instance as the connected
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn(app));
        if (Boolean.getBoolean("grant"))
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String expansion = System.getProperty("expansion");
        // The destination is the downloader's save path for the main expansion file of version 1;
        // any file already there is replaced.
        if (expansion != null && !expansion.isEmpty())
            Files.copy(new File(expansion).toPath(), new File(ExpansionDownloader.generateSaveFileName(app, DownloaderActivity.getExpansionAPKFileName(app, true, 1))).toPath(), StandardCopyOption.REPLACE_EXISTING);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, and makes it visible.
        Activity activity = Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
        while (activity != null)
        {
            // The first idle runs whatever is already queued. The sleep gives background threads
            // time to post their results, and the second idle runs those posts before the screen
            // is printed.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only an explicit start, one that has a component, is followed; anything else ends
            // the loop after this screen.
            activity = null;
            if (next != null && next.getComponent() != null)
            {
                System.out.println("host: starting " + next.getComponent().getClassName());
                // Throws if the named class is not an Activity subclass.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            }
        }
    }

    private static void print(Activity activity)
    {
        System.out.println("screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        // Every window shown: the activity's, its dialogs and popups.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
            print(window, "  ");
    }

    private static void print(View view, String indent)
    {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Buttons are TextViews, so they print with their label and, when disabled, a marker. A
        // TextView with no text falls to the next branch and prints only its class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        else if (!(view instanceof ViewGroup))
            System.out.println(indent + view.getClass().getSimpleName());
        // Groups print nothing themselves and pass the same indent down, so the output is one flat
        // list of leaves.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
