/*
 * One history point: TIME in seconds, LAT and LNG as degrees times 1000000.
 */
package com.obnonix.locationhistory

data class S_LOCATION_HISTORY( // TIME->LAT->LNGの順番は変更しないこと
	val TIME:Long,
	val LAT:Int,
	val LNG:Int, // 1000000倍した値が入っている
)
