// Stand-in for the Google Fit client (not served): a small working replacement, see README.
package com.google.android.gms.fitness.data;

public final class DataType
{
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType( "com.google.step_count.delta" );
    // Step deltas aggregate into step deltas.
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA;

    private final String m_strName;

    private DataType( String strName )
    {
        m_strName = strName;
    }

    public String getName()
    {
        return m_strName;
    }
}
