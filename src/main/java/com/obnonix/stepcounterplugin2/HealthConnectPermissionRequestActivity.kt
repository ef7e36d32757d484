/*
 * Acts as a UI-less bridge that, depending on the integer "Mode" extra, either asks the user to
 * grant step-reading permission through Health Connect or opens the Health Connect data management
 * screen. Both result launchers are registered as property initializers, so they exist before
 * onCreate launches one of them. When the launched screen returns, Unity gets a "true" or "false"
 * string through UnitySendMessage, using the object and method names from the intent, and the
 * activity then finishes.
 */
package com.obnonix.stepcounterplugin2

import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord

import com.unity3d.player.UnityPlayer

// 権限をリクエストするためだけのアクティビティです
class HealthConnectPermissionRequestActivity  : AppCompatActivity() {
    // Modeごと
    companion object {
        const val E_MODE_PERMISSION:Int            = 1; // 権限ダイアログを出す
        const val E_MODE_MANAGE_DATA:Int           = 2; // データマネージャー
    }

    var m_strCallbackObjName:String = "";
    var m_strCallbackFuncName:String = "";

    // 許可が必要なPermissionの一覧を管理します。
    val PERMISSIONS = setOf(
        HealthPermission.getReadPermission(StepsRecord::class)
    )

    // PermissionControllerContract
    private val m_rRequestPermissionActivityContract =  PermissionController.createRequestPermissionResultContract();


    override fun onCreate(savedInstanceState: Bundle?) {
        var context = this@HealthConnectPermissionRequestActivity;

        UtilLogFile.WriteLogFile(context, "onCreate() HealthConnectPermissionRequestActivity");
        super.onCreate(savedInstanceState)

        // Intentからデータを取得
        val nMode = getIntent().getIntExtra("Mode", 0);
        // getStringExtra returns a nullable String, so a missing extra becomes the text "null"
        // here rather than an empty string.
        m_strCallbackObjName = getIntent().getStringExtra("CallbackObjName").toString();
        m_strCallbackFuncName = getIntent().getStringExtra("CallbackFuncName").toString();

        // 動作モードごと
        when(nMode)
        {
            // Any other Mode value, including the default 0, launches nothing, so no callback is
            // sent and the activity is not finished here.
            E_MODE_PERMISSION->{
                // Unity receives "true" only if every permission in PERMISSIONS is in the granted
                // set; a partial grant reports "false".
                m_rRequestPermissions.launch(PERMISSIONS);
            }
            E_MODE_MANAGE_DATA->{
                // データマネージャー
                m_rDataManageActivityLauncher.launch(
                    HealthConnectClient.getHealthConnectManageDataIntent(context))
            }
        }
    }


    // Permission
    private val m_rRequestPermissions =
        registerForActivityResult(m_rRequestPermissionActivityContract) { granted ->

            if (granted.containsAll(PERMISSIONS)) {
                // ★許可
                UnityPlayer.UnitySendMessage(m_strCallbackObjName, m_strCallbackFuncName, true.toString());
            } else {
                // ★rejected
                UnityPlayer.UnitySendMessage(m_strCallbackObjName, m_strCallbackFuncName, false.toString());
            }
            // アクティビティを閉じる。
            UtilLogFile.WriteLogFile(this@HealthConnectPermissionRequestActivity, "finish() HealthConnectPermissionRequestActivity");
            // Called after the message is sent, so Unity is notified before this activity closes.
            finish();
        }


    // データマネージャー
    private val m_rDataManageActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {  result ->
        // ★許可
        UnityPlayer.UnitySendMessage(m_strCallbackObjName, m_strCallbackFuncName, true.toString());
        // アクティビティを閉じる。
        UtilLogFile.WriteLogFile(this@HealthConnectPermissionRequestActivity, "finish() HealthConnectDataManageActivity");
        // Reports "true" whatever result code the management screen returns.
        finish();
    }

}
