package uk.co.chrisjenx.paralloid;

public final class R {
    public final static class drawable {
        public static final int ic_launcher = 2130837643;
    }

    public final static class string {
        public static final int app_name = 2131165185;
    }

    public final static class style {
        public static final int AppBaseTheme = 2131427330;
        public static final int AppTheme = 2131427465;
    }
}
