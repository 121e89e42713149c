/*
 * Stand-in for Google Play Games' Achievements API (reached as Games.Achievements).
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * The library also offers increment, reveal and non-immediate calls; this stub has none.
 */
public interface Achievements
{
    interface LoadAchievementsResult extends Result
    {
        AchievementBuffer getAchievements();
    }

    interface UpdateAchievementResult extends Result
    {
    }

    PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);

    PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps);

    PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id);

    Intent getAchievementsIntent(GoogleApiClient client);
}
