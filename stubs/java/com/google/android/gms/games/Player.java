/*
 * Stand-in for Google Play Games' Player: the player of a signed-in account. The player id is the
 * account name; the display name is the account name up to its '@'.
 */
package com.google.android.gms.games;

public final class Player
{
    private final String m_AccountName;

    Player(String accountName)
    {
        m_AccountName = accountName;
    }

    public String getPlayerId()
    {
        return m_AccountName;
    }

    public String getDisplayName()
    {
        int at = m_AccountName.indexOf('@');
        return at >= 0 ? m_AccountName.substring(0, at) : m_AccountName;
    }
}
