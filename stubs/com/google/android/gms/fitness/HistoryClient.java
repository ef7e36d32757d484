// Stand-in for the Google Fit client (not served): a small working replacement, see README.
// The app's step history is kept for the application in memory: insertData adds step deltas, and
// readData aggregates them into the request's time buckets, as the Fit service would.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class HistoryClient
{
    private static final Map<Context, List<DataPoint>> s_mapHistory = new WeakHashMap<>();

    private final List<DataPoint> m_arHistory;

    HistoryClient( Context rAppContext )
    {
        synchronized( s_mapHistory )
        {
            List<DataPoint> arHistory = s_mapHistory.get( rAppContext );
            if( arHistory == null )
            {
                arHistory = Collections.synchronizedList( new ArrayList<>() );
                s_mapHistory.put( rAppContext, arHistory );
            }
            m_arHistory = arHistory;
        }
    }

    public Task<Void> insertData( DataSet rDataSet )
    {
        m_arHistory.addAll( rDataSet.getDataPoints() );
        // The task is already complete when it is returned, whereas a task from the real client
        // completes only after the Fit service answers.
        return Tasks.forResult( null );
    }

    public Task<DataReadResponse> readData( DataReadRequest rRequest )
    {
        long lStart = rRequest.getStartTime( TimeUnit.MILLISECONDS );
        long lEnd = rRequest.getEndTime( TimeUnit.MILLISECONDS );
        long lSlice = rRequest.getBucketDuration( TimeUnit.MILLISECONDS );
        List<Bucket> arBuckets = new ArrayList<>();
        for( long lFrom = lStart; lFrom < lEnd; lFrom += lSlice )
        {
            long lTo = Math.min( lFrom + lSlice, lEnd );
            List<DataSet> arDataSets = new ArrayList<>();
            for( DataType rType : rRequest.getAggregatedDataTypes() )
            {
                arDataSets.add( Aggregate( rType, lFrom, lTo ) );
            }
            arBuckets.add( new Bucket( lFrom, lTo, arDataSets ) );
        }
        return Tasks.forResult( new DataReadResponse( arBuckets ) );
    }

    // One point with the sum of the deltas that start in [lFrom, lTo), or none when there are none.
    private DataSet Aggregate( DataType rType, long lFrom, long lTo )
    {
        DataSource rSource = new DataSource.Builder().setDataType( rType ).setType( DataSource.TYPE_DERIVED ).build();
        DataSet.Builder rBuilder = DataSet.builder( rSource );
        int nSteps = 0;
        boolean bFound = false;
        synchronized( m_arHistory )
        {
            for( DataPoint rPoint : m_arHistory )
            {
                long lTime = rPoint.getStartTime( TimeUnit.MILLISECONDS );
                if( rPoint.getDataType() == rType && lTime >= lFrom && lTime < lTo )
                {
                    nSteps += rPoint.getValue( Field.FIELD_STEPS ).asInt();
                    bFound = true;
                }
            }
        }
        if( bFound )
        {
            rBuilder.add( DataPoint.builder( rSource ).setField( Field.FIELD_STEPS, nSteps ).setTimeInterval( lFrom, lTo, TimeUnit.MILLISECONDS ).build() );
        }
        return rBuilder.build();
    }
}
