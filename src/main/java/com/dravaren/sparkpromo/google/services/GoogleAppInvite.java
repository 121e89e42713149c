/*
 * Connects Google App Invites to native code through an Activity. sendInvite starts the invite
 * screen for a result, and onActivityResult passes the result code and the invitation ids, joined
 * with commas, to the native invitationResult. checkInvitation builds and connects a new
 * GoogleApiClient, then asks for a pending invitation without launching its deep link, and passes
 * any referral to the native invitationAccepted. convertInvitation needs the client that
 * checkInvitation left behind, and it only logs when there is none. destroy and a failed
 * connection both release that client.
 */
package com.dravaren.sparkpromo.google.services;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dravaren.sparkpromo.IAppInviteEventListener;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

/**
 * The same instance is registered as the client's connection-failure listener, so a failed
 * connection releases the client this object built.
 */
public class GoogleAppInvite implements GoogleApiClient.OnConnectionFailedListener, IAppInviteEventListener {

    public GoogleAppInvite(Activity activity)
    {
        m_Activity = activity;
    }

    // Google API connection failed
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.e(TAG, "GoogleApiClient connection failed: " + connectionResult.getErrorMessage());

        // After this, convertInvitation only logs until checkInvitation builds a new client.
        ReleaseGoogleApiClient();
    }

    /**
     * Unregisters this listener and disconnects the client before dropping the reference, so a
     * failed or destroyed client cannot call back into this object nor keep its connection; safe
     * to call repeatedly.
     */
    private void ReleaseGoogleApiClient()
    {
        if (m_GoogleApiClient != null) {
            m_GoogleApiClient.unregisterConnectionFailedListener(this);
            m_GoogleApiClient.disconnect();
            m_GoogleApiClient = null;
        }
    }

    @Override
    public void destroy()
    {
        ReleaseGoogleApiClient();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, so other activities started from the same
        // Activity never reach native code.
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                // For example, ids {"a","b"} become "a,b", which is the single string native code
                // receives.
                String ids_str = TextUtils.join(",", ids);

                Log.d(TAG, "Invitation sent to" + ids_str);
                invitationResult(resultCode, ids_str);
            } else {
                Log.d(TAG, "Invitation send failed");
                // Any result code other than RESULT_OK, such as a cancel, is still reported to
                // native code, with an empty id string.
                invitationResult(resultCode, "");
            }
        }
    }

    public void sendInvite(String title, String message, String deepLink, String customImage, String callToAction) {

        // The intent is built before the null check, but it is only started when an activity is
        // present.
        Intent intent = new AppInviteInvitation.IntentBuilder(title)
                .setMessage(message)
                .setDeepLink(Uri.parse(deepLink))
                .setCustomImage(Uri.parse(customImage))
                .setCallToActionText(callToAction)
                .build();

        if (m_Activity != null)
        {
            Log.d(TAG, "Show App Invite screen.");
            // The outcome comes back through onActivityResult under REQUEST_INVITE.
            m_Activity.startActivityForResult(intent, REQUEST_INVITE);
        }
    }

    public void checkInvitation() {

        // The client of an earlier check is released first. An exception while building then
        // leaves no client, and the check below skips the work.
        try {
            ReleaseGoogleApiClient();
            // Create a GoogleApiClient with access to App Invites.
            m_GoogleApiClient = new GoogleApiClient.Builder(m_Activity)
                    .addApi(AppInvite.API)
                    .addOnConnectionFailedListener(this)
                    .build();
            // connect() starts the connection, and getInvitation below is handed the client
            // without waiting for that connection to finish.
            if (m_GoogleApiClient != null) {
                m_GoogleApiClient.connect();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Creating of GoogleApiClient failed: " + e.getMessage());
        }

        if (m_GoogleApiClient != null) {
            Log.i(TAG, "Checking invitation");
            try {
                // Check if this app was launched from an invitation, without launching its deep link.
                PendingResult<AppInviteInvitationResult>
                        result = AppInvite.AppInviteApi.getInvitation(m_GoogleApiClient, m_Activity, false);

                // The callback runs later, when getInvitation completes. Native code hears from it
                // only when the returned intent carries a referral, so an empty result sends
                // nothing.
                result.setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
                    @Override
                    public void onResult(AppInviteInvitationResult result) {
                        Log.i(TAG, "getInvitation:onResult:" + result.getStatus());
                        Intent intent = result.getInvitationIntent();
                        if (intent != null && AppInviteReferral.hasReferral(intent)) {
                            // Extract deep link from Intent
                            String deepLink = AppInviteReferral.getDeepLink(intent);
                            String invitationId = AppInviteReferral.getInvitationId(intent);
                            // This flag is passed as the isAutoLaunched argument of
                            // invitationAccepted.
                            boolean openedFromPlayStore = AppInviteReferral.isOpenedFromPlayStore(intent);
                            // Pass the accepted invitation to native code.

                            invitationAccepted(invitationId, deepLink, openedFromPlayStore);
                        }
                    }
                });
            }
            catch (Exception e) {
                Log.e(TAG, "Checking invitation failed: " + e.getMessage());
            }
        }
        else
        {
            Log.i(TAG, "Checking invitation skipped");
        }
    }

    public void convertInvitation(String invitationId) {

        if (m_GoogleApiClient != null) {
            Log.i(TAG, "Invited user converted. Updating invitation.");

            try {
                // The returned result is neither awaited nor checked, so only exceptions thrown
                // during the call are logged.
                AppInvite.AppInviteApi.convertInvitation(m_GoogleApiClient, invitationId);
            } catch (Exception e) {
                Log.e(TAG, "Updating invitation failed: " + e.getMessage());
            }
        }
        else
        {
            Log.i(TAG, "Invited user converted, but updating invitation was skipped.");
        }
    }

    private final String TAG = "GoogleAppInvite";

    /**
     * Must not clash with any other request code the same Activity uses with
     * startActivityForResult, because onActivityResult tells the results apart only by this value.
     */
    private final int REQUEST_INVITE = 2001;

    private final Activity m_Activity;
    /**
     * Null until checkInvitation builds it, and set back to null by ReleaseGoogleApiClient. Every
     * method that uses it checks for null first.
     */
    private GoogleApiClient m_GoogleApiClient;

    /**
     * Receives the Activity result code and the comma-joined ids, or an empty string when sending
     * was not OK.
     */
    public native void invitationResult(int result, final String invitationIds);
    public native void invitationAccepted(final String invitationId, final String deepLink, boolean isAutoLaunched);
}
