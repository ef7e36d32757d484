/*
 * Exposes step data to Unity from three sources (Google Fit, the on-device step counter sensor and
 * Health Connect) and gives access to the shared log file. Each manager is created lazily on first
 * use. The Google Fit manager is held in a static field shared by every instance, while the sensor
 * and Health Connect managers belong to this instance. Queries that finish later report through
 * UnityPlayer.UnitySendMessage to a caller-named object and method. The Health Connect callbacks
 * are Kotlin function types, so each lambda ends by returning Unit.INSTANCE.
 */
package com.obnonix.stepcounterplugin2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import kotlin.Unit;

public class StepCounterPlugin
{
    /**
     * Static, so every plugin instance reuses one Google Fit manager and its saved callback
     * target.
     */
    public static MgrGoogleFit m_rMgrGoogleFit;
    /**
     * Set by StartStepCountSensor and cleared by StopStepCountSensor; null means the sensor is not
     * running.
     */
    private MgrSensorStep m_rSensorStepForClient = null;
    /**
     * Created and initialised on the first Health Connect call; it is kept even when Init returns
     * false, so later calls skip Init and use it as it is.
     */
    private MgrHealthConnect m_rHealthConnect = null;
    /**
     * Summary of the last Health Connect step read, or an initialisation error, returned by
     * GetStepCounterPluginLog.
     */
    private String m_strLog = "";

    // -------------------------------------------------------------------------
    public boolean CheckGoogleFitSignIn()
    {
        if( m_rMgrGoogleFit == null )
        {
            m_rMgrGoogleFit = new MgrGoogleFit();
        }
        return m_rMgrGoogleFit.CheckPermission();
    }

    // -------------------------------------------------------------------------
    public void RequestGoogleFitSignIn()
    {
        if( m_rMgrGoogleFit == null )
        {
            m_rMgrGoogleFit = new MgrGoogleFit();
        }
        m_rMgrGoogleFit.GoogleFitSignIn();
    }

    // -------------------------------------------------------------------------
    public void GetGoogleFitStep( long lStartTime, long lEndTime,  String strCallbackObjName, String strCallbackFuncName )
    {
        if( m_rMgrGoogleFit == null )
        {
            m_rMgrGoogleFit = new MgrGoogleFit();
        }
        // The boolean from RequestTotalStep is dropped; without permission, Unity receives no
        // callback for this call.
        m_rMgrGoogleFit.RequestTotalStep( lStartTime, lEndTime, strCallbackObjName, strCallbackFuncName );
    }

    // -------------------------------------------------------------------------
    public void StartStepCountSensor()
    {
        // Each call builds a fresh manager, after unregistering the one that an earlier call left.
        StopStepCountSensor();
        m_rSensorStepForClient = new MgrSensorStep();
        m_rSensorStepForClient.Start( UnityPlayer.currentActivity );
    }

    // -------------------------------------------------------------------------
    public void StopStepCountSensor()
    {
        if( m_rSensorStepForClient == null )
        {
            return;
        }
        // Stop unregisters the listener before the reference is dropped, so the old manager
        // receives no further sensor events.
        m_rSensorStepForClient.Stop();
        m_rSensorStepForClient = null;
    }

    // -------------------------------------------------------------------------
    public boolean IsAvailableStepCountSensor()
    {
        if( m_rSensorStepForClient == null )
        {
            // False before any start, so availability is known only after StartStepCountSensor.
            return false;
        }
        return m_rSensorStepForClient.m_bAvailable;
    }

    // -------------------------------------------------------------------------
    public int GetStepSensorDirectCount()
    {
        // Returns 0 when the sensor is not started and -1 when it was started without a sensor;
        // otherwise it returns the latest raw count.
        if( m_rSensorStepForClient == null )
        {
            return 0;
        }
        return m_rSensorStepForClient.ReadDirectValue();
    }

