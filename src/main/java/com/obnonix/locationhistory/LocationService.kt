/*
 * Runs as a foreground service that, in background mode, requests fused location updates once a
 * minute and stores each fix through LocationHistoryReadWriter. onStartCommand puts the service in
 * the foreground with a notification. Bound clients reach the instance through LocalBinder and
 * call SwitchBackground to start updates and show a notification with a stop action, or
 * SwitchForeground to stop updates and restore the plain notification. The stop action goes to
 * LocationHistoryServiceReceiver, which stops the service, and onDestroy then removes the updates.
 * The client field doubles as the flag that updates are running.
 */
package com.obnonix.locationhistory

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class LocationService : Service() {
    companion object {
        val SERVICE_NOTIFICATION_ID : Int = 1
    }

//region 変数宣言
    private val CHANNEL_ID = "LocationHistory"
    private val CHANNEL_TITLE = "信長の野望　出陣"
    private val CHANNEL_TEXT_FOREGROUND = "バックグラウンドでも委任を行います"
    private val CHANNEL_TEXT_BACKGROUND = "バックグラウンドで委任中……"
    private val GPS_INTERVAL_MILLI = 60000L // 60秒
    private val GPS_INTERVAL_METER  = 30.0f // 30メートル
    private val ACTIVITY_CLASS_NAME = "com.unity3d.player.UnityPlayerActivity"
    // 通知タップで開くアクティビティ。起動インテントの"ActivityClassName"があればそれを使う
    private var m_strActivityClassName = ACTIVITY_CLASS_NAME

    private val m_rBinder = LocalBinder()
    private var m_rFusedLocationProviderClient : FusedLocationProviderClient? = null
    /**
     * Updates arrive on the main looper, so each fix is saved and the history file rewritten on
     * the main thread; a batched result is handled in list order.
     */
    private val m_rLocationCallback : LocationCallback = object : LocationCallback() {
        override fun onLocationResult(rLocationResult: LocationResult) {
            for (rLocation in rLocationResult.locations) { onNewLocation(rLocation) }
        }
    }
//endregion

//region Service用 {
    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(rIntent: Intent?, nFlags: Int, nStartID: Int): Int {
        UtilLog.WriteLog("onStartCommand")

        // インテントがnullの場合、ActivityManagerによるタスクキルを疑う
        val bFromTaskKill = (rIntent == null)
        UtilLog.WriteLog("FromTaskKill:" + bFromTaskKill)
        rIntent?.getStringExtra("ActivityClassName")?.let { m_strActivityClassName = it }

        val rNotification = createNotification(m_strActivityClassName, bFromTaskKill)
        startForeground(SERVICE_NOTIFICATION_ID,rNotification)

        // ActivityManagerによってタスクキルされた時に、インテントなしでService再生成を行わない
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        UtilLog.WriteLog("onDestroy")

        // 参照されなくなる可能性が高いからGPSは止める
        StopGPS()

        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        UtilLog.WriteLog("onTaskRemoved")

        super.onTaskRemoved(rootIntent)

        // TaskKillされた時もアプリと一緒にServiceも終わる
        stopSelf()
    }

    /**
     * Removing and re-posting the foreground notification under the same ID replaces the
     * stop-button notification that SwitchBackground posted with one that has no action.
     */
    fun SwitchForeground(){
        StopGPS()

        // フォアグラウンドから切り替える時と、起動時に飛んできた時の必須処理
        stopForeground(STOP_FOREGROUND_REMOVE) // 通知も消す

        // 「バックグラウンドでも委任を行います」を表示
        val rNotification = createNotification(m_strActivityClassName, false)
        startForeground(SERVICE_NOTIFICATION_ID,rNotification)
    }

    fun SwitchBackground(){
        StartGPS()

        // 停止ボタン付きの通知に切り替える
        SyncNotification(true)
    }

    /**
     * Reuses SERVICE_NOTIFICATION_ID, so the notification posted here takes the place of the one
     * shown by startForeground.
     */
    private fun SyncNotification(bShowStopButton : Boolean){
        //通知アイコンを設定
        val rNotification = createNotification(m_strActivityClassName, bShowStopButton)
        val rManager : NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        with (rManager) {
            // 以前に出した通知があれば消す
            cancel(SERVICE_NOTIFICATION_ID)
            notify(SERVICE_NOTIFICATION_ID, rNotification)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return m_rBinder
    }

    private fun createNotification(strActivityClassName: String, bShowStopButton : Boolean): Notification {
        UtilLog.WriteLog("createNotification, bShowStopButton:" + "{$bShowStopButton}")

        // Creating a channel whose ID already exists does not add a second one, so repeated calls
        // keep a single channel.
        val notificationChannel =
            NotificationChannel(
                CHANNEL_ID,
                CHANNEL_TITLE,
                NotificationManager.IMPORTANCE_DEFAULT
            )
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)

        val rContext: Context = this
        // Class.forName throws ClassNotFoundException when the name does not resolve, and that
        // exception propagates out of onStartCommand or the Switch methods.
        val cClass  = Class.forName(strActivityClassName)
        val rActivityIntent = Intent(rContext, cClass)

        // 通知タップ時にインテント
        val rTapIntent = PendingIntent.getActivity(rContext, 0, rActivityIntent,
            PendingIntent.FLAG_IMMUTABLE)

        val strNotificationText = if (bShowStopButton) CHANNEL_TEXT_BACKGROUND else CHANNEL_TEXT_FOREGROUND
        val notificationCompat  = NotificationCompat.Builder(rContext, CHANNEL_ID)
            .setContentTitle(CHANNEL_TITLE)         // タイトル
            .setContentText(strNotificationText)    // 説明文
            .setSmallIcon(R.drawable.ic_stat_ic_notification)               // アイコン
            .setContentIntent(rTapIntent)   // tap時のインテント
            .clearActions()                 // アクションボタン全て消す
        if (bShowStopButton) {
            // アクションボタンの設定
            val rActionIntent = Intent(rContext, LocationHistoryServiceReceiver::class.java)
            rActionIntent.action = "STOP_SERVICE"
            // FLAG_CANCEL_CURRENT cancels any earlier stop PendingIntent with the same request
            // code before creating this one, so only the newest notification's action stays live.
            val rDeleteIntent = PendingIntent.getBroadcast(rContext,0,rActionIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            notificationCompat.addAction(android.R.drawable.ic_delete, "バックグラウンド委任を終了する", rDeleteIntent)
        }
        val rNotification = notificationCompat.build()
        return rNotification
    }
//endregion }

    fun StartGPS() {
        UtilLog.WriteLog("StartGPS")

        // フォアグランドの時に呼ばれると既に開始されているので除外
        if (m_rFusedLocationProviderClient != null) return

        val rContext : Context = this
        // A non-null client is what the check above uses to detect that GPS is running. StopGPS,
        // or a missing permission below, sets it back to null.
        m_rFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(rContext)
        if (m_rFusedLocationProviderClient == null){
            UtilLog.WriteLog("No FusedLocationProviderClient")
        }

        // 1分毎に取得
        val rLocationRequest =
            LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY,GPS_INTERVAL_MILLI)
                .setMinUpdateIntervalMillis(GPS_INTERVAL_MILLI)
                .build()
        val nResult = ContextCompat.checkSelfPermission(rContext, Manifest.permission.ACCESS_FINE_LOCATION)
        val nResult2 = ContextCompat.checkSelfPermission(rContext, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either permission is enough: the method returns only when fine and coarse are both
        // denied, and clearing the client lets a later call try again.
        if (nResult != PackageManager.PERMISSION_GRANTED && nResult2 != PackageManager.PERMISSION_GRANTED) {
            UtilLog.WriteLog("GPS権限がない")
            m_rFusedLocationProviderClient = null
            return
        }
        m_rFusedLocationProviderClient?.requestLocationUpdates(rLocationRequest, m_rLocationCallback, Looper.getMainLooper())
    }

    private fun StopGPS() {
        UtilLog.WriteLog("StopGPS")
        // Removal passes the same callback object that was registered, and nothing happens when
        // updates were never started.
        m_rFusedLocationProviderClient?.removeLocationUpdates(m_rLocationCallback)
        m_rFusedLocationProviderClient = null
    }

    fun onNewLocation(rLocation : Location) {
        // For example, a fix time of 1700000123456 ms becomes 1700000123 s, and the milliseconds
        // are dropped.
        val lTime = rLocation.time / 1000 // ミリ秒を秒に変換
        UtilLog.WriteLog("onNewLocation:" + lTime + "," + rLocation.latitude + "," + rLocation.longitude)
        // 緯度経度は100万倍したint型で保存する
        val nLat = EncodeLatLng(rLocation.latitude)
        val nLng = EncodeLatLng(rLocation.longitude)

        LocationHistoryReadWriter.SaveLocation(this, lTime, nLat, nLng)
    }

    private fun EncodeLatLng(dValue : Double): Int {
        // toInt truncates toward zero, so 35.6812369 becomes 35681236 and -139.7000005 becomes
        // -139700000; degree values up to 180 give at most 180000000, which fits in an Int.
        return (dValue * 1000000).toInt()
    }

    /**
     * getService gives bound clients in the same process the service object itself, so they can
     * call SwitchForeground, SwitchBackground and StartGPS directly.
     */
    inner class LocalBinder : Binder() {
        // Return this instance of LocalService so clients can call public methods
        fun getService(): LocationService = this@LocationService
    }
}
