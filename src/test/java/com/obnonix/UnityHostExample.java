/*
 * Runs one scripted session of the game's native plug-ins under Robolectric and prints each result
 * for reading by hand; nothing is asserted. It publishes an in-process Health Connect binder
 * holding one steps record and builds the game activity. It then calls the step-counter plug-in,
 * the location-history manager and the geofence manager in the order a game script would.
 * Permission grants and Android's start and bind of the location service are played by hand
 * between those calls, each before the call that needs it. Asynchronous answers are collected at
 * the end from the plug-in log and the "Unity" log tag.
 */
package com.obnonix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.health.connect.aidl.IHealthConnectService;
import android.location.Location;
import android.os.Looper;

import com.obnonix.locationhistory.LocationService;

import com.obnonix.locationhistory.MgrGPSHistoryService;
import com.obnonix.locationhistory.MgrGeofence;
import com.obnonix.stepcounterplugin2.StepCounterPlugin;

import java.util.Arrays;

import jp.co.obnonix.Wonder.WonderCustomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import standin.healthconnect.HealthConnectService;

/**
 * The start: `mvn -B test -Dtest=UnityHostExample`. Android starts the game's activity, then the
 * calls are those that the game's scripts make through Unity. Not part of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // The phone's Health Connect service, with one steps record of the last hour.
        HealthConnectService healthConnect = new HealthConnectService();
        // Records take milliseconds while GetHistory's sibling GetHealthConnectStep below takes
        // seconds; this record spans one hour ago to one minute ago, inside the last-day range
        // queried later.
        long now = System.currentTimeMillis();
        healthConnect.addSteps(now - 3600000, now - 60000, 4321);
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, healthConnect);

        WonderCustomActivity activity = Robolectric.buildActivity(WonderCustomActivity.class).setup().get();
        print("GetSafeAreaHeight", activity.GetSafeAreaHeight());

        StepCounterPlugin steps = new StepCounterPlugin();
        steps.StartStepCountSensor();
        print("IsAvailableStepCountSensor", steps.IsAvailableStepCountSensor());
        print("GetSensorList", steps.GetSensorList());
        print("CheckGoogleFitSignIn", steps.CheckGoogleFitSignIn());
        steps.WriteLogFileFromUnity("from Unity");
        print("ReadLogFileFromUnity", steps.ReadLogFileFromUnity());
        print("IsHealthConnectInstalled", steps.IsHealthConnectInstalled());
        // The player grants reading steps in Health Connect.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Marks READ_STEPS granted in the package's requested-permission flags. The manifest must
        // request READ_STEPS, or indexOf gives -1 and the array access throws.
        info.requestedPermissionsFlags[Arrays.asList(info.requestedPermissions).indexOf("android.permission.health.READ_STEPS")]
                |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        steps.GetHealthConnectStep(now / 1000 - 86400, now / 1000, "StepCounter", "OnHealthConnectStep");

        // The player allows location; Android starts the service and binds it when asked.
        Application app = activity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class);
        // Registered before StartService, so the bind that StartService makes connects to this
        // service instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.get().onBind(null));

        MgrGPSHistoryService history = new MgrGPSHistoryService();
        history.Init();
        history.StartService();
        // Takes the intent StartService started, then runs onCreate and onStartCommand with flags
        // 0 and start id 1, as Android would after the start request.
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        history.SwitchBackground();
        Location fix = new Location("fused");
        fix.setTime(1700000000000L);
        fix.setLatitude(35.681236);
        fix.setLongitude(139.767125);
        service.get().onNewLocation(fix);
        print("GetHistory bytes", history.GetHistory().length);

        // Only foreground location is granted here, so StartGeofence takes its no-permission path,
        // as GeofenceTest shows.
        MgrGeofence geofence = MgrGeofence.Companion.Inst();
        geofence.Init();
        print("IsGrantedForegroundGPSPermission", geofence.IsGrantedForegroundGPSPermission());
        geofence.StartGeofence(35.0, 139.0, MgrGeofence.RADIUS_GEOFENCE);

        // Health Connect answers on another thread.
        for (int i = 0; i < 500 && steps.GetStepCounterPluginLog().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The loop above waits at most 500 × 10 ms, about five seconds, for the plug-in log to
        // fill.
        print("GetStepCounterPluginLog", steps.GetStepCounterPluginLog());
        // Runs work posted to the main looper, so messages sent to Unity from there reach the log
        // before it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }

    private static void print(String name, Object value) {
        System.out.println(name + " -> " + value);
    }
}
