// Stand-in for the Google Fit client (not served): a small working replacement, see README.
package com.google.android.gms.fitness.data;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds a start and end in milliseconds with their data sets; getDataSet gives null for an absent
 * type.
 */
public final class Bucket
{
    private final long m_lStartMillis;
    private final long m_lEndMillis;
    private final List<DataSet> m_arDataSets;

    public Bucket( long lStartMillis, long lEndMillis, List<DataSet> arDataSets )
    {
        m_lStartMillis = lStartMillis;
        m_lEndMillis = lEndMillis;
        m_arDataSets = arDataSets;
    }

    public long getStartTime( TimeUnit rUnit )
    {
        return rUnit.convert( m_lStartMillis, TimeUnit.MILLISECONDS );
    }

    public long getEndTime( TimeUnit rUnit )
    {
        return rUnit.convert( m_lEndMillis, TimeUnit.MILLISECONDS );
    }

    public DataSet getDataSet( DataType rType )
    {
        for( DataSet rDataSet : m_arDataSets )
        {
            if( rDataSet.getDataType() == rType )
            {
                return rDataSet;
            }
        }
        return null;
    }
}
