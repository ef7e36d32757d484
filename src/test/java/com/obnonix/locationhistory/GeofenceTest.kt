/*
 * Checks the geofence manager's permission queries, its background-permission request round trip,
 * and how it starts and moves fences, under Robolectric with no Play services app present. Each
 * test builds the game activity and calls Init on the manager from Inst(), then grants permissions
 * through the application shadow. Answers to Unity are read from the "Unity" log tag and the
 * manager's own lines from "LocationHistory".
 */
package com.obnonix.locationhistory

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.os.Looper
import com.unity3d.player.UnityPlayer
import jp.co.obnonix.Wonder.WonderCustomActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    private lateinit var activity: WonderCustomActivity
    private val geofence = MgrGeofence.Inst()

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(WonderCustomActivity::class.java).setup().get()
        geofence.Init()
    }

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /**
     * Idles the main looper first, so lines logged from posted work are included.
     */
    private fun logLines(prefix: String): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowLog.getLogsForTag("LocationHistory").map { it.msg }.filter { it.startsWith(prefix) }
    }

    @Test
    fun permissionChecks() {
        assertFalse(geofence.IsGrantedForegroundGPSPermission())
        assertFalse(geofence.IsGrantedBackgroundGPSPermission())
        grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        assertTrue(geofence.IsGrantedForegroundGPSPermission())
        assertTrue(geofence.IsGrantedBackgroundGPSPermission())
    }

    /**
     * The manager opens PermissionActivity, which asks for ACCESS_BACKGROUND_LOCATION alone. The
     * test returns the system dialog's result with nResult as the grant code, and hands back the
     * activity so callers can check that it finished.
     */
    private fun answerBackgroundRequest(nResult: Int): PermissionActivity {
        geofence.RequestBackgroundGPSPermission("GPS", "OnPermission")
        val opened = shadowOf(activity).nextStartedActivity
        val controller = Robolectric.buildActivity(PermissionActivity::class.java, opened).setup()
        val request = shadowOf(controller.get()).nextStartedActivityForResult.intent
        assertArrayEquals(arrayOf(ACCESS_BACKGROUND_LOCATION),
            request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(ACCESS_BACKGROUND_LOCATION))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(nResult)))
        return controller.get()
    }

    @Test
    fun requestBackgroundPermissionSendsTheAnswerAndFinishes() {
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED, giving true then false in the order
        // sent.
        assertTrue(answerBackgroundRequest(0).isFinishing)
        assertTrue(answerBackgroundRequest(-1).isFinishing)
        assertEquals(listOf("GPS.OnPermission: true", "GPS.OnPermission: false"),
            ShadowLog.getLogsForTag("Unity").map { it.msg })
    }

    @Test
    fun startGeofenceNeedsBackgroundPermission() {
        grant(ACCESS_FINE_LOCATION)
        geofence.StartGeofence(35.5, 139.25, MgrGeofence.RADIUS_GEOFENCE)
        // With fine location only, StartGeofence logs the missing permission and adds no fence.
        assertEquals(listOf("StartGeofence not have Permission."), logLines("StartGeofence"))

        ShadowLog.clear()
        grant(ACCESS_BACKGROUND_LOCATION)
        geofence.StartGeofence(35.5, 139.25, MgrGeofence.RADIUS_GEOFENCE)
        geofence.StopGeofence()
        // The client's answer comes from its own thread: wait for it.
        var lines = logLines("StartGeofence")
        // Polls up to 500 times at 10 ms, until the client's failure line follows the start line;
        // the StopGeofence call just before does not suppress that answer.
        for (i in 1..500) { if (lines.size > 1) break; Thread.sleep(10); lines = logLines("StartGeofence") }
        assertEquals("StartGeofence Lat:35.5 Lng:139.25", lines[0])
        // No Play services app here: the client's task fails, and that is logged.
        assertTrue(lines[1], lines[1].startsWith("StartGeofence Failed to CreateGeofence"))
    }

    /**
     * Builds the intent a transition delivers, with the extras GeofencingEvent reads: transition 1
     * is enter and 2 is exit, plus a triggering location and an empty fence list.
     */
    private fun geofenceIntent(nTransition: Int) = Intent()
        .putExtra("com.google.android.location.intent.extra.transition", nTransition)
        .putExtra("com.google.android.location.intent.extra.triggering_location",
            Location("fused").apply { latitude = 34.25; longitude = 135.5 })
        .putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList<ByteArray>())

    @Test
    fun anExitMovesTheFenceToThePhone() {
        grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        // Neither an enter transition nor an intent without geofence extras starts a fence.
        GeofenceBroadcastReceiver().onReceive(activity, geofenceIntent(1))
        GeofenceBroadcastReceiver().onReceive(activity, Intent())
        assertEquals(emptyList<String>(), logLines("StartGeofence Lat"))

        geofence.StartGeofence(35.5, 139.25, MgrGeofence.RADIUS_GEOFENCE)
        ShadowLog.clear()
        // Play services fills the exit into the PendingIntent that the fence was added with.
        PendingIntent.getBroadcast(activity, 0, Intent(activity, GeofenceBroadcastReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE).send(activity, 0, geofenceIntent(2))
        // FLAG_NO_CREATE returns only the PendingIntent StartGeofence registered with request code
        // 0. The send fills the exit extras into it, and the receiver logs a StartGeofence line
        // for the triggering location.
        assertEquals(listOf("StartGeofence Lat:34.25 Lng:135.5"), logLines("StartGeofence Lat"))
    }
}
