package androidx.recyclerview;

public final class R {

    public static final class attr {
        public static int fastScrollEnabled = 0x7f02001e;
        public static int fastScrollHorizontalThumbDrawable = 0x7f02001f;
        public static int fastScrollHorizontalTrackDrawable = 0x7f020020;
        public static int fastScrollVerticalThumbDrawable = 0x7f020021;
        public static int fastScrollVerticalTrackDrawable = 0x7f020022;
        public static int layoutManager = 0x7f020035;
        public static int recyclerViewStyle = 0x7f02003c;
        public static int reverseLayout = 0x7f02003d;
        public static int spanCount = 0x7f020040;
        public static int stackFromEnd = 0x7f020041;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f05000d;
        public static int fastscroll_margin = 0x7f05000e;
        public static int fastscroll_minimum_range = 0x7f05000f;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f050012;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f050013;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f050014;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f070080;

        private id() {
        }
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int[] RecyclerView = {
            16842948,
            16842987,
            16842993,
            0x7f02001e,
            0x7f02001f,
            0x7f020020,
            0x7f020021,
            0x7f020022,
            0x7f020035,
            0x7f02003d,
            0x7f020040,
            0x7f020041
        };

        private styleable() {
        }
    }

    private R() {
    }
}
