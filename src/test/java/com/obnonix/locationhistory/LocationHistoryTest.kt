/*
 * Tests the GPS history manager and its foreground location service under Robolectric.
 * LocationHistory.bytes in the files directory holds a big-endian int count, then entries of a
 * long time in seconds and two ints of degrees times one million. GetHistory returns that layout
 * little-endian, newest entry first. startService plays Android's part by hand: permissions, a
 * bind target, StartService, then the service created from the intent it started. Fixes go
 * straight to onNewLocation, and notifications are read from the service and NotificationManager
 * shadows.
 */
package com.obnonix.locationhistory

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.os.Looper
import jp.co.obnonix.Wonder.WonderCustomActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class LocationHistoryTest {
    private val FOREGROUND_TEXT = "バックグラウンドでも委任を行います"
    private val BACKGROUND_TEXT = "バックグラウンドで委任中……"

    private lateinit var activity: WonderCustomActivity
    private val history = MgrGPSHistoryService()
    private lateinit var service: ServiceController<LocationService>

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(WonderCustomActivity::class.java).setup().get()
    }

    private fun historyFile() = File(activity.filesDir, "LocationHistory.bytes")

    /**
     * count may exceed the entries written, which makes a truncated file.
     */
    private fun writeHistory(vararg entries: LongArray, count: Int = entries.size) {
        DataOutputStream(historyFile().outputStream()).use { out ->
            out.writeInt(count)
            for (e in entries) { out.writeLong(e[0]); out.writeInt(e[1].toInt()); out.writeInt(e[2].toInt()) }
        }
    }

    private fun readFile(): List<List<Long>> = DataInputStream(historyFile().inputStream()).use { input ->
        List(input.readInt()) { listOf(input.readLong(), input.readInt().toLong(), input.readInt().toLong()) }
    }

    /**
     * Decodes GetHistory's little-endian bytes into the same rows of time, latitude and longitude
     * that readFile gives.
     */
    private fun getHistory(): List<List<Long>> {
        val buffer = ByteBuffer.wrap(history.GetHistory()).order(ByteOrder.LITTLE_ENDIAN)
        return List(buffer.getInt()) { listOf(buffer.getLong(), buffer.getInt().toLong(), buffer.getInt().toLong()) }
    }

    private fun grantLocation() = shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_LOCATION)

    // Android's part: the started service is created with its intent, and a bind gets its binder.
    private fun startService() {
        grantLocation()
        service = Robolectric.buildService(LocationService::class.java)
        // Must come before StartService, so its bind reaches this service's binder.
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName(activity, LocationService::class.java), service.get().onBind(null))
        history.Init()
        history.StartService()
        // onCreate and onStartCommand run with the intent StartService recorded; the idle then
        // lets posted work finish.
        service.withIntent(shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun fix(lTime: Long, dLat: Double, dLng: Double) = service.get().onNewLocation(
        Location("fused").apply { time = lTime; latitude = dLat; longitude = dLng })

    private fun posted() = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .getNotification(LocationService.SERVICE_NOTIFICATION_ID)

    private fun text(n: android.app.Notification) = n.extras.getCharSequence("android.text").toString()

    @Test
    fun initLoadsTheSavedFileAndDropsABrokenOne() {
        writeHistory(longArrayOf(200, 2, -3), longArrayOf(100, 4, 5))
        history.Init()
        assertEquals(listOf(listOf(200L, 2L, -3L), listOf(100L, 4L, 5L)), getHistory())

        // The header claims two entries but only one follows, so reading runs short and Init keeps
        // no partial list.
        writeHistory(longArrayOf(200, 2, -3), count = 2)
        history.Init()
        assertEquals(emptyList<Any>(), getHistory())
        // Two bytes cannot even hold the count, which also leaves the history empty.
        historyFile().writeBytes(byteArrayOf(0, 0))
        history.Init()
        assertEquals(emptyList<Any>(), getHistory())
    }

    @Test
    fun startServiceStartsAndBindsInTheForeground() {
        startService()
        assertNotNull(history.m_rService)
        assertEquals(FOREGROUND_TEXT, text(shadowOf(service.get()).lastForegroundNotification))
    }

    @Test
    fun startServiceWithoutLocationPermissionStartsNothing() {
        history.Init()
        history.StartService()
        // Robolectric records the bind among the started services too: only the start carries the extra.
        assertNull(shadowOf(activity.application).nextStartedService.getStringExtra("ActivityClassName"))
    }

    @Test
    fun switchBackgroundShowsTheStopButtonAndSavesEachFix() {
        startService()
        history.SwitchBackground()
        val notification = posted()
        assertEquals(BACKGROUND_TEXT, text(notification))
        assertEquals("バックグラウンド委任を終了する", notification.actions.single().title)

        // Time keeps whole seconds and coordinates are truncated toward zero at degrees ×
        // 1,000,000. 1700000000999 ms becomes 1700000000, 35.6812349 becomes 35681234,
        // -139.7671239 becomes -139767123, and -0.0000019 becomes -1, not -2.
        fix(1700000000999, 35.6812349, -139.7671239)
        fix(1700000060000, -0.0000019, 180.0)
        val expected = listOf(listOf(1700000060L, -1L, 180000000L), listOf(1700000000L, 35681234L, -139767123L))
        assertEquals(expected, readFile())
        assertEquals(expected, getHistory())
    }

    @Test
    fun theHistoryKeepsTheNewest2000() {
        // Entry i has time 3000 - i and latitude i, so the file starts full with times 3000 down
        // to 1001.
        writeHistory(*Array(2000) { longArrayOf(3000L - it, it.toLong(), 0) })
        startService()
        fix(5000_000, 1.0, 1.0)
        // The 5000 s fix makes 2001 entries. It goes to the front, and the oldest (i = 1999, time
        // 1001) is dropped, leaving i = 1998 at time 1002 last.
        val saved = readFile()
        assertEquals(2000, saved.size)
        assertEquals(listOf(5000L, 1000000L, 1000000L), saved.first())
        assertEquals(listOf(1002L, 1998L, 0L), saved.last())
    }

    @Test
    fun switchForegroundBringsBackTheFirstText() {
        startService()
        history.SwitchBackground()
        history.SwitchForeground()
        assertEquals(FOREGROUND_TEXT, text(shadowOf(service.get()).lastForegroundNotification))
    }

    @Test
    fun stopServiceStopsIt() {
        startService()
        history.StopService()
        assertEquals(LocationService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
    }

    @Test
    fun theStopButtonStopsIt() {
        startService()
        history.SwitchBackground()
        // Fires the stop action; the idle runs its handling so the stop is recorded.
        posted().actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LocationService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
    }

    @Test
    fun taskRemovalStopsIt() {
        startService()
        service.get().onTaskRemoved(null)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun getHistoryIsLittleEndian() {
        // One entry takes 4 + 8 + 4 + 4 = 20 bytes; distinct byte patterns and a negative int show
        // every field reversed to little-endian.
        writeHistory(longArrayOf(0x0102030405060708, 0x11223344, -2))
        history.Init()
        val expected = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(1).putLong(0x0102030405060708).putInt(0x11223344).putInt(-2).array()
        assertArrayEquals(expected, history.GetHistory())
    }

    @Test
    fun clearHistoryKeepsOnlyNewerEntriesAndSaves() {
        writeHistory(longArrayOf(300, 3, 3), longArrayOf(200, 2, 2), longArrayOf(100, 1, 1))
        history.Init()
        // Keeps only entries strictly newer than 200, so the entry at exactly 200 goes too, and
        // the result is saved to the file.
        history.ClearHistory(200)
        assertEquals(listOf(listOf(300L, 3L, 3L)), getHistory())
        assertEquals(listOf(listOf(300L, 3L, 3L)), readFile())
    }

    @Test
    fun writeBAMLogAppendsAStampedLine() {
        history.Init()
        history.WriteBAMLog("first")
        history.WriteBAMLog("second")
        val lines = File(activity.getExternalFilesDir(null), "LocationHistoryEventLog.txt").readLines()
        assertEquals(2, lines.size)
        // Each call appends a line of the yyyy/MM/dd HH:mm:ss stamp, a space and the text.
        assertTrue(lines[1], Regex("""\d{4}/\d\d/\d\d \d\d:\d\d:\d\d second""").matches(lines[1]))
    }

    @Test
    fun theTapOpensTheActivityThatStartedTheService() {
        startService()
        history.SwitchBackground()
        // savedIntent is the intent wrapped by the notification's content PendingIntent.
        val tap = shadowOf(posted().contentIntent).savedIntent
        assertEquals(WonderCustomActivity::class.java.name, tap.component!!.className)
    }
}
