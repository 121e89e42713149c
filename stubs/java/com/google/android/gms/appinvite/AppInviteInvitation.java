/*
 * Stand-in for Google Play services' AppInviteInvitation. IntentBuilder makes the invite screen's
 * intent: action "com.google.android.gms.appinvite.ACTION_APP_INVITE" with String extras "title",
 * "message", "deepLink", "customImage" and "callToActionText" (the Uris as strings). The screen's
 * result intent lists the sent invitations in the String[] extra "invitationIds", which
 * getInvitationIds reads for RESULT_OK (any other result, or none, gives no ids).
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation
{
    private AppInviteInvitation()
    {
    }

    public static String[] getInvitationIds(int resultCode, Intent data)
    {
        String[] ids = resultCode == Activity.RESULT_OK && data != null ? data.getStringArrayExtra("invitationIds") : null;
        return ids != null ? ids : new String[0];
    }

    public static final class IntentBuilder
    {
        private final Intent m_Intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");

        public IntentBuilder(CharSequence title)
        {
            m_Intent.putExtra("title", String.valueOf(title));
        }

        public IntentBuilder setMessage(CharSequence message)
        {
            m_Intent.putExtra("message", String.valueOf(message));
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink)
        {
            m_Intent.putExtra("deepLink", deepLink.toString());
            return this;
        }

        public IntentBuilder setCustomImage(Uri customImage)
        {
            m_Intent.putExtra("customImage", customImage.toString());
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence callToActionText)
        {
            m_Intent.putExtra("callToActionText", String.valueOf(callToActionText));
            return this;
        }

        public Intent build()
        {
            return new Intent(m_Intent);
        }
    }
}
