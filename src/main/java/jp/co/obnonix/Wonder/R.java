package jp.co.obnonix.Wonder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int notification_icon_large = 2131165307;

        public static int notification_icon_small = 2131165308;
    }

    public static final class color {
        private color() {}

        public static int staticSplashScreenBackgroundColor = 2131034204;
    }

    public static final class style {
        private style() {}

        public static int BaseUnityTheme = 2131689633;

        public static int UnityThemeSelector = 2131689749;

        public static int UnityThemeSelector_Translucent = 2131689750;
    }

    public static final class string {
        private string() {}

        public static int FreeformWindowOrientation_landscape = 2131623936;

        public static int FreeformWindowOrientation_portrait = 2131623937;

        public static int FreeformWindowSize_maximize = 2131623938;

        public static int FreeformWindowSize_phone = 2131623939;

        public static int FreeformWindowSize_tablet = 2131623940;

        public static int game_view_content_description = 2131623999;
    }

    public static final class id {
        private id() {}

        public static int unitySurfaceView = 2131230897;
    }

    public static final class xml {
        private xml() {}

        public static int unitywebview_file_provider_paths = 2131820545;
    }
}
