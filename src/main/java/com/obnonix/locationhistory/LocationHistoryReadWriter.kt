/*
 * Keeps the location history in a newest-first in-memory queue of at most 2000 entries, mirrored
 * in a file in the app's files directory. Init loads the file into the queue; until it runs, the
 * queue starts empty. SaveLocation and ClearHistory change the queue and then rewrite the whole
 * file. GetLocation packs the queue into a byte array. Both layouts hold a count followed by time,
 * latitude and longitude per entry, but the file uses DataOutputStream's big-endian order while
 * GetLocation's array is little-endian.
 */
package com.obnonix.locationhistory

import android.content.Context

import com.unity3d.player.UnityPlayer

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.collections.ArrayDeque

object LocationHistoryReadWriter {
    val MAX_DATA_NUM = 2000 // 最大データ数

    /**
     * Index 0 is the newest entry and the last index the oldest, since AddLocation uses addFirst
     * and every removal trims from the end.
     */
    val m_arQueue: ArrayDeque<S_LOCATION_HISTORY> = ArrayDeque(MAX_DATA_NUM)
    val FILE_NAME = "LocationHistory.bytes"


    // ファイルを読み込む
    @Throws(IOException::class)
    fun Init(rContext: Context) {
        ReadHistory(rContext.filesDir, FILE_NAME, m_arQueue)
    }

    // 履歴を追加して保存する
    fun SaveLocation(rContext: Context, lTime: Long, nLat: Int, nLng: Int) {
        // 履歴を追加する
        AddLocation(lTime, nLat, nLng, m_arQueue)
        // 最新の履歴を保存する
        WriteLocation(rContext.filesDir, FILE_NAME, m_arQueue)
    }

    // 現在の履歴を返す
    fun GetLocation(rContext: Context): ByteArray {
        val nDataNum = m_arQueue.size
        // Each entry is 8 + 4 + 4 = 16 bytes after a 4-byte count, so 3 entries give 4 + 48 = 52
        // bytes and a full queue of 2000 gives 32004.
        val nDataSize =
            Int.SIZE_BYTES + (Long.SIZE_BYTES + Int.SIZE_BYTES + Int.SIZE_BYTES) * nDataNum
        val rBuffer = ByteBuffer.allocate(nDataSize)
        rBuffer.order(ByteOrder.LITTLE_ENDIAN)
        rBuffer.putInt(nDataNum)
        for (rLocation in m_arQueue) {
            rBuffer.putLong(rLocation.TIME)
            rBuffer.putInt(rLocation.LAT)
            rBuffer.putInt(rLocation.LNG)
        }
        UtilLog.WriteLog("GetLocation:" + m_arQueue.size)
        return rBuffer.array()
    }

    // 履歴を削除する
    fun ClearHistory(rContext: Context, lTimeStamp: Long) {
        // 引数で渡された時間より新しい履歴だけ残す
        while (!m_arQueue.isEmpty() && m_arQueue.last().TIME <= lTimeStamp) {
            m_arQueue.removeLast()
        }
        // 残ったデータを保存
        WriteLocation(rContext.filesDir, FILE_NAME, m_arQueue)
    }

    // 履歴をファイルから読み込む
    @Throws(IOException::class)
    private fun ReadHistory(
        rFileDir: File,
        strFileName: String,
        arQueue: ArrayDeque<S_LOCATION_HISTORY>
    ) {
        // rQueueをクリアしてからロードする
        // 初回も無視してここを通るので必須
        arQueue.clear()

        // ファイルが無いなら読み込まない
        val rFile = File(rFileDir, strFileName)
        if (!rFile.exists()) return

        // デバッグ用
        UtilLog.WriteEventLog(UnityPlayer.currentActivity, "--------" + "ReadHistory")

        val rFileInputStream = FileInputStream(rFile)
        val rDataInputStream = DataInputStream(rFileInputStream)

        try {
            // 保存されている数
            val nDataNum = rDataInputStream.readInt()

            // A truncated or damaged file throws inside this loop, and the catch then empties the
            // queue, so a partly read file yields no history rather than a partial one.
            for (i in 0..<nDataNum) {
                val lTime = rDataInputStream.readLong()
                val nLat = rDataInputStream.readInt()
                val nLng = rDataInputStream.readInt()
                m_arQueue.addLast(S_LOCATION_HISTORY(lTime, nLat, nLng))
            }
        } catch (e: Exception) {
            UtilLog.WriteLog(e.toString())
            // デバッグ用
            UtilLog.WriteEventLog(UnityPlayer.currentActivity, e.toString())
            m_arQueue.clear()
        }

        rDataInputStream.close()
        rFileInputStream.close()
    }

    // 履歴を追加してバッファを更新。MAX_DATA_NUMを超えたら古いものから消す
    private fun AddLocation(
        lTime: Long,
        nLat: Int,
        nLng: Int,
        arQueue: ArrayDeque<S_LOCATION_HISTORY>
    ) {
        // 設定数を超えていたら古いものから消す
        if (arQueue.size >= MAX_DATA_NUM) {
            // At 2000 entries the oldest is dropped before the new one goes in front, so the size
            // stays at 2000.
            arQueue.removeLast()
        }
        // 最新の履歴を追加する
        val rLocation = S_LOCATION_HISTORY(lTime, nLat, nLng)
        arQueue.addFirst(rLocation)

        // デバッグ用
        UtilLog.WriteEventLog(
            UnityPlayer.currentActivity,
            "AddHistory: " + UtilLog.FormatLocationHistory(rLocation)
        )
    }

    // 履歴をファイルに保存する
    private fun WriteLocation(
        rFileDir: File,
        strFileName: String,
        arQueue: ArrayDeque<S_LOCATION_HISTORY>
    ) {
        val rFile = File(rFileDir, strFileName)
        // Passing false opens the file for overwrite, so each save replaces the whole file with
        // the current queue rather than appending to it.
        val rFileOutputStream = FileOutputStream(rFile, false)
        val rDataOutputStream = DataOutputStream(rFileOutputStream)

        try {
            // 保存する数
            rDataOutputStream.writeInt(arQueue.size)
            for (rLocation in arQueue) {
                rDataOutputStream.writeLong(rLocation.TIME)
                rDataOutputStream.writeInt(rLocation.LAT)
                rDataOutputStream.writeInt(rLocation.LNG)
            }
        } catch (e: IOException) {
            // A failed write is logged; the history stays in memory for the next save.
            UtilLog.WriteLog(e.toString())
        }

        rDataOutputStream.close()
        rFileOutputStream.close()
    }
}
