/*
 * Handles geofence events delivered by broadcast. On an exit transition that carries a location,
 * it re-centres the geofence on that point: it stops the current fence through MgrGeofence and
 * starts a new one with the same radius, so the fence keeps following the device.
 */
package com.obnonix.locationhistory

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(rContext: Context, rIntent: Intent) {
        val rEvent = GeofencingEvent.fromIntent(rIntent)
        if (rEvent == null) { UtilLog.WriteLog("onReceive null"); return }
        if (rEvent.hasError()) {
            val strError = GeofenceStatusCodes.getStatusCodeString(rEvent.errorCode)
            UtilLog.WriteLog("onReceive Error:" + strError)
        }

        val nTransition = rEvent.geofenceTransition
        // Enter and dwell transitions end here, so only leaving the fence moves it.
        if (nTransition != Geofence.GEOFENCE_TRANSITION_EXIT) { return }

        // The new centre is the point where the exit was detected.
        val rLocation = rEvent.triggeringLocation
        if (rLocation == null) { UtilLog.WriteLog("onReceive Location is null"); return }
        UtilLog.WriteLog("onReceive " + rLocation.latitude + ", " + rLocation.longitude)

        val rGeofence = MgrGeofence.Inst()
        rGeofence.StopGeofence()
        rGeofence.StartGeofence(rLocation.latitude, rLocation.longitude, MgrGeofence.RADIUS_GEOFENCE, rContext)
    }
}