    // -------------------------------------------------------------------------
    public String GetSensorList()
    {
        // The list comes from the SensorManager, so it needs no started sensor.
        if( m_rSensorStepForClient == null )
        {
            return new MgrSensorStep().GetSensorList( UnityPlayer.currentActivity );
        }
        return m_rSensorStepForClient.GetSensorList( UnityPlayer.currentActivity );
    }

    // -------------------------------------------------------------------------
    public boolean IsHealthConnectInstalled()
    {
        UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "IsHealthConnectInstalled Call0" );
        if( m_rHealthConnect == null )
        {
            UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "IsHealthConnectInstalled Call1" );
            m_rHealthConnect = new MgrHealthConnect();
            // If Init returns false, this call answers false without checking installation.
            if( m_rHealthConnect.Init( UnityPlayer.currentActivity ) == false )
            {
                UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "IsHealthConnectInstalled Call2" );
                return false;
            }
        }
        UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "IsHealthConnectInstalled Call" );
        return m_rHealthConnect.IsInstalled( UnityPlayer.currentActivity );
    }

    // -------------------------------------------------------------------------
    public void IsGrantedHealthConnectPermission( String strCallbackObjName, String strCallbackFuncName )
    {
        UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "IsGrantedHealthConnectPermission Call0" );
        if( m_rHealthConnect == null )
        {
            UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "IsGrantedHealthConnectPermission Call1" );
            m_rHealthConnect = new MgrHealthConnect();
            if( m_rHealthConnect.Init( UnityPlayer.currentActivity ) == false )
            {
                UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "IsGrantedHealthConnectPermission Call2" );
                // Sends the literal "false" when Init fails, the same text a callback reporting no
                // permission would give.
                UnityPlayer.UnitySendMessage( strCallbackObjName, strCallbackFuncName, "false" );
                return;
            }
        }
        UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "IsGrantedHealthConnectPermission Call" );
        // The answer arrives later through the callback, as "true" or "false" from
        // Boolean.toString.
        m_rHealthConnect.IsGrantedPermission( UnityPlayer.currentActivity, ( Boolean bGranted ) -> {
            UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "IsGrantedHealthConnectPermission Return" );
            UnityPlayer.UnitySendMessage( strCallbackObjName, strCallbackFuncName, bGranted.toString() );
            return Unit.INSTANCE;
        });
    }

    // -------------------------------------------------------------------------
    public void RequestHealthConnectPermission( String strCallbackObjName, String strCallbackFuncName )
    {
        Activity rActivity = UnityPlayer.currentActivity;
        // The permission screen runs in a separate activity; the callback names and a mode travel
        // to it as intent extras.
        Intent rIntent = new Intent( rActivity, HealthConnectPermissionRequestActivity.class );
        rIntent.putExtra( "CallbackObjName", strCallbackObjName );
        rIntent.putExtra( "CallbackFuncName", strCallbackFuncName );
        rIntent.putExtra( "Mode", HealthConnectPermissionRequestActivity.E_MODE_PERMISSION );
        rActivity.startActivity( rIntent );
    }

    // -------------------------------------------------------------------------
    public void RequestHealthConnectDataManagePopup( String strCallbackObjName, String strCallbackFuncName )
    {
        Activity rActivity = UnityPlayer.currentActivity;
        Intent rIntent = new Intent( rActivity, HealthConnectPermissionRequestActivity.class );
        rIntent.putExtra( "CallbackObjName", strCallbackObjName );
        rIntent.putExtra( "CallbackFuncName", strCallbackFuncName );
        rIntent.putExtra( "Mode", HealthConnectPermissionRequestActivity.E_MODE_MANAGE_DATA );
        // Same launch as RequestHealthConnectPermission; only the Mode extra differs.
        rActivity.startActivity( rIntent );
    }

    // -------------------------------------------------------------------------
    public void RevokeHealthConnectPermission( String strCallbackObjName, String strCallbackFuncName )
    {
        if( m_rHealthConnect == null )
        {
            m_rHealthConnect = new MgrHealthConnect();
            if( m_rHealthConnect.Init( UnityPlayer.currentActivity ) == false )
            {
                UnityPlayer.UnitySendMessage( strCallbackObjName, strCallbackFuncName, "false" );
                return;
            }
        }
        UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "RevokeHealthConnectPermission Call" );
        // The revoke result is sent as "true" or "false" once the callback runs.
        m_rHealthConnect.RevokePermission( ( Boolean bRevoke ) -> {
            UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "RevokeHealthConnectPermission Return" );
            UnityPlayer.UnitySendMessage( strCallbackObjName, strCallbackFuncName, bRevoke.toString() );
            return Unit.INSTANCE;
        });
    }

    // -------------------------------------------------------------------------
    public void GetHealthConnectStep( long lOffsetStartTime, long lOffsetEndTime, String strCallbackObjName, String strCallbackFuncName )
    {
        // Taken before initialisation, so the logged duration covers both Init and the read.
        long lRequestTime = System.currentTimeMillis();
        if( m_rHealthConnect == null )
        {
            m_rHealthConnect = new MgrHealthConnect();
            if( m_rHealthConnect.Init( UnityPlayer.currentActivity ) == false )
            {
                m_strLog = "Initialization Error.";
                // Init failure answers "false" instead of a step count, so the Unity handler must
                // accept both forms.
                UnityPlayer.UnitySendMessage( strCallbackObjName, strCallbackFuncName, "false" );
                return;
            }
        }
        m_rHealthConnect.GetSteps( UnityPlayer.currentActivity, lOffsetStartTime, lOffsetEndTime, ( Long lStep ) ->
        {
            // Unity receives the step count, or a negative code, as a decimal string before the
            // log line is built.
            UnityPlayer.UnitySendMessage(strCallbackObjName, strCallbackFuncName, lStep.toString() );
            // Codes -1, -2 and -3 map to installation, time and permission errors, and any other
            // value counts as no error; for example, 1500 steps after 230 ms logs "... :: Error:No
            // Error. :: Duration:230 :: Steps:1500".
            m_strLog = "StartTime: " + lOffsetStartTime + " :: EndTime: " + lOffsetEndTime + " :: Error:" + (
                    (lStep == -1L)?"Installation Error.":(lStep==-2L?"Invalid Time Values.":(lStep==-3L?"Permission Error.":"No Error."))
                    ) + " :: Duration:" + Long.toString( System.currentTimeMillis() - lRequestTime ) + " :: Steps:" + lStep;
            return Unit.INSTANCE;
        });
    }

    // -------------------------------------------------------------------------
    public String GetHealthConnectException()
    {
        if( m_rHealthConnect == null )
        {
            m_rHealthConnect = new MgrHealthConnect();
            if( m_rHealthConnect.Init( UnityPlayer.currentActivity ) == false )
            {
                // Null, not an empty string, signals that Health Connect could not be initialised.
                return null;
            }
        }
        return m_rHealthConnect.GetException();
    }

    // -------------------------------------------------------------------------
    public String GetStepCounterPluginLog()
    {
        // Empty until a Health Connect step read completes or its first Init fails.
        return m_strLog;
    }

    // -------------------------------------------------------------------------
    public String ReadLogFileFromUnity()
    {
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        // Returns the whole app-private log, or an empty string when it cannot be read.
        return UtilLogFile.ReadFile( context, "StepLog.txt" );
    }

    public void WriteLogFileFromUnity( String strLog )
    {
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        // Appends the line to StepLog.txt, which ReadLogFileFromUnity reads.
        UtilLogFile.WriteFile( context , "StepLog.txt", strLog + "\n", true );
    }
 
    public void ClearLogFile()
    {
        // Empties the same StepLog.txt that ReadLogFileFromUnity returns.
        UtilLogFile.ClearLogFile();
    }

    public void WriteExternalLog( String strLog )
    {
        // Replaces the external file's contents rather than appending to them.
        UtilLogFile.WriteExternalLog( strLog );
    }
}
