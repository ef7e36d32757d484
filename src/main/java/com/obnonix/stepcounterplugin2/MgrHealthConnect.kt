/*
 * Bridges Android Health Connect step data to a Unity player, with every step written to a log
 * file. A caller runs Init first to create the shared client, or IsGrantedPermission creates it on
 * demand, and later calls all go through that one client field. GetSteps checks availability, the
 * time range and the steps read permission in turn, then sums steps over the range on a background
 * coroutine. Each result is handed back through a callback, with negative codes for failures found
 * before any query. The text of the last query failure is kept for GetException.
 */
package com.obnonix.stepcounterplugin2

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.unity3d.player.UnityPlayer
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MgrHealthConnect {
    /**
     * Set only by Init, and only when the SDK reports it is available, so any read before that
     * throws.
     */
    lateinit var m_rClient: HealthConnectClient

    /**
     * Written only when an aggregate query fails, and never cleared, so it keeps the last failure
     * text.
     */
    var m_strException = ""

    // Health Connect初期化
    fun Init(rContext: Context): Boolean {
        UtilLogFile.WriteLogFile(UnityPlayer.currentActivity, "Init MgrHealthConnect")

        // HealthConnect 使用可能かチェック
        if (!IsInstalled(rContext)) return false

        // When the check above fails, the method returns false before this line and the client
        // stays unset.
        m_rClient = HealthConnectClient.getOrCreate(rContext)

        return true
    }
    // HealthConnectが有効かチェック
    fun IsInstalled(rContext: Context): Boolean {
        // HealthConnect 使用可能かチェック
        val servicestatus = HealthConnectClient.getSdkStatus(rContext)

        // Any other status, such as not installed or needing an update, counts as not installed.
        val bStatus = (servicestatus == HealthConnectClient.SDK_AVAILABLE)

        UtilLogFile.WriteLogFile(UnityPlayer.currentActivity, "IsInstalled Status:" + servicestatus)

        return bStatus
    }
    // 指定した権限のgrant状況を問い合わせる
    fun IsGrantedPermission(rContext: Context, callback: (Boolean) -> Unit) {
        if (!IsInstalled(rContext))
        {
            callback(false)
            return
        }

        // Creates the client on demand, so a caller that never ran Init can still check
        // permissions here.
        if( !this::m_rClient.isInitialized )
        {
            UtilLogFile.WriteLogFile(UnityPlayer.currentActivity, "IsGrantedPermission Client is uninitialized" )

            Init(rContext)

            UtilLogFile.WriteLogFile(UnityPlayer.currentActivity, "client reinitialized")
        }

        UtilLogFile.WriteLogFile(UnityPlayer.currentActivity, "IsGrantedPermission StartCoroutine")

        // The callback runs on a Default dispatcher thread, not on the caller's thread.
        CoroutineScope(Dispatchers.Default).launch {
            // set read permission.
            val requestpermissions = setOf(HealthPermission.getReadPermission(StepsRecord::class))


            var bOK = false
            try {
                val rController = m_rClient.permissionController

                val grantedSet = rController.getGrantedPermissions()

                // Only the steps read permission is checked; other permissions granted to the app
                // do not affect the result.
                bOK = grantedSet.containsAll(requestpermissions)
            }
            catch ( e:Exception )
            {
                // A failed query counts as not granted, so the callback still runs.
                UtilLogFile.WriteLogFile(UnityPlayer.currentActivity, "IsGrantedPermission Exception:" + e)
            }

            UtilLogFile.WriteLogFile(UnityPlayer.currentActivity, "IsGrantedPermission bOK:" + bOK)

            callback(bOK)
        }
    }

    // 権限をクリアさせる
    fun RevokePermission(callback: (Boolean) -> Unit) {
        val requestpermissions = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
        )

        CoroutineScope(Dispatchers.Default).launch {
            try {
                val rController = m_rClient.permissionController
                // Revokes every permission the app holds, not only the steps permission built
                // above.
                rController.revokeAllPermissions()

                callback(true)
            }
            catch ( e:Throwable )
            {
                // This also catches the error thrown when the client was never set, so the
                // callback still gets false.
                UtilLogFile.WriteLogFile(UnityPlayer.currentActivity, "RevokePermission Exception:" + e)

                callback(false)
            }
        }
    }

    // 指定時間内の歩数を取得
    fun GetSteps(rContext: Context, lStartTime: Long, lEndTime: Long,callback: (Long)->Unit )
    {
        // HealthConnect使用可能かチェック
        if (!IsInstalled(rContext))
        {
            // HealthConnectが利用可能でない場合に終了.
            callback( -1 )

            return
        }

        // 時間指定確認
        if( lStartTime >= lEndTime )
        {
            // An empty or reversed range, such as start 1000 and end 1000, gives -2 before any
            // permission query.
            callback( -2 )

            return
        }

        // 権限の有無を確認
        IsGrantedPermission(rContext) { bOK ->
            if (!bOK) {
                // 権限が無い場合は -3 を返す.
                callback( -3 )

                return@IsGrantedPermission
            }

            // Runs from the permission callback, so the query starts only after the grant check
            // has finished.
            GetStepsSub(lStartTime, lEndTime,callback)
        }
    }

    private fun  GetStepsSub( lStartTime:Long, lEndTime: Long, callback: (Long) -> Unit )
    {
        UtilLogFile.WriteLogFile(UnityPlayer.currentActivity, "GetSteps: Time:" + lStartTime + " ～ " + lEndTime)

        // The times are read as epoch seconds, not milliseconds.
        val rStartTime = Instant.ofEpochSecond(lStartTime)
        val rEndTime = Instant.ofEpochSecond(lEndTime)

        // 現状では取得失敗時は0歩となる。

        CoroutineScope(Dispatchers.Default).launch {
            // A failed query is not passed on as an error code here. It arrives as 0, or as a
            // partial sum, with the text kept in m_strException.
            val lSteps = GetStepsFromAggregate(rStartTime, rEndTime)

            callback(lSteps)
        }
    }


    // 歩数をAggregateから取得
    private suspend fun GetStepsFromAggregate(rStartTime: Instant, rEndTime: Instant): Long {
        var lSteps: Long = 0

        try {
            //RawなSpanAggregate データの取得
            val rDuration = Duration.between(rStartTime, rEndTime)
            // The slice length equals the whole range, so the range is normally read as one
            // bucket. The loop below still adds up every bucket it gets.
            val stepsrequest = AggregateGroupByDurationRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(rStartTime, rEndTime),
                timeRangeSlicer = rDuration
            )
            val response = m_rClient.aggregateGroupByDuration(stepsrequest)

            // The result may be null if no data is available in the time range
            for (hcbucket in response) {
                // 歩数を取得
                val hcsteps = hcbucket.result[StepsRecord.COUNT_TOTAL]

                // Buckets with no step data are skipped and add nothing to the total.
                if (hcsteps != null) {
                    // デバッグ用処理
                    val tokyo = ZoneId.of("Asia/Tokyo")
                    val hcStart = hcbucket.startTime.atZone(tokyo)
                    val hcEnd = hcbucket.endTime.atZone(tokyo)
                    val formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss")
                    val now = Instant.now().atZone(tokyo)


                    UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "HCStepBucket: Steps:" + hcsteps + " Now:" + formatter.format(now) + " Time:" + formatter.format(hcStart) + " ～ " + formatter.format(hcEnd) )

                    lSteps += hcsteps
                }
            }
        }catch ( e: Exception )
        {
            // GetException returns this text, so the Unity side can read why a query failed.
            m_strException = "From Plugin : " + e.message + " : " + e.cause + " : " + e.javaClass.simpleName

            UtilLogFile.WriteLogFile(UnityPlayer.currentActivity, "GetStepsFromAggregate Exception:" + e )
        }

        return lSteps
    }

    // Recordsから歩数を自分計算する;
    private suspend fun GetManualSteps(rStartTime: Instant, rEndTime: Instant, lStepCeil: Long): Long {
        // 歩数を取得する.
        val stepsrequest = ReadRecordsRequest(
            StepsRecord::class,
            timeRangeFilter = TimeRangeFilter.between(rStartTime, rEndTime)
        )
        // This call has no try block, so a failure here goes straight to the caller.
        val stepsresponse = m_rClient.readRecords(stepsrequest)

        var lSteps: Long = 0
        // Each record covers a time span, and a record may reach outside the queried range.
        for (hcrecord in stepsresponse.records) {
            // デバッグ用処理
            val tokyo = ZoneId.of("Asia/Tokyo")
            val hcStart = hcrecord.startTime.atZone(tokyo)
            val hcEnd = hcrecord.endTime.atZone(tokyo)
            val formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss")
            val now = Instant.now().atZone(tokyo)

            UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "HCStepRecord: Steps:" + hcrecord.count + " Now:" + formatter.format(now) + " Time:" + formatter.format(hcStart) + " ～ " + formatter.format(hcEnd) + " From :" + hcrecord.metadata.dataOrigin.packageName + " Method:" + hcrecord.metadata.recordingMethod )


            // 閾値チェック.
            if (hcrecord.count <= lStepCeil) continue

            // 時間占有率で歩数を計算
            var lStepsReal: Long = 0
            // The parts of the record that fall outside the query: the time before rStartTime
            // plus the time after rEndTime.
            val lMillsecond = Duration.between(hcrecord.startTime, hcrecord.endTime).toMillis()
            val lMillsecondOutOfRange = Math.max(
                0,
                Duration.between(hcrecord.startTime, rStartTime).toMillis()
            ) + Math.max(0, Duration.between(rEndTime, hcrecord.endTime).toMillis())
            // A record that lies wholly inside the range keeps its full count.
            if (lMillsecondOutOfRange <= 0) {
                lStepsReal = hcrecord.count
            } else {
                // Steps are spread evenly over the record's time span. For example, 100 steps over
                // 600000 ms, starting 120000 ms before rStartTime, gives 100 - 100/600000 × 120000
                // = 80 steps. Float rounding and the truncating toLong can make the result one
                // step low.
                val fTimeRate = hcrecord.count.toFloat() / lMillsecond.toFloat()
                lStepsReal = Math.max(
                    0f,
                    hcrecord.count - fTimeRate * lMillsecondOutOfRange
                ).toLong()
            }

            // 歩数を加算
            lSteps += lStepsReal

            // InvalidStep is the number of steps dropped for falling outside the range.
            UtilLogFile.WriteLogFile( UnityPlayer.currentActivity, "HCStepRecord: Steps:" + hcrecord.count + " Now:" + formatter.format(now) + " Time:" + formatter.format(hcStart) + " ～ " + formatter.format(hcEnd) + " InvalidStep:" + (hcrecord.count - lStepsReal) + " From :" + hcrecord.metadata.dataOrigin.packageName + " Method:" + hcrecord.metadata.recordingMethod )
        }

        return lSteps
    }


    /**
     * Returns an empty string until the first aggregate failure.
     */
    fun  GetException(): String
    {
        return m_strException
    }
}
