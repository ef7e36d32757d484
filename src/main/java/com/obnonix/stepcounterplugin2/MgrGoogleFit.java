/*
 * Reads step counts from the Google Fit history API for a Unity game and reports them back through
 * UnityPlayer.UnitySendMessage. CheckPermission and GoogleFitSignIn each build the shared
 * FitnessOptions on first use, asking for read access to aggregated step count deltas. They then
 * check or request that access for the current Unity activity. RequestTotalStep saves the Unity
 * callback target in fields, starts an asynchronous read split into daily buckets, and registers
 * this object as the completion listener. onComplete later sums the buckets and sends the total as
 * a string to that saved target.
 */
package com.obnonix.stepcounterplugin2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MgrGoogleFit implements OnCompleteListener<DataReadResponse>
{
    /**
     * Request code passed to GoogleSignIn.requestPermissions; the permission outcome reaches the
     * current Unity activity tagged with this value.
     */
    int GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 0x0005;
    /**
     * Built lazily by CheckPermission or GoogleFitSignIn and reused afterwards; it stays null
     * until one of them runs.
     */
    FitnessOptions m_rFitnessOptions;
    /**
     * Unity object and method named by the latest RequestTotalStep and read by onComplete, so a
     * later request replaces the target of any reply still pending.
     */
    private String m_strCallbackObjName = null;
    private String m_strCallbackFuncName = null;

    // -------------------------------------------------------------------------
    public boolean CheckPermission()
    {
        // Same lazy build as in GoogleFitSignIn, so either method may be called first and both use
        // identical options.
        if( m_rFitnessOptions == null )
        {
            FitnessOptions.Builder builder = FitnessOptions.builder();
            builder.addDataType( DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ );
            m_rFitnessOptions = builder.build();
        }
        // The account returned for these options is tested with hasPermissions, so the result is
        // true only when its granted access covers the options.
        final GoogleSignInAccount account = GoogleSignIn.getAccountForExtension( UnityPlayer.currentActivity, m_rFitnessOptions );
        if( GoogleSignIn.hasPermissions( account, m_rFitnessOptions ) == true )
        {
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    public void GoogleFitSignIn()
    {
        if( m_rFitnessOptions == null )
        {
            FitnessOptions.Builder builder = FitnessOptions.builder();
            builder.addDataType( DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ );
            m_rFitnessOptions = builder.build();
        }
        UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "MgrGoogleFit, GoogleFitSignIn" );
        final GoogleSignInAccount account = GoogleSignIn.getAccountForExtension( UnityPlayer.currentActivity, m_rFitnessOptions );
        // The permission screen is shown only when access is missing; when it is already granted,
        // the method only logs.
        if( GoogleSignIn.hasPermissions( account, m_rFitnessOptions ) == false )
        {
            GoogleSignIn.requestPermissions( UnityPlayer.currentActivity, GOOGLE_FIT_PERMISSIONS_REQUEST_CODE, account, m_rFitnessOptions );
        }
    }

    // -------------------------------------------------------------------------
    public boolean RequestTotalStep( long lStartTime, long lEndTime, String strCallbackObjName, String strCallbackFuncName )
    {
        m_strCallbackObjName = strCallbackObjName;
        m_strCallbackFuncName = strCallbackFuncName;

        Activity rActivity = UnityPlayer.currentActivity;
        // Times are taken as epoch seconds and split into one-day buckets; for example, start 0
        // and end 172800 give two buckets, each summed separately in onComplete.
        DataReadRequest dataReadRequest = new DataReadRequest.Builder().aggregate( DataType.AGGREGATE_STEP_COUNT_DELTA ).setTimeRange( lStartTime, lEndTime, TimeUnit.SECONDS ).bucketByTime( 1, TimeUnit.DAYS ).build();

        // Returning false here means no read is started and onComplete never runs, so Unity gets
        // no message for this request.
        if( CheckPermission() == false )
        {
            UtilLogFile.WriteLogFile( rActivity, "MgrGoogleFit, リクエストしたがパーミッションがない" );
            return false;
        }
        // Looked up after CheckPermission, which builds the fitness options on first use.
        final GoogleSignInAccount account = GoogleSignIn.getAccountForExtension( rActivity, m_rFitnessOptions );
        {
            UtilLogFile.WriteLogFile( rActivity, "MgrGoogleFit, リクエスト:" + lStartTime + " to " + lEndTime );
            // readData runs asynchronously, so this method returns true as soon as the read is
            // queued, and the total arrives later through onComplete.
            Fitness.getHistoryClient( rActivity, account ).readData( dataReadRequest ).addOnCompleteListener( this );
        }
        return true;
    }

    // -------------------------------------------------------------------------
    @Override
    public void onComplete( Task<DataReadResponse> task )
    {
        if( task.isSuccessful() == false )
        {
            // A failed read answers "-1", so Unity can tell it from a step total.
            Log.d( "MgrGoogleFit", "歩数取得失敗" );
            UnityPlayer.UnitySendMessage( m_strCallbackObjName, m_strCallbackFuncName, "-1" );
            return;
        }
        Activity rActivity = UnityPlayer.currentActivity;
        DataReadResponse dataReadResult = task.getResult();

        // Running sum of the steps in each bucket; buckets with no data points add nothing, so a
        // range with no recorded steps yields 0.
        int total = 0;
        List<Bucket> buckets = dataReadResult.getBuckets();
        for( Bucket bucket : buckets )
        {
            DataSet dataSet = bucket.getDataSet( DataType.AGGREGATE_STEP_COUNT_DELTA );

            List<DataPoint> dataPoints = dataSet.getDataPoints();

            if( dataPoints.size() > 0 )
            {
                // Each aggregated bucket is read through its first data point only.
                DataPoint dataPoint = dataPoints.get( 0 );
                Value value = dataPoint.getValue( Field.FIELD_STEPS );
                // Current time in seconds, logged next to the bucket bounds because
                // Timestamp2JPDate expects seconds.
                long nSecond = System.currentTimeMillis() / 1000L;
                String strTime = " Now:" + UtilLogFile.Timestamp2JPDate( nSecond ) + " Time:" + UtilLogFile.Timestamp2JPDate( bucket.getStartTime( TimeUnit.SECONDS ) ) + " ～ " + UtilLogFile.Timestamp2JPDate( bucket.getEndTime( TimeUnit.SECONDS ) );
                UtilLogFile.WriteLogFile( rActivity, "GFStepRecord: Steps:" + value.asInt() + strTime );
                total += value.asInt();
            }
        }
        // Sent as a decimal string; for example, buckets of 1200 and 3400 steps send "4600".
        String strTotal = "" + total;
        UnityPlayer.UnitySendMessage( m_strCallbackObjName, m_strCallbackFuncName, strTotal );
    }

    // -------------------------------------------------------------------------
    private void WriteDataSource( Context rContext, DataSource rDataSource, int nStep )
    {
        // Writes each DataSource property on its own log line after the step value; the data type
        // name becomes an empty string when there is none.
        UtilLogFile.WriteLogFile( rContext, "Value:" + nStep );
        UtilLogFile.WriteLogFile( rContext, "getAppPackageName:" + rDataSource.getAppPackageName() );
        UtilLogFile.WriteLogFile( rContext, "getStreamIdentifier" + rDataSource.getStreamIdentifier() );
        UtilLogFile.WriteLogFile( rContext, "getStreamName:" + rDataSource.getStreamName() );
        UtilLogFile.WriteLogFile( rContext, "getDataType().getName():" + ( rDataSource.getDataType() != null ? rDataSource.getDataType().getName() : "" ) );
        // Manufacturer and model are logged only when the source reports a device.
        if( rDataSource.getDevice() != null )
        {
            UtilLogFile.WriteLogFile( rContext, "getDevice().getManufacturer():" + rDataSource.getDevice().getManufacturer() );
            UtilLogFile.WriteLogFile( rContext, "getDevice().getModel():" + rDataSource.getDevice().getModel() );
        }
        UtilLogFile.WriteLogFile( rContext, "getType():" + rDataSource.getType() );
    }
}
