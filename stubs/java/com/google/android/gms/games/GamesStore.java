/*
 * Stand-in for the Play Games server's record of this game, kept per process; Games answers its
 * calls from here. An achievement exists only once defineAchievement has defined it (hidden or
 * revealed, no steps done), so by default a load answers none. Steps never go down, and reaching
 * the total unlocks an incremental achievement. Submitted scores are kept per leaderboard in the
 * order they arrived; getSubmittedScores reads them.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GamesStore
{
    private static final Map<String, Achievement> s_Achievements = new LinkedHashMap<String, Achievement>();
    private static final Map<String, List<Long>> s_Scores = new HashMap<String, List<Long>>();

    private GamesStore()
    {
    }

    /**
     * Defines (or redefines) an achievement; type is Achievement.TYPE_STANDARD or TYPE_INCREMENTAL,
     * state Achievement.STATE_HIDDEN or STATE_REVEALED.
     */
    public static synchronized void defineAchievement(String id, int type, int state, int totalSteps)
    {
        s_Achievements.put(id, new StoredAchievement(id, type, state, totalSteps, 0));
    }

    /** The scores submitted to a leaderboard, oldest first; empty when there are none. */
    public static synchronized List<Long> getSubmittedScores(String leaderboardId)
    {
        List<Long> scores = s_Scores.get(leaderboardId);
        return scores != null ? new ArrayList<Long>(scores) : new ArrayList<Long>();
    }

    static synchronized List<Achievement> loadAchievements()
    {
        return new ArrayList<Achievement>(s_Achievements.values());
    }

    static synchronized int setSteps(String id, int numSteps)
    {
        Achievement achievement = s_Achievements.get(id);
        if (achievement == null)
        {
            return GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
        }
        if (achievement.getType() != Achievement.TYPE_INCREMENTAL)
        {
            return GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
        }
        int total = achievement.getTotalSteps();
        int steps = Math.max(achievement.getCurrentSteps(), Math.min(numSteps, total));
        int state = steps >= total ? Achievement.STATE_UNLOCKED : achievement.getState();
        s_Achievements.put(id, new StoredAchievement(id, achievement.getType(), state, total, steps));
        return GamesStatusCodes.STATUS_OK;
    }

    static synchronized int unlock(String id)
    {
        Achievement achievement = s_Achievements.get(id);
        if (achievement == null)
        {
            return GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
        }
        int total = achievement.getTotalSteps();
        int steps = achievement.getType() == Achievement.TYPE_INCREMENTAL ? total : achievement.getCurrentSteps();
        s_Achievements.put(id, new StoredAchievement(id, achievement.getType(), Achievement.STATE_UNLOCKED, total, steps));
        return GamesStatusCodes.STATUS_OK;
    }

    static synchronized void submitScore(String leaderboardId, long score)
    {
        List<Long> scores = s_Scores.get(leaderboardId);
        if (scores == null)
        {
            scores = new ArrayList<Long>();
            s_Scores.put(leaderboardId, scores);
        }
        scores.add(score);
    }

    /** An unchanging snapshot; updates replace it, so loaded buffers keep what they were given. */
    private static final class StoredAchievement implements Achievement
    {
        private final String m_Id;
        private final int m_Type;
        private final int m_State;
        private final int m_TotalSteps;
        private final int m_CurrentSteps;

        StoredAchievement(String id, int type, int state, int totalSteps, int currentSteps)
        {
            m_Id = id;
            m_Type = type;
            m_State = state;
            m_TotalSteps = totalSteps;
            m_CurrentSteps = currentSteps;
        }

        @Override
        public String getAchievementId()
        {
            return m_Id;
        }

        @Override
        public int getState()
        {
            return m_State;
        }

        @Override
        public int getType()
        {
            return m_Type;
        }

        @Override
        public int getTotalSteps()
        {
            return m_TotalSteps;
        }

        @Override
        public int getCurrentSteps()
        {
            return m_CurrentSteps;
        }
    }
}
