/*
 * Tests the step-counter plug-in's hardware sensor path, its Google Fit calls without a signed-in
 * account, and its two log files. Sensors are added to the activity's shadow SensorManager, and
 * events are pushed straight to the listeners registered there.
 */
package com.obnonix.stepcounterplugin2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import jp.co.obnonix.Wonder.WonderCustomActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Step sensor, the signed-out Google Fit paths and the log files (no Google account here). */
@RunWith(RobolectricTestRunner.class)
public class StepCounterTest {
    private WonderCustomActivity activity;
    private final StepCounterPlugin plugin = new StepCounterPlugin();

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(WonderCustomActivity.class).setup().get();
    }

    /**
     * Registers a sensor of the given type and name with the activity's shadow SensorManager,
     * where the plug-in's lookups find it.
     */
    private Sensor addSensor(int type, String name) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setName(name);
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(sensor);
        return sensor;
    }

    @Test
    public void stepSensorReadsTheCounter() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER, "counter");
        plugin.StartStepCountSensor();
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // The counter reports a float; GetStepSensorDirectCount truncates it, so 1234.9 gives
        // 1234.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {1234.9f}).build());

        assertTrue(plugin.IsAvailableStepCountSensor());
        assertEquals(1234, plugin.GetStepSensorDirectCount());
        plugin.StopStepCountSensor();
        // StopStepCountSensor unregisters the plug-in's listener, leaving none.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void withoutAStepCounterTheSensorIsUnavailable() {
        plugin.StartStepCountSensor();
        assertFalse(plugin.IsAvailableStepCountSensor());
        // With no step counter, the direct count reads -1.
        assertEquals(-1, plugin.GetStepSensorDirectCount());
    }

    @Test
    public void sensorListNamesCountersThenDetectors() {
        addSensor(Sensor.TYPE_STEP_DETECTOR, "detector");
        addSensor(Sensor.TYPE_STEP_COUNTER, "counter");
        // Counters come before detectors whatever order they were added in, each name followed by
        // a comma; starting the sensor leaves the list unchanged.
        assertEquals("counter,detector,", plugin.GetSensorList());
        plugin.StartStepCountSensor();
        assertEquals("counter,detector,", plugin.GetSensorList());
    }

    @Test
    public void googleFitBeforeSignIn() {
        // Starts from a null static m_rMgrGoogleFit; with no account the step request sends
        // nothing to Unity.
        StepCounterPlugin.m_rMgrGoogleFit = null;
        plugin.GetGoogleFitStep(0, 86400, "Fit", "OnStep");
        assertFalse(plugin.CheckGoogleFitSignIn());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

        // Sign-in starts for result through the sign-in hub activity.
        plugin.RequestGoogleFitSignIn();
        assertEquals(SignInHubActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void stepLogWritesReadsAndClears() {
        plugin.WriteLogFileFromUnity("first");
        plugin.WriteLogFileFromUnity("second");
        // Each write appends the text and a newline; after ClearLogFile the file reads as empty.
        assertEquals("first\nsecond\n", plugin.ReadLogFileFromUnity());
        plugin.ClearLogFile();
        assertEquals("", plugin.ReadLogFileFromUnity());
    }

    @Test
    public void externalLogKeepsTheLastText() throws Exception {
        plugin.WriteExternalLog("first");
        plugin.WriteExternalLog("last");
        File log = new File(activity.getExternalFilesDir(null), "StepCounterLog.txt");
        // Each WriteExternalLog replaces StepCounterLog.txt in the external files directory, so
        // only the last text remains, read here as UTF-8.
        assertEquals("last", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }
}
