/*
 * Checks that Google Fit step totals sum the step-count deltas in a range, and that a failed read
 * answers -1. The test saves an account with the fitness read scope in the sign-in Storage and
 * writes raw deltas through the history client. It then asks the plug-in for a total and reads the
 * answer from the "Unity" log tag after idling the main looper.
 */
package com.obnonix.stepcounterplugin2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.tasks.Tasks;

import jp.co.obnonix.Wonder.WonderCustomActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Google Fit with a finished sign-in: the account is saved before GoogleSignIn first reads it. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitSignedInTest {
    private static final long DAY = 86400;

    @Test
    public void stepsOverThreeDaysAreSummed() {
        WonderCustomActivity activity = Robolectric.buildActivity(WonderCustomActivity.class).setup().get();
        GoogleSignInAccount account = GoogleSignInAccount.fromAccountAndScopes(
                new Account("player@example.com", "com.google"),
                new Scope("https://www.googleapis.com/auth/fitness.activity.read"));
        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);

        long start = 1700000000;
        DataSource source = new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_RAW).build();
        DataSet.Builder deltas = DataSet.builder(source);
        // Deltas of 60 s each, times in seconds: 1000 at start, 500 an hour later, 3000 two days
        // later, and 7 beginning exactly at start + 3 days.
        long[][] recorded = {{start, 1000}, {start + 3600, 500}, {start + 2 * DAY + 60, 3000}, {start + 3 * DAY, 7}};
        for (long[] delta : recorded) {
            deltas.add(DataPoint.builder(source).setField(Field.FIELD_STEPS, (int) delta[1])
                    .setTimeInterval(delta[0], delta[0] + 60, TimeUnit.SECONDS).build());
        }
        Fitness.getHistoryClient(activity, account).insertData(deltas.build());

        StepCounterPlugin plugin = new StepCounterPlugin();
        assertTrue(plugin.CheckGoogleFitSignIn());
        // Over start to start + 3 days, 1000 + 500 + 3000 = 4500; the 7-step delta begins at the
        // range end and is not counted.
        plugin.GetGoogleFitStep(start, start + 3 * DAY, "Fit", "OnStep");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fit.OnStep: 4500", ShadowLog.getLogsForTag("Unity").get(0).msg);

        // The Fit service fails the next read.
        StepCounterPlugin.m_rMgrGoogleFit.onComplete(Tasks.forException(new Exception("read failed")));
        // A failed task given to the static m_rMgrGoogleFit's onComplete sends -1 as the second
        // message.
        assertEquals("Fit.OnStep: -1", ShadowLog.getLogsForTag("Unity").get(1).msg);
    }
}
