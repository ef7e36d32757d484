/*
 * Logging helpers: debug messages go to logcat, while event messages are appended to a text file
 * together with a formatted timestamp. Every timestamp is taken in seconds and converted to
 * milliseconds for formatting.
 */
package com.obnonix.locationhistory

import android.content.Context
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UtilLog
{
	companion object
	{
		private const val TAG = "LocationHistory"
		private const val EVENT_LOG_FILE_NAME = "LocationHistoryEventLog.txt"

		fun WriteLog(strLog: String)
		{
			Log.d(TAG, strLog)
		}

		fun WriteEventLog(rContext: Context, strMessage: String)
		{
			// 時刻付きで1行追記する
			val strLine = FormatTimestamp(System.currentTimeMillis() / 1000) + " " + strMessage + "\n"
			// appendText creates the file when it is missing; I/O errors propagate to the caller.
			File(getLogFilePath(rContext, EVENT_LOG_FILE_NAME)).appendText(strLine)
		}

		fun FormatLocationHistory(rHistory: S_LOCATION_HISTORY): String
		{
			// Reverses the scaling: for example, a LAT of 35681236 prints as 35.681236.
			return FormatTimestamp(rHistory.TIME) + " " + rHistory.LAT / 1000000.0 + " " + rHistory.LNG / 1000000.0
		}

		fun FormatTimestamp(timestamp: Long): String
		{
			val lMillis = (timestamp) * 1000
			// Formats in the device's default time zone; the locale affects only how the fields
			// are printed.
			return SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(Date(lMillis))
		}

		private fun getLogFilePath(context: Context, strFileName: String): String
		{
			// Uses app-specific external storage when it is available and falls back to internal
			// files otherwise.
			val directory = context.getExternalFilesDir(null) ?: context.filesDir
			return File(directory, strFileName).absolutePath
		}
	}
}
