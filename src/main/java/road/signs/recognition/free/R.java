package road.signs.recognition.free;

public final class R {
    public static final class attr {
        public static final int camera_id=0x7f010001;
        public static final int show_fps=0x7f010000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int black=0x7f020000;
        public static final int d0=0x7f020001;
        public static final int d1=0x7f020002;
        public static final int d2=0x7f020003;
        public static final int d3=0x7f020004;
        public static final int d4=0x7f020005;
        public static final int d5=0x7f020006;
        public static final int d6=0x7f020007;
        public static final int d7=0x7f020008;
        public static final int d8=0x7f020009;
        public static final int d9=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int logo=0x7f02000c;
        public static final int rselogo=0x7f02000d;
        public static final int sl10=0x7f02000e;
        public static final int sl100=0x7f02000f;
        public static final int sl110=0x7f020010;
        public static final int sl120=0x7f020011;
        public static final int sl130=0x7f020012;
        public static final int sl20=0x7f020013;
        public static final int sl30=0x7f020014;
        public static final int sl40=0x7f020015;
        public static final int sl50=0x7f020016;
        public static final int sl60=0x7f020017;
        public static final int sl70=0x7f020018;
        public static final int sl80=0x7f020019;
        public static final int sl90=0x7f02001a;
        public static final int unknow=0x7f02001b;
    }
    public static final class id {
        public static final int any=0x7f030000;
        public static final int back=0x7f030001;
        public static final int front=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class styleable {
        public static final int[] CameraBridgeViewBase = {
            0x7f010000, 0x7f010001
        };
        public static final int CameraBridgeViewBase_camera_id = 1;
        public static final int CameraBridgeViewBase_show_fps = 0;
    };
}
