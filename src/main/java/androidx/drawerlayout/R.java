package androidx.drawerlayout;

public final class R {

    public static final class attr {
        public static int drawerLayoutStyle = 0x7f02001c;
        public static int elevation = 0x7f02001d;

        private attr() {
        }
    }

    public static final class dimen {
        public static int def_drawer_elevation = 0x7f05000c;

        private dimen() {
        }
    }

    public static final class styleable {
        public static int[] DrawerLayout = {0x7f02001d};
        public static int DrawerLayout_elevation = 0;

        private styleable() {
        }
    }

    private R() {
    }
}
