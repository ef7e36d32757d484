// Stand-in for Unity's engine class (Unity is not served): only what the plug-ins use.
// UnitySendMessage writes each message to Android's log under the tag "Unity", so a run can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage( String strObjectName, String strMethodName, String strMessage )
    {
        Log.i( "Unity", strObjectName + "." + strMethodName + ": " + strMessage );
    }
}
