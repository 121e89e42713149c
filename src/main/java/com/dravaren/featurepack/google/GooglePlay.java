/*
 * Signs the player in to Play Games services through a GoogleApiClient, answers player,
 * achievement and leaderboard queries, and reports each connection outcome to a native layer
 * through callbacks. connect() uses a remembered account or opens the account chooser.
 * onActivityResult, onConnected and onConnectionFailed then carry the client to handleConnected or
 * to a cancel or failure handler. Achievement progress and scores become Request objects in
 * m_Requests. These are stored as JSON in shared preferences while no client is connected, and
 * updateRequests sends them once one is. The sign-in-cancelled flag and the last account name live
 * in the same preferences, so they outlive the process.
 */
package com.dravaren.featurepack.google;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dravaren.module.ActivityModule;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an ActivityModule that receives the activity's lifecycle calls and results, and is the
 * connection and failure listener of every client it builds.
 */
public class GooglePlay extends ActivityModule implements
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener   
{
	// TAG for logging.
    private static final String TAG = "Spark-GooglePlay";
    
	/**
	 * Request codes for the resolution flow and the account chooser; onActivityResult tells them
	 * apart by these. The games screens are launched with codes 1 and 2 instead, which
	 * handleConnected maps back to achievements and leaderboards.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	private static final int REQUEST_CONNECT = 1002;
	
	// Preference keys.
	private static final String PREFERENCES_KEY = "GOOGLEPLAYGAMES_PREFERENCES";
	/**
	 * Key under which the request queue is kept as one JSON string in the PREFERENCES_KEY
	 * preferences.
	 */
	private static final String REQUESTS_KEY = "GOOGLEPLAYGAMES_REQUESTS";
	
	/**
	 * STATE_RESOLVING_ERROR lives only in the saved instance Bundle; STATE_SIGN_IN_CANCELLED is
	 * written to the Bundle and to preferences, and onCreate reads it from preferences;
	 * STATE_LAST_ACCOUNT lives only in preferences.
	 */
	private static final String STATE_RESOLVING_ERROR = "resolving_error";
	private static final String STATE_SIGN_IN_CANCELLED = "sign_in_cancelled";
	private static final String STATE_LAST_ACCOUNT = "last_account";
	
	/**
	 * Bundle key the reset tasks pass to GoogleAuthUtil.getToken, together with the address of the
	 * call they are about to make.
	 */
	private static final String KEY_REQUEST_VISIBLE_ACTIONS = "request_visible_actions";
	
	// Native methods.
	private native void notifyServiceConnected();
	/**
	 * Implemented on the native side; handleConnected, handleConnectionCancel and
	 * handleConnectionFailed are their only callers.
	 */
	private native void notifyServiceConnectionCancel();
	private native void notifyServiceConnectionFailed(final String errorMessage);
	
    private Activity m_Activity = null;
    private GoogleApiClient m_ApiClient = null;
    /**
     * True while a resolution activity or error dialog is outstanding. While it is set,
     * onConnectionFailed starts no new resolution; onActivityResult or onDialogDismissed clears
     * it.
     */
    private boolean m_ResolvingError = false;
    private boolean m_SignInCancelled = false;
    /**
     * Set by connect() and cleared by the connect, cancel and failure handlers. While it is false,
     * a SIGN_IN_REQUIRED failure counts as a cancel instead of opening a sign-in screen, as
     * happens on an onResume reconnect.
     */
    private boolean m_ExplicitConnect = false;

    /**
     * Achievements loaded in onConnected; findAchievement searches it, so achievement queries
     * return their defaults until the first load completes.
     */
    private AchievementBuffer m_Achievements = null;
    /**
     * Request code of a screen that ended with RESULT_RECONNECT_REQUIRED; 0 means none, and
     * handleConnected resets it to 0 after reopening that screen.
     */
    private int m_ShowReturnCode = 0;
    
    /**
     * Queue of pending achievement and score requests, loaded in onCreate and written back by
     * saveRequests.
     */
    private ArrayList<Request> m_Requests = null;
    
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) 
    {    	
    	super.onCreate(activity, savedInstanceState);
    	m_Activity = activity;
    	// The resolving flag comes only from a saved instance state, so a fresh start has no
    	// resolution outstanding; the cancel flag is read from preferences and survives restarts.
    	m_ResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
    	m_SignInCancelled = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).getBoolean(STATE_SIGN_IN_CANCELLED, false);
    	
    	// Requests queued in an earlier run are sent at the next successful connect; any left in
    	// Sending come back as Retry.
    	loadRequests();	
    	
    	if(!isServiceAvailable())
    	{
    		return;
    	}
    }
    
    /**
     * Builds a client for the Games API and scope, with this object as both listeners. A null
     * account name sets no account on the builder. Any exception from the builder is printed and
     * yields null.
     */
    private GoogleApiClient createApiClient(final String accountName) 
    {
    	try
    	{
	        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_Activity)
	        	.addApi(Games.API).addScope(Games.SCOPE_GAMES)
	        	.addConnectionCallbacks(this)
	        	.addOnConnectionFailedListener(this);
	        if(accountName != null)
	        {
	        	builder.setAccountName(accountName);
	        }
	        
	        return builder.build();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Handles the account chooser and resolution screens, and restarts the client when a games
     * screen asks for a reconnect; the result is passed on to the base class in every case.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Check if this activity was a connect activity, i.e. the account picker.
    	if(requestCode == REQUEST_CONNECT)
    	{
    		if(resultCode == Activity.RESULT_OK)
    		{
    			// The chooser returns the picked account under the authAccount extra;
    			// connectForAccount stores it, so later connect() calls skip the chooser.
    			String accountName = data.getStringExtra("authAccount");
    			connectForAccount(accountName);
    		}
    		else
    		{
    			// Backing out of the chooser counts as a sign-in cancel and also forgets the
    			// remembered account.
    			handleConnectionCancel();
    		}
    	}
    	
    	// Without a client there is nothing to resolve or reconnect, for example after
    	// disconnect() has set it to null.
    	if(m_ApiClient != null)
    	{
	    	// Check if this activity was a resolution activity.
	    	if(requestCode == REQUEST_RESOLVE_ERROR)
	    	{
	            // The resolution has ended, whatever its result.
	            m_ResolvingError = false;
	    		if(resultCode == Activity.RESULT_OK)
	    		{
		            if(!m_ApiClient.isConnecting() && !m_ApiClient.isConnected()) 
		            {
		            	// Retries the connection that the resolution was for, unless an attempt is
		            	// already under way.
		            	m_ApiClient.connect();
		            }
	    		}
	    		else if(resultCode == Activity.RESULT_CANCELED)
	    		{
	    			// The user cancelled the resolution, so no further attempts should be made.
	            	handleConnectionCancel();
	    		}
	    		else if(!m_ResolvingError)
	    		{
					// Any other result code, such as a Games sign-in failure, is reported as a
					// failure named by activityResultErrorString.
					handleConnectionFailed(activityResultErrorString(resultCode));
	    		}
	    	}
	    	
	    	// Reconnect required; remember the screen to show again once reconnected.
	    	if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
	    	{
	    		// Example: the achievements screen (code 1) returns RESULT_RECONNECT_REQUIRED, so
	    		// 1 is stored here and handleConnected calls showAchievements once the reconnect
	    		// completes.
	    		m_ShowReturnCode = requestCode;
	    		m_ApiClient.reconnect();
	    	}
    	}

        return super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) 
    {
		super.onSaveInstanceState(outState);
		// A recreated activity reads the resolving flag back in onCreate, so a resolution in
		// progress is not started a second time.
		outState.putBoolean(STATE_RESOLVING_ERROR, m_ResolvingError);
		outState.putBoolean(STATE_SIGN_IN_CANCELLED, m_SignInCancelled);
	}
    
    @Override
    public void onStop() 
    {
    	super.onStop();
    	if(m_ApiClient != null)
    	{
    		// Only the connection is closed; the client object is kept, so onResume can reconnect
    		// it.
    		m_ApiClient.disconnect();
    	}
    }
    
    @Override
    public void onResume()
    {    
    	super.onResume();
    	// Reconnects only an idle client that already exists, so no client is created before the
    	// first connect() and an attempt in progress is left alone.
    	if(m_ApiClient != null && !m_ApiClient.isConnected() && !m_ApiClient.isConnecting())    			
    	{
    		m_ApiClient.reconnect();
    	}
    }
    
	/* -----------------------------------------------------------------------------------------------
	 * JAVA methods.
	 * -----------------------------------------------------------------------------------------------*/
	
	public boolean isServiceAvailable() 
	{
		// True only when Play services reports SUCCESS; any other status, or an exception from the
		// check, gives false.
		try
    	{
			return GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Activity) == ConnectionResult.SUCCESS;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
	}

	/**
	 * Synchronized with disconnect so the two do not interleave on the client. An already
	 * connected client runs handleConnected again, which notifies native and flushes the queue; a
	 * client that is still connecting is left to finish.
	 */
	public synchronized void connect()
	{		
		if(m_ApiClient != null)
		{
			if(m_ApiClient.isConnected())
			{
				handleConnected();
				return;
			}
			else if(m_ApiClient.isConnecting())
			{
				return;
			}
		}
		
		Log.i(TAG, "Connecting...");
		// Marks this attempt as asked for by the user, which lets onConnectionFailed start a
		// sign-in resolution for it.
		m_ExplicitConnect = true;
		if(getLastAccountName() == null)
		{
			// No account remembered: Android's account chooser asks for one, and onActivityResult
			// connects for the chosen account or reports a cancel.
			final Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
			// The chooser is launched on the UI thread, and this method returns before it appears;
			// the outcome comes back through onActivityResult.
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Activity.startActivityForResult(intent, REQUEST_CONNECT);
				}
			});
			return;
		}
		// A remembered account connects directly, with no chooser shown.
		connectForAccount(getLastAccountName());
	}
	
	/**
	 * Builds a fresh client for the account each time, replacing any earlier one, and starts it;
	 * onConnected or onConnectionFailed reports the outcome.
	 */
	private void connectForAccount(final String accountName)
	{
		setLastAccountName(accountName);
		m_ApiClient = createApiClient(accountName);	
		m_ApiClient.connect();
	}
	
	/**
	 * Signing out counts as a cancel: the flag is persisted and the account forgotten, so the next
	 * connect() asks for an account again. Does nothing unless the client is connected.
	 */
	public synchronized void disconnect()
	{
		if(m_ApiClient != null && m_ApiClient.isConnected())
		{
			setSignInCancelled(true);
			
			m_ExplicitConnect = false;
			setLastAccountName(null);
			Log.i(TAG, "Disconnecting...");
			if(m_ApiClient.isConnected())
			{
				// await() blocks the calling thread until sign-out completes, so the client is
				// disconnected only after that.
				Games.signOut(m_ApiClient).await();
			}
			m_ApiClient.disconnect();
			// With the client gone, onResume no longer reconnects it and the query methods report
			// not connected.
			m_ApiClient = null;
		}
	}
	
	public boolean isConnected()
	{
		if(m_ApiClient != null)
		{
			return m_ApiClient.isConnected();
		}
		
		return false;
	}
	
	public boolean isConnecting()
	{
		if(m_ApiClient != null)
		{
			return m_ApiClient.isConnecting();
		}
		
		return false;
	}
	
	public boolean wasSignInCancelled()
	{
		// Set by cancels, by disconnect() and by sign-in failures no one asked for;
		// handleConnected clears it at each successful connect.
		return m_SignInCancelled;
	}
	
	private void setSignInCancelled(boolean cancelled)
	{
		m_SignInCancelled = cancelled;
		
		// commit() writes synchronously, so the flag is stored before the caller goes on.
		SharedPreferences.Editor editor = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
		editor.putBoolean(STATE_SIGN_IN_CANCELLED, cancelled);
		editor.commit();
	}
	
	/* -----------------------------------------------------------------------------------------------
	 * Connection callback overrides and helpers. 
	 * -----------------------------------------------------------------------------------------------*/

	@Override
	public void onConnected(Bundle connectionHint) 
	{
		// Native is told of the connection only after achievements are loaded, with a forced
		// reload, so findAchievement has data once native hears of it.
		Games.Achievements.load(m_ApiClient, true).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
        {
			@Override
			public void onResult(Achievements.LoadAchievementsResult result) 
			{
				// The buffer of an earlier connect is released before it is replaced.
				if(m_Achievements != null) m_Achievements.release();
				m_Achievements = result.getAchievements();
				handleConnected();
			}
		});
	}
	
	@Override
	public void onConnectionSuspended(int cause) 
	{
		// A suspension is reported to native as a failure, which also forgets the remembered
		// account.
		handleConnectionFailed(connectionSuspendedErrorString(cause));
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) 
	{
		// Try to resolve the failure unless already resolving, or a sign in is required without an explicit connect.
		if(!m_ResolvingError && (m_ExplicitConnect || result.getErrorCode() != ConnectionResult.SIGN_IN_REQUIRED))
		{
			// Check if the connection failure can be resolved, in that case send intent.
            if(result.hasResolution()) 
            {
                try 
                {
                    // Set before launching, so a second failure meanwhile starts no second
                    // resolution; onActivityResult clears it.
                    m_ResolvingError = true;
                    result.startResolutionForResult(m_Activity, REQUEST_RESOLVE_ERROR);
                } 
                catch(IntentSender.SendIntentException e) 
                {
                    // There was an error with the resolution intent. Try again.
                    m_ApiClient.connect();
                }
            } 
            else 
            {
            	// With no resolution available, the Play services error dialog is shown if one
            	// exists and the failure is reported. The flag below stays set until the dialog is
            	// cancelled, which blocks new resolutions until then.
            	showErrorDialog(result.getErrorCode());
				handleConnectionFailed(GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
                m_ResolvingError = true;
            }
		}
		else
		{
			// A sign-in failure no one asked for, or a failure during a resolution, is stored as a
			// cancel, so wasSignInCancelled reports it.
			setSignInCancelled(true);
			m_ResolvingError = false;
			handleConnectionFailed(GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
		}
	}
	
	/* -----------------------------------------------------------------------------------------------
	 * Games methods.
	 * -----------------------------------------------------------------------------------------------*/
	
	public String getPlayerID()
	{
		// An empty string stands for no current player, here and in getPlayerName.
		Player player = Games.Players.getCurrentPlayer(m_ApiClient);
		if(player != null)
		{
			return player.getPlayerId();
		}
		else
		{
			return "";
		}
	}

	public String getPlayerName()
	{		
		Player player = Games.Players.getCurrentPlayer(m_ApiClient);
		if(player != null)
		{
			return player.getDisplayName();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Returns false when not connected or when no intent is available. Otherwise it returns true
	 * as soon as the launch is posted to the UI thread, before the screen opens.
	 */
	public boolean showAchievements()
	{
		Log.i(TAG, "Showing achievements...");
		
		if(!isConnected())
		{
			Log.e(TAG, "Failed to show achievements. Player not signed in.");
			return false;
		}
		
		final Intent intent = Games.Achievements.getAchievementsIntent(m_ApiClient);
		if(intent == null)
		{
			return false;
		}
		
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Request code 1 is the value handleConnected checks to reopen this screen after a
				// required reconnect.
				m_Activity.startActivityForResult(intent, 1);
			}
		});
		
		return true;
	}
	
	public boolean showLeaderboards()
	{
		Log.i(TAG, "Showing leaderboards...");
		
		if(!isConnected())
		{
			Log.e(TAG, "Failed to show leaderboards. Player not signed in.");
			return false;
		}
		
		final Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(m_ApiClient);
		if(intent == null)
		{
			return false;
		}
		
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Request code 2; handleConnected reopens leaderboards for any stored code other
				// than 1.
				m_Activity.startActivityForResult(intent, 2);
			}
		});
		
		return true;
	}
	
	public boolean isAchievementHidden(final String achievementID)
	{
		// Unknown ids and a list that is not yet loaded both give false, as in
		// isAchievementCompleted.
		Achievement achievement = findAchievement(achievementID);
		if(achievement == null)
		{
			return false;
		}
		
		return achievement.getState() == Achievement.STATE_HIDDEN;	
	}
	
	public boolean isAchievementCompleted(final String achievementID)
	{
		Achievement achievement = findAchievement(achievementID);
		if(achievement == null)
		{
			return false;
		}
		
		return achievement.getState() == Achievement.STATE_UNLOCKED;
	}
	
	public float getAchievementProgress(final String achievementID)
	{
		// Returns progress as a fraction. Example: an incremental achievement at 3 of 8 steps
		// gives 0.375; a standard one gives 1 when unlocked and 0 otherwise; an unknown id gives
		// 0.
		Achievement achievement = findAchievement(achievementID);
		if(achievement == null)
		{
			return 0;
		}
		
		if(achievement.getType() == Achievement.TYPE_INCREMENTAL)
		{
			int totalSteps = achievement.getTotalSteps();
			int currentSteps = achievement.getCurrentSteps();
			// A total of zero steps gives 0 instead of a division by zero.
			return totalSteps > 0 ? (float)currentSteps / (float)totalSteps : 0.0f;
		}
		else
		{
			return isAchievementCompleted(achievementID) ? 1.0f : 0.0f;
		}
	}
	
	public void reportAchievementProgress(final String achievementID, final float percentage)
	{
		// percentage is a fraction, so 0.5 logs as 50%. The request is queued, sent now if
		// connected and saved otherwise.
		Log.i(TAG, "Reporting achievement " + achievementID + " progress: " + Integer.toString((int)(percentage * 100)) + "%");
		createAchievementRequest(achievementID, percentage);
		updateRequests();
	}
	
	/**
	 * Gets a token for the current account and POSTs the achievements reset on a background
	 * AsyncTask, then starts the leaderboard reset. The two tasks run without waiting for each
	 * other and report only to the log.
	 */
	public void resetAchievements()
	{
		Log.i(TAG, "Requesting achievements state reset...");
		
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... v) 
			{
				String token = null;
				try
				{
					Bundle bundle = new Bundle();
					bundle.putString(KEY_REQUEST_VISIBLE_ACTIONS, "https://www.googleapis.com/games/v1management/achievements/reset");
					
					// getToken blocks on network work, which is why it runs in doInBackground; any
					// failure here ends the task after printing it.
					token = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient), "oauth2:https://www.googleapis.com/auth/games", bundle);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					return null;
				}
				
				if(token != null)
				{
					String strUrl = "https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + token;
		
					try 
					{
						URL url = new URL(strUrl);
						HttpURLConnection con = (HttpURLConnection)url.openConnection();
						con.setRequestMethod("POST");
						con.setDoOutput(true);
						
						// getContent() sends the request and reads the reply; only its string form
						// is logged.
						Log.d(TAG, "Reset achievements response:\n" + con.getContent().toString());
						con.disconnect();
					} 
					catch(Exception e) 
					{
						Log.e(TAG, "Reset achievements response failed:\n");
						e.printStackTrace();
					}
				}
				
				return null;
			}
		}.execute();
		
		resetLeaderboards();
	}
	
	public void resetLeaderboards()
	{
		// Lists the player's leaderboards page by page with a single token, and starts a separate
		// resetLeaderboard task for each id it finds.
		Log.i(TAG, "Requesting leaderboards state reset...");
		
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... p) 
			{
				String token = null;
				try
				{
					Bundle bundle = new Bundle();
					bundle.putString(KEY_REQUEST_VISIBLE_ACTIONS, "https://www.googleapis.com/games/v1/leaderboards");
					
					token = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient), "oauth2:https://www.googleapis.com/auth/games", bundle);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					return null;
				}
				
				// Retrieve all leaderboards.
				url_attempt:
				for(String pageToken = null;;)
				{
					String strUrl = "https://www.googleapis.com/games/v1/leaderboards?access_token=" + token;
					// The first request carries no page token; each later one passes the
					// nextPageToken from the previous reply.
					if(pageToken != null) strUrl += "&pageToken=" + pageToken;
		
					try 
					{
						// Receive leaderboard list.
						URL url = new URL(strUrl);
						HttpURLConnection con = (HttpURLConnection)url.openConnection();
						con.setRequestMethod("GET");
						
						InputStream in = con.getInputStream();
						// The \A delimiter makes the scanner return the whole stream as one token.
						// An empty stream gives an empty string, which fails JSON parsing and so
						// ends the loop in the catch.
						Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
						String response = scanner.hasNext() ? scanner.next() : "";
						scanner.close();
						Log.d(TAG, "Received leaderboards list:\n" + response);
						
						// Parse response.
						JSONObject object = new JSONObject(response);

						// Iterate leaderboard list.
						JSONArray array = object.optJSONArray("items");
						if(array != null)
						{
							for(int n = 0; n < array.length(); ++n)
							{
								JSONObject leaderboard = array.optJSONObject(n);
								if(leaderboard != null)
								{
									String id = leaderboard.optString("id");
									if(id != null)
									{
										resetLeaderboard(id);
									}
								}
							}
						}

						// Advance to next page with leaderboards.
						pageToken = object.optString("nextPageToken", null);
						// Example: a page with 5 items and a nextPageToken loops again, while a
						// page without nextPageToken stops after starting its 5 resets.
						if(pageToken == null || array == null || array.length() == 0)
						{
							// Stop when there is no further page or the current page was empty.
							break url_attempt;
						}
					} 
					catch(Exception e) 
					{
						// A failed page is logged and ends the reset; the same page would fail
						// again.
						e.printStackTrace();
						break url_attempt;
					}
				}
				
				return null;
			}
		}.execute();
	}
	
	public void resetLeaderboard(final String leaderboardID)
	{
		// Resets one leaderboard's scores on its own AsyncTask with its own token; a failed token
		// or request is only printed.
		Log.i(TAG, "Requesting state reset of leaderboard " + leaderboardID + "...");
		
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... v) 
			{
				String token = null;
				try
				{
					Bundle bundle = new Bundle();
					bundle.putString(KEY_REQUEST_VISIBLE_ACTIONS, "https://www.googleapis.com/games/v1management/leaderboards/" + leaderboardID + "/scores/reset");
					
					token = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient), "oauth2:https://www.googleapis.com/auth/games", bundle);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					return null;
				}
				
				if(token != null)
				{
					String strUrl = "https://www.googleapis.com/games/v1management/leaderboards/" + leaderboardID + "/scores/reset?access_token=" + token;
					
					try 
					{
						URL url = new URL(strUrl);
						HttpURLConnection con = (HttpURLConnection)url.openConnection();
						con.setRequestMethod("POST");
						con.setDoOutput(true);
						
						Log.d(TAG, "Reset " + leaderboardID + " leaderboards response:\n" + con.getContent().toString());
						con.disconnect();
					} 
					catch(Exception e) 
					{
						e.printStackTrace();
					}
				}
				
				return null;
			}
		}.execute();
	}
	
	public boolean submitScore(final String leaderboardID, final long score)
	{	
		// The score is only queued, so true means queued, not sent; the send's outcome shows only
		// in the log and in the request's state.
		createScoreRequest(leaderboardID, score);
		updateRequests();
		return true;
	}
	
	/* -----------------------------------------------------------------------------------------------
	 * Private helper methods. 
	 * -----------------------------------------------------------------------------------------------*/
	
	private Achievement findAchievement(String achievementID)
	{
		// Scans the loaded list for an exact id match and returns null if nothing is loaded or
		// nothing matches. The returned Achievement belongs to m_Achievements, which onConnected
		// releases when it replaces the list.
		if(m_Achievements == null)
		{
			return null;
		}
		
		for(int n = 0; n < m_Achievements.getCount(); ++n)
		{
			Achievement value = m_Achievements.get(n);
			if(value.getAchievementId().equals(achievementID))
			{
				return value;
			}
		}
		
		return null;
	}
	
	private void handleConnected()
	{
		// The activity's content view is used as the host view for Games popups.
		View gamesPopup = m_Activity.findViewById(android.R.id.content);
		if(m_ApiClient != null && gamesPopup != null)
		{
			Games.setViewForPopups(m_ApiClient, gamesPopup);	
		}
		
		// Once cleared, later failures no one asked for are treated as cancels again.
		m_ExplicitConnect = false;
		
		// Update requests, if any left.
		updateRequests();
		
		// Clear away any previously saved sign in cancellations.
		setSignInCancelled(false);
		
		// Reshow the pending screen after a reconnect, otherwise notify native.
		if(m_ShowReturnCode > 0)
		{
			// Reset before showing, so the stored screen is reopened only once.
			int returnCode = m_ShowReturnCode;
			m_ShowReturnCode = 0;
			
			Log.i(TAG, "Reconnected.");
			if(returnCode == 1)
			{
				showAchievements();
			}
			else
			{
				showLeaderboards();
			}
		}
		else
		{
			Log.i(TAG, "Connected.");
			notifyServiceConnected();
		}
	}
	
	private void handleConnectionCancel()
	{
    	// Forgets the account and persists the cancel flag before notifying native, so a later
    	// connect() shows the chooser again.
    	m_ExplicitConnect = false;
    	setLastAccountName(null);
		Log.i(TAG, "Connection cancelled.");
		setSignInCancelled(true);
		notifyServiceConnectionCancel();
	}
	
	private void handleConnectionFailed(final String error)
	{
		// Unlike a cancel, this leaves the cancel flag as it is; the account is still forgotten.
		m_ExplicitConnect = false;
		setLastAccountName(null);
		Log.i(TAG, "Connection failed: " + error);
		notifyServiceConnectionFailed(error);
	}
	
	private void showErrorDialog(int errorCode) 
	{
        // Only nonnegative error codes get a dialog, and only where Play services has one; the
        // dialog's result returns through REQUEST_RESOLVE_ERROR.
        if(errorCode >= 0) 
        {
	        // Cancelling the dialog clears m_ResolvingError through onDialogDismissed;
	        // onConnectionFailed sets that flag right after showing the dialog.
	        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, m_Activity, REQUEST_RESOLVE_ERROR, new DialogInterface.OnCancelListener()
	        {
	            @Override
	            public void onCancel(DialogInterface dialog) 
	            {
	                onDialogDismissed();
	            }
	        });
	
	        if(errorDialog != null)
	        {
	        	errorDialog.show();
	        }
        }
	}
	
	public void onDialogDismissed() 
	{
		// Lets onConnectionFailed start resolutions again.
		m_ResolvingError = false;
	}
	
	/* -----------------------------------------------------------------------------------------------
	 * Managing pending actions.
	 * -----------------------------------------------------------------------------------------------*/
	
	// Request state.
	private enum RequestState
	{
		/**
		 * Lifecycle of a queued request: Created, then Sending, then Send on success, Retry on an
		 * interrupted result, or Failed otherwise. updateRequests sends Created and Retry entries
		 * and drops Send and Failed ones on its next pass; loadRequests turns a stored Sending
		 * into Retry.
		 */
		Created,
		Sending,
		Send,
		Retry,
		Failed,
	}
	
	// Request response.
	private interface Response
	{
		/**
		 * Called once for each send, with the status code and the Games result, or with a null
		 * result when send decided the outcome locally without calling the service.
		 */
		public void onComplete(int statusCode, Result result);
	}
	
	// Base class.
	private static abstract class Request
	{
		public GooglePlay owner = null;
		public RequestState state = RequestState.Created;		
		public String id = null;
		
		/**
		 * Rebuilds a request from its serialize() output; the type string picks the subclass, and
		 * an unknown type gives null.
		 */
		public static Request create(final GooglePlay owner, final JSONObject object) throws JSONException
		{
			String type = object.getString("type");
			if(type == null) return null;
			
			if(type.equals("achievement"))
			{
				return new AchievementRequest(owner, object);
			}
			else if(type.equals("score"))
			{
				return new ScoreRequest(owner, object);
			}
			
			return null;
		}
		
		/**
		 * Constructor for new requests; id is the achievement or leaderboard id and is also the
		 * key findRequest looks up.
		 */
		public Request(final GooglePlay owner, final String id, final RequestState state)
		{
			this.owner = owner;
			this.id = id;
			this.state = state;
		}

		/**
		 * A missing field, or a state name that is no RequestState constant, throws; loadRequests
		 * then stops, keeping what it already loaded.
		 */
		public Request(final GooglePlay owner, final JSONObject object) throws JSONException
		{
			this.owner = owner;
			this.id = object.getString("id");
			String reqState = object.getString("state");
			this.state = RequestState.valueOf(reqState);
		}
		
		/**
		 * Implementations call response.onComplete once, sometimes before returning.
		 */
		public abstract void send(Response response);
		
		/**
		 * Writes id, state and the type tag that create() reads back; subclasses add their own
		 * payload field.
		 */
		public JSONObject serialize() throws JSONException
		{
			JSONObject object = new JSONObject();
			object.put("id", this.id);
			object.put("state", this.state.toString());
			
			if(this instanceof AchievementRequest)
			{
				object.put("type", "achievement");
			}
			else if(this instanceof ScoreRequest)
			{
				object.put("type", "score");
			}
			else
			{		
				throw new JSONException("Unknown request type.");
			}
			
			return object;
		}
	}
	
	// Achievement request.
	private static class AchievementRequest extends Request
	{
		/**
		 * Progress as a fraction, where 1.0 means complete.
		 */
		public float percentage = 0.0f;
		
		public AchievementRequest(GooglePlay owner, String achievementID, float percentage)
		{
			super(owner, achievementID, RequestState.Created);
			this.percentage = percentage;
		}

		public AchievementRequest(GooglePlay owner, JSONObject object) throws JSONException
		{
			super(owner, object);
			this.percentage = (float)object.getDouble("percentage");
		}
		
		@Override
		public void send(final Response response)
		{
			// Update achievement.
			Achievement achievement = this.owner.findAchievement(id);
			// The achievement must be in the loaded list; otherwise the result is
			// STATUS_ACHIEVEMENT_UNKNOWN, which updateRequests marks Failed.
			if(achievement == null)
			{
				response.onComplete(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN, null);
				return;
			}

			PendingResult<Achievements.UpdateAchievementResult> result = null;
			if(achievement.getType() == Achievement.TYPE_INCREMENTAL)
			{
				int maxSteps = achievement.getTotalSteps();
				// Example: 0.5 of an achievement with 10 total steps gives round(5.0) = 5 steps,
				// while 0.04 of 10 rounds to 0 and completes as OK with no call.
				int steps = Math.round(this.percentage * maxSteps);
				if(steps == 0)
				{
					response.onComplete(GamesStatusCodes.STATUS_OK, null);
					return;
				}
				// setStepsImmediate sets the absolute step count instead of adding to it, so
				// sending the request again does not count its steps twice.
				result = Games.Achievements.setStepsImmediate(this.owner.m_ApiClient, id, steps);
			}
			else
			{
				// Standard achievements unlock only at 1.0 or more; lower progress completes as OK
				// without contacting the service, and the negated test sends NaN down this path
				// too.
				if(!(this.percentage >= 1.0f))
				{
					response.onComplete(GamesStatusCodes.STATUS_OK, null);
					return;
				}
				result = Games.Achievements.unlockImmediate(this.owner.m_ApiClient, id);
			}

			result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
		    {
		    	@Override
		    	public void onResult(Achievements.UpdateAchievementResult result) 
		    	{
		    		response.onComplete(result.getStatus().getStatusCode(), result);
		    	}
		    });
		}
		
		@Override
		public JSONObject serialize() throws JSONException
		{
			JSONObject object = super.serialize();
			object.put("percentage", this.percentage);
			return object;
		}
	}
	
	// Score request.
	private static class ScoreRequest extends Request
	{
		public long score = 0;
		
		public ScoreRequest(GooglePlay owner, String leaderboardID, long score)
		{
			super(owner, leaderboardID, RequestState.Created);
			this.score = score;
		}
		
		public ScoreRequest(GooglePlay owner, JSONObject object) throws JSONException
		{
			super(owner, object);
			this.score = object.getLong("score");
		}

		@Override
		public void send(final Response response) 
		{	
			// Submits right away and passes the service status through; the score itself is not
			// compared with anything here.
			Games.Leaderboards.submitScoreImmediate(this.owner.m_ApiClient, id, this.score)
			.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>()
			{
				@Override
				public void onResult(Leaderboards.SubmitScoreResult result)
				{
					response.onComplete(result.getStatus().getStatusCode(), result);
				}
			});
		}
		
		@Override
		public JSONObject serialize() throws JSONException
		{
			JSONObject object = super.serialize();
			object.put("score", this.score);
			return object;
		}
	}

	private void saveRequests()
	{
		// Rewrites the whole queue as {"requests":[...]} under REQUESTS_KEY, and apply() writes it
		// asynchronously. A serialization error is printed before anything is put, so the stored
		// copy stays unchanged.
		try
		{
			SharedPreferences.Editor editor = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
			
			JSONObject object = new JSONObject();
			JSONArray array = new JSONArray();
			for(int n = 0; n < m_Requests.size(); ++n)
			{
				Request request = m_Requests.get(n);
				array.put(request.serialize());
			}
			object.put("requests", array);
			
			editor.putString(REQUESTS_KEY, object.toString(4));
			editor.apply();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void loadRequests()
	{
		m_Requests = new ArrayList<Request>();
		
		try
		{
			SharedPreferences prefs = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
			// The default is an empty list, so a first run loads nothing.
			String value = prefs.getString(REQUESTS_KEY, "{\"requests\":[]}");
			
			JSONObject object = new JSONObject(value);
			JSONArray array = object.getJSONArray("requests");
			for(int n = 0; n < array.length(); ++n)
			{
				JSONObject entry = array.getJSONObject(n);
				// Request.create returns null for an unknown type; loading stops there, so the rest
				// of the array is not loaded.
				Request request = Request.create(this, entry);
				if(request == null) break;
				m_Requests.add(request);
				
				// A request stored while being sent has an unknown outcome, so it is queued to be
				// sent again.
				if(request.state == RequestState.Sending)
				{
					request.state = RequestState.Retry;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private Request findRequest(final String id)
	{
		// Returns the first request with this id across both request types, or null.
		for(int n = 0; n < m_Requests.size(); ++n)
		{
			Request request = m_Requests.get(n);
			if(request.id.equals(id))
			{
				return request;
			}
		}
		
		return null;
	}
	
	private void createAchievementRequest(final String achievementID, final float perc)
	{	
		// Example: with 0.6 queued, a report of 0.4 or 0.6 is dropped and 0.8 replaces it; the
		// replacement starts again as Created.
		AchievementRequest request = (AchievementRequest)findRequest(achievementID);
		if(request != null && request.percentage >= perc)
		{
			Log.d(TAG, String.format("%s: AchievementRequest ignored. One with greater progress is executing.", request.id));
			return;
		}

		// Remove old request, if any.
		if(request != null)
		{
			Log.d(TAG, String.format("%s: AchievementRequest replaced by new one.", request.id));
			m_Requests.remove(request);
		}
		else
		{
			Log.d(TAG, String.format("%s: AchievementRequest created.", achievementID));
		}

		request = new AchievementRequest(this, achievementID, perc);
		m_Requests.add(request);
		
		updateRequests();
	}
	
	private void createScoreRequest(final String leaderboardID, final long score)
	{
		// A new score always replaces the queued one for that leaderboard, whatever its value or
		// state.
		ScoreRequest request = (ScoreRequest)findRequest(leaderboardID);
		if(request != null)
		{
			Log.d(TAG, String.format("%s: ScoreRequest replaced by new one.", request.id));
			m_Requests.remove(request);
		}
		else
		{
			Log.d(TAG, String.format("%s: ScoreRequest created.", leaderboardID));
		}
		
		request = new ScoreRequest(this, leaderboardID, score);
		m_Requests.add(request);
		
		updateRequests();
	}
	
	private void updateRequests()
	{
		if(m_ApiClient == null || !m_ApiClient.isConnected())
		{
			// Only persist the requests if not connected.
			saveRequests();
			return;
		}
		
		// Loops over a copy, so entries can be removed from m_Requests during the loop.
		final ArrayList<Request> requests = new ArrayList<Request>();
		requests.addAll(m_Requests);
		
		// Execute pending requests.
		boolean dirty = false;
		for(int n = 0; n < requests.size(); ++n)
		{
			final Request request = requests.get(n);
			if(request.state == RequestState.Created || request.state == RequestState.Retry)
			{
				if(request.state == RequestState.Created)
					Log.d(TAG, String.format("%s: Sending request.", request.id));
				else
					Log.d(TAG, String.format("%s: Resending request.", request.id));
					
				// Mark as sending before the response, which may arrive immediately.
				request.state = RequestState.Sending;
				
				// Send.
				request.send(new Response()
				{
					@Override
					public void onComplete(int statusCode, Result result) 
					{					
						// Success is either a local OK with no result or a result whose status
						// succeeded. Example: a standard achievement at 0.5 completes with
						// STATUS_OK and a null result, so it becomes Send.
						if(result == null && statusCode == GamesStatusCodes.STATUS_OK ||
							result != null && result.getStatus().isSuccess())
						{
							request.state = RequestState.Send;
							Log.d(TAG, String.format("%s: Response: Completed.", request.id));
						}
						else if(result != null && result.getStatus().isInterrupted())
						{
							// An interrupted result is the only outcome kept for another try; it
							// is sent again at the next updateRequests while connected.
							String name = gamesStatusCodeToString(statusCode);
							request.state = RequestState.Retry;
							Log.d(TAG, String.format("%s: Response: Failed. Will retry later. Status: %s", request.id, name));
						}
						else 
						{	
							// Every other status, including an unknown achievement, ends as Failed
							// and is dropped on the next pass.
							String name = gamesStatusCodeToString(statusCode);
							request.state = RequestState.Failed;
							Log.d(TAG, String.format("%s: Response: Failed with status: %s", request.id, name));
						}
						
						// Saved inside the callback, because the state changes after this pass has
						// already saved.
						saveRequests();
					}
				});
				
				dirty = true;
			}
			else if(request.state == RequestState.Send)
			{
				Log.d(TAG, String.format("%s: Removing completed request.", request.id));
				// Completed requests stay in the list until the pass after their response, and are
				// removed here.
				m_Requests.remove(request);
				dirty = true;
			}
			else if(request.state == RequestState.Failed)
			{
				Log.d(TAG, String.format("%s: Removing failed request.", request.id));
				m_Requests.remove(request);
				dirty = true;
			}
		}
		
		// Persist changes, if any.
		if(dirty)
		{
			// The saved copy now matches the list with its Sending states and removals, so a
			// restart resends what was in flight.
			saveRequests();
		}
	}
	
	/* -----------------------------------------------------------------------------------------------
	 * Method helper `toString` methods.
	 * -----------------------------------------------------------------------------------------------*/
	private String getLastAccountName()
	{
		// null means no account is remembered, which makes connect() open the chooser.
		return m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).getString(STATE_LAST_ACCOUNT, null);
	}
	
	private void setLastAccountName(final String accountName)
	{
		// A null name removes the key, so the next connect asks for an account again.
		m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit().putString(STATE_LAST_ACCOUNT, accountName).commit();
	}
	
	private String connectionSuspendedErrorString(int cause)
	{
		// Names the two suspension causes; any other value is reported by its number.
		switch(cause)
		{
		case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
			return "CAUSE_SERVICE_DISCONNECTED";
		case GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST:
			return "CAUSE_NETWORK_LOST";
		}
		return Integer.toString(cause) + " is no known connection suspension cause.";
	}
	
	private String activityResultErrorString(int responseCode)
	{
		// The two platform codes are matched first, then the Games result codes; anything else is
		// reported by its number.
		switch(responseCode)
		{
		case Activity.RESULT_OK: return "RESULT_OK";
		case Activity.RESULT_CANCELED: return "RESULT_CANCELED";
		}
		
		switch(responseCode)
		{
		case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED: return "RESULT_SIGN_IN_FAILED";
		case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED: return "RESULT_APP_MISCONFIGURED";
		case GamesActivityResultCodes.RESULT_LICENSE_FAILED: return "RESULT_LICENSE_FAILED";
		case GamesActivityResultCodes.RESULT_LEFT_ROOM: return "RESULT_LEFT_ROOM";
		case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED: return "RESULT_RECONNECT_REQUIRED";
		case GamesActivityResultCodes.RESULT_NETWORK_FAILURE: return "RESULT_NETWORK_FAILURE";
		}
		
		return Integer.toString(responseCode) + " is no activity result.";
	}
	
	private String gamesStatusCodeToString(int gamesStatusCode)
	{
		// Turns status codes into their constant names for log lines; a code that matches none is
		// returned with its number.
		switch(gamesStatusCode) 
		{
		case GamesStatusCodes.STATUS_OK:
        	return "STATUS_OK";
		case GamesStatusCodes.STATUS_APP_MISCONFIGURED:
			return "STATUS_APP_MISCONFIGURED";
		case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:
			return "STATUS_CLIENT_RECONNECT_REQUIRED";
		case GamesStatusCodes.STATUS_GAME_NOT_FOUND:
			return "STATUS_GAME_NOT_FOUND";
		case GamesStatusCodes.STATUS_INTERNAL_ERROR:
			return "STATUS_INTERNAL_ERROR";
		case GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA:
			return "STATUS_NETWORK_ERROR_NO_DATA";
		case GamesStatusCodes.STATUS_INTERRUPTED:
			return "STATUS_INTERRUPTED";
		case GamesStatusCodes.STATUS_LICENSE_CHECK_FAILED:
			return "STATUS_LICENSE_CHECK_FAILED";
		case GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA:
			return "STATUS_NETWORK_ERROR_STALE_DATA";
		case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED:
			return "STATUS_NETWORK_ERROR_OPERATION_DEFERRED";
		case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED:
			return "STATUS_NETWORK_ERROR_OPERATION_FAILED";
		case GamesStatusCodes.STATUS_TIMEOUT:
			return "STATUS_TIMEOUT";
		case GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL:
			return "STATUS_ACHIEVEMENT_NOT_INCREMENTAL";
		case GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN:
			return "STATUS_ACHIEVEMENT_UNKNOWN";
		case GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED:
			return "STATUS_ACHIEVEMENT_UNLOCKED";
		case GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCK_FAILURE:
			return "STATUS_ACHIEVEMENT_UNLOCK_FAILURE";
		case GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED:
			return "STATUS_MATCH_ERROR_ALREADY_REMATCHED";
		case GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH:
			return "STATUS_MATCH_ERROR_INACTIVE_MATCH";
		case GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE:
			return "STATUS_MATCH_ERROR_INVALID_MATCH_STATE";
		case GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_RESULTS:
			return "STATUS_MATCH_ERROR_INVALID_MATCH_RESULTS";
		case GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE:
			return "STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE";
		case GamesStatusCodes.STATUS_MATCH_ERROR_LOCALLY_MODIFIED:
			return "STATUS_MATCH_ERROR_LOCALLY_MODIFIED";
		case GamesStatusCodes.STATUS_MATCH_ERROR_OUT_OF_DATE_VERSION:
			return "STATUS_MATCH_ERROR_OUT_OF_DATE_VERSION";
		case GamesStatusCodes.STATUS_MATCH_NOT_FOUND:
			return "STATUS_MATCH_NOT_FOUND";
		case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_CREATION_NOT_ALLOWED:
			return "STATUS_MULTIPLAYER_ERROR_CREATION_NOT_ALLOWED";
		case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_INVALID_MULTIPLAYER_TYPE:
			return "STATUS_MULTIPLAYER_ERROR_INVALID_MULTIPLAYER_TYPE";
		case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION:
			return "STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION";
		case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER:
			return "STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER";
		case GamesStatusCodes.STATUS_MULTIPLAYER_DISABLED:
			return "STATUS_MULTIPLAYER_DISABLED";
		case GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID:
			return "STATUS_INVALID_REAL_TIME_ROOM_ID";
		case GamesStatusCodes.STATUS_PARTICIPANT_NOT_CONNECTED:
			return "STATUS_PARTICIPANT_NOT_CONNECTED";
		case GamesStatusCodes.STATUS_REAL_TIME_CONNECTION_FAILED:
			return "STATUS_REAL_TIME_CONNECTION_FAILED";
		case GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED:
			return "STATUS_REAL_TIME_MESSAGE_SEND_FAILED";
		case GamesStatusCodes.STATUS_REAL_TIME_ROOM_NOT_JOINED:
			return "STATUS_REAL_TIME_ROOM_NOT_JOINED";
		case GamesStatusCodes.STATUS_REAL_TIME_INACTIVE_ROOM:
			return "STATUS_REAL_TIME_INACTIVE_ROOM";
		case 7007:
			return "STATUS_OPERATION_IN_FLIGHT";
        default:
        	return Integer.toString(gamesStatusCode) + " is not known status code.";
		}
	}
}
