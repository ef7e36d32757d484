// Stand-in for the Google Fit client (not served): a small working replacement, see README.
package com.google.android.gms.fitness.data;

public final class Field
{
    public static final Field FIELD_STEPS = new Field( "steps" );

    private final String m_strName;

    private Field( String strName )
    {
        m_strName = strName;
    }
}
