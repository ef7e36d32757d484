// Stand-in for the Google Fit client (not served): a small working replacement, see README.
package com.google.android.gms.fitness.data;

public final class Value
{
    private final int m_nValue;

    Value( int nValue )
    {
        m_nValue = nValue;
    }

    public int asInt()
    {
        return m_nValue;
    }
}
