package com.dorvofen.sharecustom.android;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f070001;
        public static final int instagram_not_installed = 0x7f07002a;
        public static final int sharecustom_instagram = 0x7f070029;
        public static final int unable_to_share_picture = 0x7f07002b;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0b0002;
    
        public static final int ShareCustomTheme = 0x7f0b0001;
        public static final int ShareCustomBaseTheme= 0x7f0b0000;
    }
    
    public static final class layout {
        public static final int activity_loading = 0x7f03001a;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f02008b;
        public static final int ic_launcher_instagram = 0x7f02008c;
    }
    
}
