package com.dorvofen.attribution;

public final class R {
    public static final class string {
        public static final int title_attribution_dialog = 0x7f070033;
        public static final int notice_heading = 0x7f070030;
        public static final int attribution_header = 0x7f070032;
        public static final int lorem_apache = 0x7f070031;

    }

    public static final class layout {
        public static final int frag_attribution = 0x7f03002f;
        public static final int item_attribution_notice = 0x7f03004a;
    	public static final int header_attribution = 0x7f030048;
    }

    public static final class id {
        public static final int text = 0x7f0900c8;
        public static final int name = 0x7f0900c7;
        public static final int list = 0x7f090075;
        public static final int empty = 0x7f090074;

    }
    
}
