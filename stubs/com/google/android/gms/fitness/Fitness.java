// Stand-in for the Google Fit client (not served): a small working replacement, see README.
package com.google.android.gms.fitness;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Fitness
{
    public static HistoryClient getHistoryClient( Activity rActivity, GoogleSignInAccount rAccount )
    {
        return new HistoryClient( rActivity.getApplicationContext() );
    }
}
