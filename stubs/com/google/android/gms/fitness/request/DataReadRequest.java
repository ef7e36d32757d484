// Stand-in for the Google Fit client (not served): a small working replacement, see README.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest
{
    private final List<DataType> m_arAggregated;
    private final long m_lStartMillis;
    private final long m_lEndMillis;
    private final long m_lBucketMillis;

    private DataReadRequest( Builder rBuilder )
    {
        m_arAggregated = new ArrayList<>( rBuilder.m_arAggregated );
        m_lStartMillis = rBuilder.m_lStartMillis;
        m_lEndMillis = rBuilder.m_lEndMillis;
        m_lBucketMillis = rBuilder.m_lBucketMillis;
    }

    public List<DataType> getAggregatedDataTypes()
    {
        return m_arAggregated;
    }

    public long getStartTime( TimeUnit rUnit )
    {
        return rUnit.convert( m_lStartMillis, TimeUnit.MILLISECONDS );
    }

    public long getEndTime( TimeUnit rUnit )
    {
        return rUnit.convert( m_lEndMillis, TimeUnit.MILLISECONDS );
    }

    public long getBucketDuration( TimeUnit rUnit )
    {
        return rUnit.convert( m_lBucketMillis, TimeUnit.MILLISECONDS );
    }

    public static class Builder
    {
        private final List<DataType> m_arAggregated = new ArrayList<>();
        private long m_lStartMillis;
        private long m_lEndMillis;
        private long m_lBucketMillis;

        public Builder aggregate( DataType rType )
        {
            m_arAggregated.add( rType );
            return this;
        }

        public Builder setTimeRange( long lStart, long lEnd, TimeUnit rUnit )
        {
            m_lStartMillis = rUnit.toMillis( lStart );
            m_lEndMillis = rUnit.toMillis( lEnd );
            return this;
        }

        public Builder bucketByTime( int nDuration, TimeUnit rUnit )
        {
            m_lBucketMillis = rUnit.toMillis( nDuration );
            return this;
        }

        public DataReadRequest build()
        {
            // This checks only the bucket duration. The real builder also rejects a request that
            // has no data type or whose time range is missing or reversed. Here an unset range of
            // 0 to 0 gives no buckets at all.
            if( m_lBucketMillis <= 0 )
            {
                throw new IllegalStateException( "a bucket duration is needed" );
            }
            return new DataReadRequest( this );
        }
    }
}
