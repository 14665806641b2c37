package com.gartaro.app;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_notif=0x7f020000;
    }
    public static final class id {
        public static final int btn=0x7f080002;
        public static final int img=0x7f080000;
        public static final int open=0x7f080001;
    }
    public static final class layout {
        public static final int w_img=0x7f040000;
        public static final int w_water=0x7f040001;
    }
    public static final class mipmap {
        public static final int ic_bg=0x7f030000;
        public static final int ic_fg=0x7f030001;
        public static final int ic_launcher=0x7f030002;
        public static final int ic_mono=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
    public static final class xml {
        public static final int w_both=0x7f050000;
        public static final int w_check=0x7f050001;
        public static final int w_nut=0x7f050002;
        public static final int w_sub=0x7f050003;
        public static final int w_water=0x7f050004;
        public static final int w_work=0x7f050005;
    }
}
