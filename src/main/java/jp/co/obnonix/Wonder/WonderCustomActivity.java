/*
 * Extends the Unity player activity to configure the system bars at startup and log inset
 * measurements. onCreate records the visible frame's bottom edge before the bars are changed, then
 * sets up the bars and logs the display cutout. GetSafeAreaHeight later compares the current
 * visible frame with that recorded value.
 */
package jp.co.obnonix.Wonder;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

public class WonderCustomActivity extends UnityPlayerActivity {

    /**
     * Bottom edge of the visible display frame, captured once in onCreate; it stays zero until
     * then.
     */
    private int nContentViewSizeByShowStatusbar = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before OnChangeStatusBarColor so that the baseline describes the window
        // before its bars are reconfigured.
        nContentViewSizeByShowStatusbar = GetContentHeight();

        OnChangeStatusBarColor();
        SafeAreaDisplay();
    }

    private Rect GetDisplaySafeArea() {
        Rect safeArea = new Rect();
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        // Root insets are null while the decor view is not attached to a window, and an all-zero
        // Rect is returned in that case.
        if (insets == null) {
            return safeArea;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
            safeArea.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                    cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        }
        return safeArea;
    }

    private void SafeAreaDisplay() {
        Rect safeArea = GetDisplaySafeArea();
        Log.d("Wonder", "SafeAreaDisplay: " + safeArea);
    }

    private int GetContentHeight() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        Log.d("Wonder", "GetStatusBarHeight: " + r);
        return r.bottom;
    }

    public int GetSafeAreaHeight() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // Example: a baseline of 2000 and a current bottom of 2100 give 100, while zero means the
        // bottom edge has not moved since onCreate.
        return r.bottom - nContentViewSizeByShowStatusbar;
    }

    public void OnChangeStatusBarColor() {
        Log.d("Wonder", "OnChangeStatusBarColor: " + Build.VERSION.SDK_INT);
        // Below API 30, window flags alone keep the status bar shown; from API 30 on, the insets
        // controller is used.
        if (Build.VERSION.SDK_INT < 30) {
            Window window = getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        } else // Android Rに対応したコード
        {
            Window window = getWindow();
            if (window != null) {
                // Content is laid out under the system bars instead of inside them.
                window.setDecorFitsSystemWindows(false);
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    Log.d("Wonder",
                            "getSystemBarsBehavior: " + controller.getSystemBarsBehavior());
                    // Bars hidden by this controller can be brought back for a while with a swipe.
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.show(WindowInsets.Type.systemBars());
                    controller.show(WindowInsets.Type.statusBars());
                    // Status bars stay visible while the navigation bar is hidden.
                    controller.hide(WindowInsets.Type.navigationBars());
                } else {
                    Log.d("Wonder", "WindowInsetsController is null");
                }
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }
        SafeAreaDisplay();
        Log.d("Wonder", "GetSafeAreaHeight: " + GetSafeAreaHeight());
    }
}
