/*
 * Singleton reached through Inst: Init must run first, because it stores the current activity and
 * its geofencing client. StartGeofence requires fine and background location permission. It then
 * registers one circular geofence with a fixed request id that fires on exit, and it delivers
 * events to GeofenceBroadcastReceiver through a broadcast PendingIntent. StopGeofence removes the
 * geofence by the same id. RequestBackgroundGPSPermission opens PermissionActivity, which reports
 * the result to Unity.
 */
package com.obnonix.locationhistory

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.unity3d.player.UnityPlayer

class MgrGeofence
{
	lateinit var m_rContext:Context

	lateinit var m_rGeofenceClient:GeofencingClient

	// Because the id is fixed, each new StartGeofence replaces the earlier geofence and leaves
	// only one active.
	val REQUEST_ID = "Nobunaga_Shutsujin"
	companion object {
		/**
		 * Radius in metres, the unit that setCircularRegion takes.
		 */
		const val RADIUS_GEOFENCE = 100f

		@Volatile
		private var INSTANCE: MgrGeofence? = null
		fun Inst(): MgrGeofence {
			// Double-checked locking: the volatile read skips the lock once an instance exists,
			// and the second check inside the lock keeps two threads from each creating one.
			return INSTANCE ?: synchronized(this) { INSTANCE ?: MgrGeofence().also { INSTANCE = it } }
		}
	}

	fun Init()
	{
		m_rContext = UnityPlayer.currentActivity
		m_rGeofenceClient = LocationServices.getGeofencingClient(m_rContext)
	}

	fun IsGrantedForegroundGPSPermission():Boolean
	{
		return ActivityCompat.checkSelfPermission( m_rContext, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED
	}

	fun IsGrantedBackgroundGPSPermission():Boolean
	{
		return ActivityCompat.checkSelfPermission( m_rContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION ) == PackageManager.PERMISSION_GRANTED
	}

	fun RequestBackgroundGPSPermission( strCallbackObjName:String, strCallbackFuncName:String )
	{
		// パーミッションのリクエスト用アクティビティ起動
		val rIntent = Intent( m_rContext, PermissionActivity::class.java )
		rIntent.putExtra("CallbackObjName", strCallbackObjName )
		rIntent.putExtra("CallbackFuncName", strCallbackFuncName  )
		m_rContext.startActivity(rIntent)
	}

	fun StartGeofence(dLat: Double, dLng: Double, fRadius:Float )
	{
		StartGeofence( dLat, dLng, fRadius, UnityPlayer.currentActivity )
	}

	fun StartGeofence(dLat: Double, dLng: Double, fRadius:Float, rContext: Context )
	{
		// Both permissions are needed; if either one is missing, nothing is registered and only a
		// log line is written.
		if (IsGrantedForegroundGPSPermission() == false || IsGrantedBackgroundGPSPermission() == false)
		{
			UtilLog.WriteLog("StartGeofence not have Permission.")
			return
		}

		UtilLog.WriteLog( "StartGeofence Lat:" + dLat.toString() + " Lng:" + dLng.toString() )

		// ジオフェンス作成
		val rIntent = Intent(rContext, GeofenceBroadcastReceiver::class.java)
		// Request code 0 with the same intent yields the same PendingIntent on every call. It is
		// mutable, so that Play services can fill in the geofencing event.
		val geofencePendingIntent: PendingIntent = PendingIntent.getBroadcast(rContext, 0, rIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
		val rGeofence = GetGeofence(dLat, dLng, fRadius)

		// Registration completes asynchronously, and its outcome is only logged, so the caller
		// gets no success or failure result.
		m_rGeofenceClient.addGeofences( GetGeofencingRequest(listOf(rGeofence)), geofencePendingIntent )
			.addOnSuccessListener {
				UtilLog.WriteLog("StartGeofence Success to CreateGeofence.")
			}
			.addOnFailureListener {
				UtilLog.WriteLog("StartGeofence Failed to CreateGeofence: " + it.toString())
			}
	}

	fun StopGeofence()
	{
		// Removal is asynchronous and its result is not observed.
		m_rGeofenceClient.removeGeofences(listOf(REQUEST_ID)) //IDで削除する。
	}

	private fun GetGeofence(dLat: Double, dLng: Double, fRadius:Float ): Geofence
	{
		return Geofence.Builder()
			.setRequestId(REQUEST_ID)
			.setCircularRegion(dLat, dLng, fRadius)
			.setTransitionTypes( Geofence.GEOFENCE_TRANSITION_EXIT )
			.build()
	}

	private fun GetGeofencingRequest(arGeofence: List<Geofence>): GeofencingRequest
	{
		return GeofencingRequest.Builder().apply {
			// If the device is already outside the circle when the geofence is added, the exit
			// event fires at once.
			setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
			addGeofences(arGeofence)
		}.build()
	}
}
