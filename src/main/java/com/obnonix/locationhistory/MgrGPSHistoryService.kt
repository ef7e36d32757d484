/*
 * Connects Unity to LocationService: Init stores the current activity and sets up history storage,
 * and it must run before any other method because m_rActivity is lateinit. StartService looks for
 * the service's notification to tell whether the service is already running. If it is not running
 * and permissions allow, it starts the service in the foreground. It then binds without
 * auto-create. m_rService is shared state, set only by the connection callbacks, and every control
 * method checks it. History reads and clears go to LocationHistoryReadWriter.
 */
package com.obnonix.locationhistory

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder

import androidx.core.content.ContextCompat

import com.unity3d.player.UnityPlayer

import java.io.IOException

class MgrGPSHistoryService
{
	lateinit var m_rActivity:Activity

	var m_rService:LocationService? = null
	// Set by each StartService call and read later, when onServiceConnected runs asynchronously,
	// so it reflects the most recent start.
	var m_bIsExistServiceWhenStart:Boolean = false

	private val m_rServiceConnection = object : ServiceConnection
	{
		/* サービスに接続された時に呼ばれる */
		override fun onServiceConnected(name: ComponentName?, service: IBinder?)
		{
			UtilLog.WriteLog("onServiceConnected")

			// Assumes the binder comes from LocationService's LocalBinder; any other binder type
			// throws ClassCastException here.
			val bind = service as LocationService.LocalBinder
			m_rService = bind.getService()

			// 既に起動中のサービスがある場合はフォアグラウンドに切り替え
			if( m_bIsExistServiceWhenStart == true )
			{
				// Only a service found running at start is switched here; a service just started
				// by CreateService gets no call.
				m_rService?.SwitchForeground()
			}
		}

		/* サービスが切れた時に呼ばれる */
		override fun onServiceDisconnected(name: ComponentName?)
		{
			UtilLog.WriteLog("onServiceDisConnected")
			// Clearing the reference makes the next StartService bind again and makes StopService
			// report that no service is running.
			m_rService = null
		}
	}

	@Throws(IOException::class)
	fun Init()
	{
		m_rActivity = UnityPlayer.currentActivity
		LocationHistoryReadWriter.Init(m_rActivity)
	}

	fun StartService()
	{
		// 既にサービスが存在する場合は何も起動しない
		m_bIsExistServiceWhenStart = IsExistService()
		if(m_bIsExistServiceWhenStart == false) {
			CreateService()
		}

		// サービスに接続していなけれなバインド
		if (m_rService == null)
		{
			// bindService is asynchronous, so m_rService stays null until onServiceConnected runs;
			// a second StartService call before then binds again.
			BindToService()
		}
		//既にサービスに接続しているなら、既にバインドされているはずなのでフォアグラウンドに切り替え
		else if (m_rService != null)
		{
			m_rService?.SwitchForeground()
		}
	}

	fun StopService()
	{
		if(m_rService == null)
		{
			UtilLog.WriteLog("StopForeground:起動中のサービスがありません")
			return
		}

		// サービスを停止
		m_rActivity.stopService(Intent(m_rActivity, LocationService::class.java))
	}

	fun SwitchForeground()
	{
		if( m_rService != null ) {
			m_rService?.SwitchForeground()
		}
	}

	fun SwitchBackground()
	{
		m_rService?.SwitchBackground()
	}

	fun GetHistory():ByteArray
	{
		// A null from the reader becomes an empty array, so callers always receive a non-null
		// value.
		val rData = LocationHistoryReadWriter.GetLocation(UnityPlayer.currentActivity)
		if (rData != null) {
			return rData
		}
		return ByteArray(0)
	}

	fun ClearHistory(lTimeStamp: Long)
	{
		LocationHistoryReadWriter.ClearHistory( UnityPlayer.currentActivity, lTimeStamp )
	}

	private fun CreateService()
	{
		// パーミッションをチェック
		if( ContextCompat.checkSelfPermission( m_rActivity, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission( m_rActivity, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
		{
			// Reached only when both fine and coarse location are denied; either one alone lets
			// creation go on.
			UtilLog.WriteLog("GPS権限がない")
			return
		}

		if( ContextCompat.checkSelfPermission( m_rActivity, Manifest.permission.FOREGROUND_SERVICE ) != PackageManager.PERMISSION_GRANTED )
		{
			UtilLog.WriteLog("ForegroundService権限がない")
			return
		}

		// On API 34 and later, a location foreground service also needs
		// FOREGROUND_SERVICE_LOCATION.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE )
		{
			if( ContextCompat.checkSelfPermission( m_rActivity, Manifest.permission.FOREGROUND_SERVICE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
			{
				UtilLog.WriteLog("FOREGROUND_SERVICE_LOCATION権限がない")
				return
			}
		}

		if( m_rService != null )
		{
			UtilLog.WriteLog("StartForeground:既にサービスは起動中です")
			return
		}

		// サービスが動いていない場合はサービスをスタート
		val rIntent = Intent(m_rActivity, LocationService::class.java)
		// Passes the activity class name so the service can refer back to the caller.
		rIntent.putExtra("ActivityClassName", m_rActivity.javaClass.getName())

		m_rActivity.startForegroundService(rIntent)
	}

	private fun IsExistService(): Boolean
	{
		// 既にサービスが動いているかチェック
		var bExist = false
		// activeNotifications lists only this app's notifications, so a match on the service's
		// notification id counts as a running service.
		val rManager = m_rActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		val activeNotifications = rManager.activeNotifications
		for (notification in activeNotifications)
		{
			if (notification.id == LocationService.SERVICE_NOTIFICATION_ID)
			{
				bExist = true
				break
			}
		}

		UtilLog.WriteLog("IsExistService:" + bExist)
		return bExist
	}

	private fun BindToService()
	{
		UtilLog.WriteLog("BindToService")

		val rIntent = Intent(m_rActivity, LocationService::class.java)
		// With flags 0 (no BIND_AUTO_CREATE), the connection is made only when the service is
		// already running, as started by CreateService or found earlier.
		m_rActivity.bindService(rIntent, m_rServiceConnection, 0)
	}

	fun WriteBAMLog(strLog: String)
	{
		UtilLog.WriteEventLog(m_rActivity, strLog)
	}

	companion object
	{
	}
}
