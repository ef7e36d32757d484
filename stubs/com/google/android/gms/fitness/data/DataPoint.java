// Stand-in for the Google Fit client (not served): a small working replacement, see README.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint
{
    private final DataSource m_rSource;
    private final Map<Field, Value> m_mapValues;
    private final long m_lStartMillis;

    private DataPoint( Builder rBuilder )
    {
        m_rSource = rBuilder.m_rSource;
        m_mapValues = new HashMap<>( rBuilder.m_mapValues );
        m_lStartMillis = rBuilder.m_lStartMillis;
    }

    public static Builder builder( DataSource rSource )
    {
        return new Builder( rSource );
    }

    public DataType getDataType()
    {
        return m_rSource.getDataType();
    }

    public Value getValue( Field rField )
    {
        return m_mapValues.get( rField );
    }

    public long getStartTime( TimeUnit rUnit )
    {
        return rUnit.convert( m_lStartMillis, TimeUnit.MILLISECONDS );
    }

    public static class Builder
    {
        private final DataSource m_rSource;
        private final Map<Field, Value> m_mapValues = new HashMap<>();
        private long m_lStartMillis;

        private Builder( DataSource rSource )
        {
            m_rSource = rSource;
        }

        public Builder setField( Field rField, int nValue )
        {
            m_mapValues.put( rField, new Value( nValue ) );
            return this;
        }

        // A delta is placed in time by its start.
        public Builder setTimeInterval( long lStart, long lEnd, TimeUnit rUnit )
        {
            // lEnd is dropped here and a point keeps only its start, whereas the real builder
            // stores both ends of the interval.
            m_lStartMillis = rUnit.toMillis( lStart );
            return this;
        }

        public DataPoint build()
        {
            return new DataPoint( this );
        }
    }
}
