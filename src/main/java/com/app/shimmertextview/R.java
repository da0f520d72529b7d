package com.app.shimmertextview;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static int shimmer_auto_start = 2130904192;
        public static int shimmer_base_alpha = 2130904193;
        public static int shimmer_base_color = 2130904194;
        public static int shimmer_clip_to_children = 2130904195;
        public static int shimmer_colored = 2130904196;
        public static int shimmer_direction = 2130904197;
        public static int shimmer_dropoff = 2130904198;
        public static int shimmer_duration = 2130904199;
        public static int shimmer_fixed_height = 2130904200;
        public static int shimmer_fixed_width = 2130904201;
        public static int shimmer_height_ratio = 2130904202;
        public static int shimmer_highlight_alpha = 2130904203;
        public static int shimmer_highlight_color = 2130904204;
        public static int shimmer_intensity = 2130904205;
        public static int shimmer_repeat_count = 2130904206;
        public static int shimmer_repeat_delay = 2130904207;
        public static int shimmer_repeat_mode = 2130904208;
        public static int shimmer_shape = 2130904209;
        public static int shimmer_start_delay = 2130904210;
        public static int shimmer_tilt = 2130904211;
        public static int shimmer_width_ratio = 2130904212;
    }

    public static final class id {

        private id() {}

        public static int bottom_to_top = 2131296441;
        public static int left_to_right = 2131296734;
        public static int linear = 2131296739;
        public static int radial = 2131296931;
        public static int restart = 2131296949;
        public static int reverse = 2131296951;
        public static int right_to_left = 2131296961;
        public static int top_to_bottom = 2131297117;
    }

    public static final class styleable {

        private styleable() {}

        public static int[] ShimmerTextView = {2130904192, 2130904193, 2130904194, 2130904195, 2130904196, 2130904197,
                2130904198, 2130904199, 2130904200, 2130904201, 2130904202, 2130904203, 2130904204, 2130904205,
                2130904206, 2130904207, 2130904208, 2130904209, 2130904210, 2130904211, 2130904212};
        public static int ShimmerTextView_shimmer_auto_start;
        public static int ShimmerTextView_shimmer_base_alpha = 1;
        public static int ShimmerTextView_shimmer_base_color = 2;
        public static int ShimmerTextView_shimmer_clip_to_children = 3;
        public static int ShimmerTextView_shimmer_colored = 4;
        public static int ShimmerTextView_shimmer_direction = 5;
        public static int ShimmerTextView_shimmer_dropoff = 6;
        public static int ShimmerTextView_shimmer_duration = 7;
        public static int ShimmerTextView_shimmer_fixed_height = 8;
        public static int ShimmerTextView_shimmer_fixed_width = 9;
        public static int ShimmerTextView_shimmer_height_ratio = 10;
        public static int ShimmerTextView_shimmer_highlight_alpha = 11;
        public static int ShimmerTextView_shimmer_highlight_color = 12;
        public static int ShimmerTextView_shimmer_intensity = 13;
        public static int ShimmerTextView_shimmer_repeat_count = 14;
        public static int ShimmerTextView_shimmer_repeat_delay = 15;
        public static int ShimmerTextView_shimmer_repeat_mode = 16;
        public static int ShimmerTextView_shimmer_shape = 17;
        public static int ShimmerTextView_shimmer_start_delay = 18;
        public static int ShimmerTextView_shimmer_tilt = 19;
        public static int ShimmerTextView_shimmer_width_ratio = 20;
    }
}
