/*
 * Gets a Firebase instance ID token and hands it to native code through setRegistrationId. The
 * constructor checks Google Play services availability once and stores the answer in a final
 * field, so requestRegistrationId refuses every call on a device where the check failed.
 * m_RequestInProgress is set before the asynchronous request and cleared in its completion
 * callback on both success and failure. A second call made while one is pending is therefore
 * skipped.
 */
package com.dravaren.sparkpromo.google.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dravaren.sparkpromo.IPushEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class Push implements IPushEventListener {

  private static final String TAG = "Push";
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  private final Activity m_Activity;
  private boolean m_RequestInProgress;
  private final boolean m_HaveGoogleServices;


  public Push(final Activity a, Bundle savedInstanceState) {
    m_Activity = a;
    m_RequestInProgress = false;
    m_HaveGoogleServices = checkPlayServices();
  }

  public void requestRegistrationId(String senderId) {
    if(m_RequestInProgress || !m_HaveGoogleServices) {
      if (!m_HaveGoogleServices)
        Log.e(TAG, "Error: GoogleServices not available in requestRegistrationId");
      Log.e(TAG, "Info: Skipping requestRegistrationId " );
      return;
    }

    m_RequestInProgress = true;

    FirebaseInstanceId.getInstance().getInstanceId()
        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
          @Override
          public void onComplete(@NonNull Task<InstanceIdResult> task) {
            if (!task.isSuccessful()) {
              Log.w(TAG, "getInstanceId failed", task.getException());
              m_RequestInProgress = false;
              return;
            }

            // Get new Instance ID token
            String token = task.getResult().getToken();
            setRegistrationId(token);

            Log.d(TAG, "device token received");
            m_RequestInProgress = false;
          }
        });
  }

  @Override
  public void pause() {}

  @Override
  public void resume() {}

  @Override
  public void destroy() {}

  public void onNewIntent(Intent intent) {}

  /**
   * When services are missing but the user can fix the problem, shows the Play services resolution
   * dialog with request code 9000. Either way a failed check returns false, and only SUCCESS
   * returns true.
   */
  private boolean checkPlayServices() {
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = googleAPI.isGooglePlayServicesAvailable(m_Activity);
    if (result != ConnectionResult.SUCCESS) {
      if(googleAPI.isUserResolvableError(result)) {
        googleAPI.getErrorDialog(m_Activity, result,
            PLAY_SERVICES_RESOLUTION_REQUEST).show();
      } else {
        Log.i(TAG, "This device is not supported.");
      }
      return false;
    }
    return true;
  }

  /**
   * Receives the token from the completion callback in requestRegistrationId.
   */
  public native void setRegistrationId(String id);
}
