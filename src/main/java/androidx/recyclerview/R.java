package androidx.recyclerview;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static int fastScrollEnabled = 2130837651;
        public static int fastScrollHorizontalThumbDrawable = 2130837652;
        public static int fastScrollHorizontalTrackDrawable = 2130837653;
        public static int fastScrollVerticalThumbDrawable = 2130837654;
        public static int fastScrollVerticalTrackDrawable = 2130837655;
        public static int layoutManager = 2130837689;
        public static int recyclerViewStyle = 2130837755;
        public static int reverseLayout = 2130837756;
        public static int spanCount = 2130837770;
        public static int stackFromEnd = 2130837776;
    }

    public static final class dimen {

        private dimen() {}

        public static int fastscroll_default_thickness = 2131034285;
        public static int fastscroll_margin = 2131034286;
        public static int fastscroll_minimum_range = 2131034287;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131034295;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131034296;
        public static int item_touch_helper_swipe_escape_velocity = 2131034297;
    }

    public static final class id {

        private id() {}

        public static int item_touch_helper_previous_elevation = 2131230894;
    }

    public static final class styleable {

        private styleable() {}

        public static int[] RecyclerView = new int[]{
            16842948, 16842987, 16842993, 2130837651,
            2130837652, 2130837653, 2130837654, 2130837655,
            2130837689, 2130837756, 2130837770, 2130837776
        };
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
    }
}
