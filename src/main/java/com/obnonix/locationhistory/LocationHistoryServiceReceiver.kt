/*
 * Stops LocationService when it receives the STOP_SERVICE broadcast sent by the service's own
 * notification action; any other action is only logged.
 */
package com.obnonix.locationhistory

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LocationHistoryServiceReceiver : BroadcastReceiver() {
    override fun onReceive(rContext: Context, rIntent: Intent) {
        UtilLog.WriteLog("onReceive")
        if( rIntent.action.equals("STOP_SERVICE")){
            rContext.stopService(Intent(rContext, LocationService::class.java))
        }
    }
}
