/*
 * Exercises the plug-in's Health Connect calls against an in-process service published under the
 * "healthconnect" binder name. READ_STEPS is granted by setting its flag in the package info.
 * Permission and data-manager requests are answered through
 * HealthConnectPermissionRequestActivity's activity result. The plug-in answers on a background
 * dispatcher, so tests poll: message(n) waits for the n-th message in the "Unity" tag, and
 * awaitLog waits for text in the plug-in's log. Step errors come back as negative codes with a
 * matching log text.
 */
package com.obnonix.stepcounterplugin2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.health.connect.aidl.IHealthConnectService;
import android.os.Looper;

import jp.co.obnonix.Wonder.WonderCustomActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import standin.healthconnect.HealthConnectService;

@RunWith(RobolectricTestRunner.class)
public class HealthConnectTest {
    private static final String READ_STEPS = "android.permission.health.READ_STEPS";
    private static final String EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    private final HealthConnectService service = new HealthConnectService();
    private final StepCounterPlugin plugin = new StepCounterPlugin();
    private WonderCustomActivity activity;

    @Before
    public void launch() {
        // Published and marked available before the activity is built, so its context resolves
        // Health Connect against this service.
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, service);
        ShadowServiceManager.setServiceAvailability("healthconnect", true);
        activity = Robolectric.buildActivity(WonderCustomActivity.class).setup().get();
    }

    // Health Connect gone: the service is unpublished, and the context forgets the manager it had.
    private void removeHealthConnect() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false);
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService("healthconnect");
    }

    private void grantReadSteps() {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        int index = Arrays.asList(info.requestedPermissions).indexOf(READ_STEPS);
        // indexOf gives -1 if the manifest does not request READ_STEPS, and the array access then
        // throws.
        info.requestedPermissionsFlags[index] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
    }

    // The plug-in answers from Dispatchers.Default: wait for the n-th message to Unity.
    private String message(int n) throws InterruptedException {
        // At most 500 rounds of 10 ms; each round idles the main looper so posted sends reach the
        // log. n counts from 0 over every message of the test.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
            if (sent.size() > n) {
                return sent.get(n).msg;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message " + n + " to Unity");
    }

    private void awaitLog(StepCounterPlugin p, String part) throws InterruptedException {
        // Same five-second bound; on timeout the assert message shows the whole plug-in log.
        for (int i = 0; i < 500 && !p.GetStepCounterPluginLog().contains(part); i++) {
            Thread.sleep(10);
        }
        assertTrue(p.GetStepCounterPluginLog(), p.GetStepCounterPluginLog().contains(part));
    }

    @Test
    public void installedOnlyWithTheService() {
        assertTrue(plugin.IsHealthConnectInstalled());
        removeHealthConnect();
        assertFalse(new StepCounterPlugin().IsHealthConnectInstalled());
    }

    @Test
    public void grantedPermissionIsReadFromThePackage() throws Exception {
        plugin.IsGrantedHealthConnectPermission("HC", "OnGranted");
        assertEquals("HC.OnGranted: false", message(0));
        grantReadSteps();
        plugin.IsGrantedHealthConnectPermission("HC", "OnGranted");
        assertEquals("HC.OnGranted: true", message(1));
    }

    private Activity openRequestActivity() {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(HealthConnectPermissionRequestActivity.class, opened).setup().get();
    }

    @Test
    public void requestPermissionSendsTheAnswerAndFinishes() throws Exception {
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED. Each round opens a new request
        // activity, which asks for READ_STEPS alone and finishes once the result returns.
        for (int result : new int[] {0, -1}) {
            plugin.RequestHealthConnectPermission("HC", "OnRequest");
            Activity request = openRequestActivity();
            Intent asked = shadowOf(request).getNextStartedActivityForResult().intent;
            assertEquals(Arrays.asList(READ_STEPS), Arrays.asList(asked.getStringArrayExtra(EXTRA_NAMES)));
            shadowOf(request).receiveResult(asked, Activity.RESULT_OK, new Intent()
                    .putExtra(EXTRA_NAMES, new String[] {READ_STEPS})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
            assertTrue(request.isFinishing());
        }
        assertEquals("HC.OnRequest: true", message(0));
        assertEquals("HC.OnRequest: false", message(1));
    }

    @Test
    public void dataManagerAnswersTrueWhenItReturns() throws Exception {
        ComponentName manager = new ComponentName("com.android.healthconnect.controller", "ManageData");
        // Registers an activity for MANAGE_HEALTH_DATA so the request resolves; even a cancelled
        // result with no data is answered true.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(manager);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(manager,
                new IntentFilter("android.health.connect.action.MANAGE_HEALTH_DATA"));
        plugin.RequestHealthConnectDataManagePopup("HC", "OnManage");
        Activity request = openRequestActivity();
        Intent opened = shadowOf(request).getNextStartedActivityForResult().intent;
        assertEquals("android.health.connect.action.MANAGE_HEALTH_DATA", opened.getAction());
        shadowOf(request).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertEquals("HC.OnManage: true", message(0));
        assertTrue(request.isFinishing());
    }

    @Test
    public void revokeAnswersTrue() throws Exception {
        grantReadSteps();
        // The revocation ends in the permission controller, which is not here.
        shadowOf(activity.getApplication()).declareActionUnbindable("android.permission.PermissionControllerService");
        plugin.RevokeHealthConnectPermission("HC", "OnRevoke");
        assertEquals("HC.OnRevoke: true", message(0));
    }

    @Test
    public void stepsAreTheSumOfTheRecordsInTheRange() throws Exception {
        long start = 1700000000;
        // Records are in milliseconds and the query in seconds, over start to start + 1 day. 1000
        // (start to +60 s) and 234 (+1 h to +2 h) count, but the 5 steps ending exactly at start
        // do not, giving 1234.
        service.addSteps(start * 1000, start * 1000 + 60000, 1000);
        service.addSteps((start + 3600) * 1000, (start + 7200) * 1000, 234);
        service.addSteps((start - 60) * 1000, start * 1000, 5);
        grantReadSteps();
        plugin.GetHealthConnectStep(start, start + 86400, "HC", "OnSteps");
        assertEquals("HC.OnSteps: 1234", message(0));
        // A successful read logs Error:No Error. and leaves the exception text empty.
        awaitLog(plugin, "Error:No Error.");
        assertEquals("", plugin.GetHealthConnectException());
    }

    @Test
    public void stepErrorsAreSentAndNamed() throws Exception {
        // Equal start and end give -2 with Invalid Time Values.; a valid range without READ_STEPS
        // gives -3 with Permission Error.
        plugin.GetHealthConnectStep(10, 10, "HC", "OnSteps");
        assertEquals("HC.OnSteps: -2", message(0));
        awaitLog(plugin, "Invalid Time Values.");
        plugin.GetHealthConnectStep(10, 20, "HC", "OnSteps");
        assertEquals("HC.OnSteps: -3", message(1));
        awaitLog(plugin, "Permission Error.");

        // After removal, the existing plug-in answers -1 with Installation Error. A plug-in
        // created only afterwards answers false, and its log is exactly Initialization Error.
        removeHealthConnect();
        plugin.GetHealthConnectStep(10, 20, "HC", "OnSteps");
        assertEquals("HC.OnSteps: -1", message(2));
        awaitLog(plugin, "Installation Error.");
        StepCounterPlugin first = new StepCounterPlugin();
        first.GetHealthConnectStep(10, 20, "HC", "OnSteps");
        assertEquals("HC.OnSteps: false", message(3));
        assertEquals("Initialization Error.", first.GetStepCounterPluginLog());
    }
}
