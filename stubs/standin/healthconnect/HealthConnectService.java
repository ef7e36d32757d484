// Stand-in for the phone's Health Connect service (the system service "healthconnect", which
// Robolectric lacks): a plain replacement that a run registers with
// ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, standIn).
// It holds the step records that the run gives it and answers aggregateRecords for the steps total.
package standin.healthconnect;

import android.content.AttributionSource;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.aidl.AggregateDataRequestParcel;
import android.health.connect.aidl.AggregateDataResponseParcel;
import android.health.connect.aidl.IAggregateRecordsResponseCallback;
import android.health.connect.aidl.IHealthConnectService;
import android.os.RemoteException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthConnectService extends IHealthConnectService.Default
{
    /** The aggregate id of the steps total (StepsRecord's COUNT_TOTAL). */
    public static final int STEPS_COUNT_TOTAL = 2;

    private final List<long[]> m_arSteps = new ArrayList<>();

    /** A steps record: its start and end in epoch milliseconds, and its count. */
    public synchronized void addSteps( long lStartMillis, long lEndMillis, long lCount )
    {
        m_arSteps.add( new long[] { lStartMillis, lEndMillis, lCount } );
    }

    @Override
    public void aggregateRecords( AttributionSource rSource, AggregateDataRequestParcel rRequest, IAggregateRecordsResponseCallback rCallback ) throws RemoteException
    {
        long lStart = rRequest.getStartTime();
        long lEnd = rRequest.getEndTime();
        Duration rDuration = rRequest.getDuration();
        long lSlice = rDuration == null ? lEnd - lStart : rDuration.toMillis();
        List<AggregateRecordsResponse<?>> arResponses = new ArrayList<>();
        for( long lFrom = lStart; lFrom < lEnd; lFrom += lSlice )
        {
            Map<Integer, AggregateResult<?>> mapResults = new HashMap<>();
            for( int nId : rRequest.getAggregateIds() )
            {
                Long lSum = nId == STEPS_COUNT_TOTAL ? SumSteps( lFrom, Math.min( lFrom + lSlice, lEnd ) ) : null;
                if( lSum != null )
                {
                    mapResults.put( nId, new AggregateResult<>( lSum ) );
                }
            }
            arResponses.add( new AggregateRecordsResponse<>( mapResults ) );
        }
        AggregateDataResponseParcel rParcel = new AggregateDataResponseParcel( arResponses );
        if( rDuration != null )
        {
            rParcel.setDuration( rDuration, rRequest.getTimeRangeFilter() );
        }
        rCallback.onResult( rParcel );
    }

    // The sum of the records that lie in [lFrom, lTo), or null when none does.
    private synchronized Long SumSteps( long lFrom, long lTo )
    {
        Long lSum = null;
        for( long[] arRecord : m_arSteps )
        {
            if( arRecord[0] >= lFrom && arRecord[1] <= lTo )
            {
                lSum = ( lSum == null ? 0 : lSum ) + arRecord[2];
            }
        }
        return lSum;
    }
}
