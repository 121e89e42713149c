/*
 * Stand-in for Google Play Games' Games entry point, answering from GamesStore. Calls through a
 * client that is not connected answer STATUS_CLIENT_RECONNECT_REQUIRED and change nothing. The
 * current player and account come from the account name the client was built with (none without
 * one). An update's answer read after its client disconnected is STATUS_INTERRUPTED. The achievements screen intent has action "com.google.android.gms.games.SHOW_ACHIEVEMENTS",
 * the leaderboards screen "com.google.android.gms.games.SHOW_LEADERBOARDS". Popups are not drawn.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;

public final class Games
{
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Players Players = new Players()
    {
        @Override
        public Player getCurrentPlayer(GoogleApiClient client)
        {
            String accountName = getCurrentAccountName(client);
            return accountName != null ? new Player(accountName) : null;
        }
    };

    public static final Achievements Achievements = new Achievements()
    {
        // forceReload is ignored: every load reads GamesStore as it stands, whereas the library
        // may answer from a local cache unless a reload is forced.
        @Override
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
        {
            final Status status = statusFor(client);
            final AchievementBuffer buffer = new AchievementBuffer(status.isSuccess() ? GamesStore.loadAchievements() : new ArrayList<Achievement>());
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult()
            {
                @Override
                public Status getStatus()
                {
                    return status;
                }

                @Override
                public AchievementBuffer getAchievements()
                {
                    return buffer;
                }
            });
        }

        @Override
        public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps)
        {
            Status status = statusFor(client);
            return updateResult(client, status.isSuccess() ? new Status(GamesStore.setSteps(id, numSteps)) : status);
        }

        @Override
        public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
        {
            Status status = statusFor(client);
            return updateResult(client, status.isSuccess() ? new Status(GamesStore.unlock(id)) : status);
        }

        @Override
        public Intent getAchievementsIntent(GoogleApiClient client)
        {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }

        private PendingResult<UpdateAchievementResult> updateResult(final GoogleApiClient client, final Status status)
        {
            return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult()
            {
                @Override
                public Status getStatus()
                {
                    return interruptedIfDisconnected(client, status);
                }
            });
        }
    };

    public static final Leaderboards Leaderboards = new Leaderboards()
    {
        @Override
        public PendingResult<SubmitScoreResult> submitScoreImmediate(final GoogleApiClient client, String leaderboardId, long score)
        {
            final Status status = statusFor(client);
            if (status.isSuccess())
            {
                GamesStore.submitScore(leaderboardId, score);
            }
            return new PendingResult<SubmitScoreResult>(new SubmitScoreResult()
            {
                @Override
                public Status getStatus()
                {
                    return interruptedIfDisconnected(client, status);
                }
            });
        }

        @Override
        public Intent getAllLeaderboardsIntent(GoogleApiClient client)
        {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }
    };

    private Games()
    {
    }

    public static PendingResult<Status> signOut(GoogleApiClient client)
    {
        return new PendingResult<Status>(statusFor(client));
    }

    public static void setViewForPopups(GoogleApiClient client, View view)
    {
    }

    public static String getCurrentAccountName(GoogleApiClient client)
    {
        return client != null ? client.getAccountName() : null;
    }

    /** An answer read after its client disconnected was interrupted on its way back. */
    private static Status interruptedIfDisconnected(GoogleApiClient client, Status status)
    {
        return status.isSuccess() && !client.isConnected() ? new Status(GamesStatusCodes.STATUS_INTERRUPTED) : status;
    }

    private static Status statusFor(GoogleApiClient client)
    {
        boolean connected = client != null && client.isConnected();
        return new Status(connected ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
    }
}
