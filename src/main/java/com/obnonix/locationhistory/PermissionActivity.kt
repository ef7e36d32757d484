/*
 * Short-lived activity that asks for background location: it reads the Unity callback object and
 * method names from its intent, requests the permission, and sends "true" or "false" to Unity
 * before finishing. The launcher is registered as a field, so registration happens before
 * onCreate, as registerForActivityResult requires before the activity starts.
 */
package com.obnonix.locationhistory

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.unity3d.player.UnityPlayer

class PermissionActivity : AppCompatActivity()
{
	var m_strCallbackObjName = ""
	var m_strCallbackFuncName = ""

// パーミッションリクエスト用ランチャー登録
	val m_rPermissionRequest: ActivityResultLauncher<Array<String>> =
		registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions->
			// Unityに結果を通知
			UnityPlayer.UnitySendMessage(
				m_strCallbackObjName,
				m_strCallbackFuncName,
				(permissions[ACCESS_BACKGROUND_LOCATION] == true).toString()
			)
			// アクティビティを閉じる
			finish()
		}

	override fun onCreate( savedInstanceState: Bundle? )
	{
		UtilLog.WriteLog("PermissionActivity onCreate()")
		super.onCreate( savedInstanceState )

		// Unityから渡されたパラメータの読み込み
		intent.getIntExtra("Mode", 0)
		m_strCallbackObjName = intent.getStringExtra("CallbackObjName").toString()
		m_strCallbackFuncName = intent.getStringExtra("CallbackFuncName").toString()

		m_rPermissionRequest.launch(arrayOf(ACCESS_BACKGROUND_LOCATION))
	}
}
