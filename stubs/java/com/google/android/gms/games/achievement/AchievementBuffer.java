/*
 * Stand-in for Google Play Games' AchievementBuffer: the achievements a load answered with.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public final class AchievementBuffer
{
    private final List<Achievement> m_Achievements;

    public AchievementBuffer(List<Achievement> achievements)
    {
        m_Achievements = new ArrayList<Achievement>(achievements);
    }

    public int getCount()
    {
        return m_Achievements.size();
    }

    public Achievement get(int position)
    {
        return m_Achievements.get(position);
    }

    /** Releases the buffer: it holds no achievements from then on. */
    public void release()
    {
        m_Achievements.clear();
    }
}
