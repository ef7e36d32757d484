/*
 * Robolectric tests that launch WonderCustomActivity through its full lifecycle. They check how
 * its window handles the system bars, and that GetSafeAreaHeight reports how far the bottom of the
 * visible display frame has moved since launch.
 */
package jp.co.obnonix.Wonder;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WonderCustomActivityTest {

    @Test
    public void launchSetsTheBars() {
        WonderCustomActivity activity = Robolectric.buildActivity(WonderCustomActivity.class).setup().get();
        Window window = activity.getWindow();

        // With decorFitsSystemWindows off, the content is laid out behind the system bars, and the
        // swipe behavior lets hidden bars show briefly.
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                window.getInsetsController().getSystemBarsBehavior());
        assertNotEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        assertEquals(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, window.getStatusBarColor());
    }

    @Test
    public void safeAreaHeightIsTheShiftSinceLaunch() {
        WonderCustomActivity activity = Robolectric.buildActivity(WonderCustomActivity.class).setup().get();
        Rect launch = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(launch);
        assertEquals(0, activity.GetSafeAreaHeight());

        // Shrinking the emulated screen to 320x400 dp moves the bottom of the visible frame. The
        // assertNotEquals below proves the shift happened, so the last check cannot pass on a zero
        // shift.
        RuntimeEnvironment.setQualifiers("w320dp-h400dp");
        Rect now = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(now);
        assertNotEquals(launch.bottom, now.bottom);
        assertEquals(now.bottom - launch.bottom, activity.GetSafeAreaHeight());
    }
}
