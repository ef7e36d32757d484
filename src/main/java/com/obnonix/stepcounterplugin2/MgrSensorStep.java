/*
 * Tracks the device's hardware step counter through Android's SensorManager. Start looks up the
 * default step counter sensor and registers this object as its listener, or marks the sensor
 * unavailable. onSensorChanged then stores each reported count, which ReadDirectValue returns
 * until Stop unregisters the listener. GetSensorList separately names every step counter and step
 * detector sensor on the device.
 */
package com.obnonix.stepcounterplugin2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

public class MgrSensorStep implements SensorEventListener
{
    /**
     * Starts true and turns false only when Start finds no step counter feature or no sensor.
     */
    public boolean m_bAvailable = true;
    /**
     * Latest raw counter reading; it stays 0 until the first sensor event arrives.
     */
    private int m_nDirectValue = 0;
    private SensorManager m_rSensorManager = null;
    private Sensor m_rSensorStep = null;

    // -------------------------------------------------------------------------
    public void Start( Context rContext )
    {
        // The manager and sensor are looked up only on the first Start; later calls reuse them.
        if ((m_rSensorManager == null) && (m_rSensorStep == null))
        {
            m_rSensorManager = ContextCompat.getSystemService( rContext, SensorManager.class );
            m_rSensorStep = m_rSensorManager.getDefaultSensor( Sensor.TYPE_STEP_COUNTER );
        }
        PackageManager packageManager = rContext.getPackageManager();
        // Stepカウンターが動作しているかロギング
        if( packageManager.hasSystemFeature( PackageManager.FEATURE_SENSOR_STEP_COUNTER ) == true && m_rSensorStep != null )
        {
            Log.d( "センサー", "STEP_COUNTER_SENSORあり" );
            UtilLogFile.WriteLogFile( rContext, "センサー, STEP_COUNTER_SENSORあり" );
            // The period argument is in microseconds and is only a hint, which the system may
            // change.
            m_rSensorManager.registerListener( this, m_rSensorStep, 5000000 );                    // 5秒
        }
        else
        {
            m_bAvailable = false;
            Log.d( "センサー", "STEP_COUNTER_SENSORなし" );
            UtilLogFile.WriteLogFile( rContext, "センサー, STEP_COUNTER_SENSORなし" );
        }
    }

    // -------------------------------------------------------------------------
    public void Stop()
    {
        Log.d( "センサー", "停止" );
        if( m_rSensorStep != null)
        {
            m_rSensorManager.unregisterListener( this, m_rSensorStep );         // センサー値の更新を停止
        }
    }

    public void onAccuracyChanged( Sensor sensor, int accuracy )
    {
    }

    public void onSensorChanged( SensorEvent event )
    {
        Sensor sensor = event.sensor;
        int type = sensor.getType();
        switch( type )
        {
            case Sensor.TYPE_STEP_COUNTER :
                // The step counter reports a running total as a float in values[0]; it is stored
                // as a whole number, not as a change since the last event.
                m_nDirectValue = (int)event.values[0];
                break;
            default :
                return;
        }
    }

    // -------------------------------------------------------------------------
    public int ReadDirectValue()
    {
        if( m_rSensorStep == null )
        {
            // -1 tells callers there is no sensor, unlike 0, which can mean no event has arrived
            // yet.
            return -1;
        }
        else
        {
            return m_nDirectValue;
        }
    }

    // -------------------------------------------------------------------------
    public String GetSensorList( Context rContext )
    {
        SensorManager rSensorManager = ContextCompat.getSystemService( rContext, SensorManager.class );
        List<Sensor> listStepCounter = rSensorManager.getSensorList( Sensor.TYPE_STEP_COUNTER );
        // Names of both sensor types are joined with a comma after each, for example "A,B,"; no
        // sensors give an empty string.
        String strText = "";
        for( Sensor sensor : listStepCounter)
        {
            strText += sensor.getName();
            strText += ",";
        }

        List<Sensor> listStepDetector = rSensorManager.getSensorList( Sensor.TYPE_STEP_DETECTOR );
        for( Sensor sensor : listStepDetector)
        {
            strText += sensor.getName();
            strText += ",";
        }

        return strText;
    }
}
