package androidx.cardview;

public final class R {

    private R() {
    }

    /**
     * Resource identifiers.
     */
    public static final class style {
        public static final int CardView = 0x7f1000e6;

        /**
         * Base style for CardView.
         */
        public static final int Base_CardView = 0x7f100011;

        private style() {
        }

        /**
         * Style for the light-color {@link androidx.cardview.widget.CardView}.
         */
        public static final int CardView_Light = 0x7f1000e8;

        /**
         * Style for the dark-color {@link androidx.cardview.widget.CardView}.
         */
        public static final int CardView_Dark = 0x7f1000e7;
    }

    /**
     * Resource identifiers.
     */
    public static final class styleable {
        /**
         * Attributes that can be used with a CardView.
         *
         * @see #CardView_android_minWidth
         * @see #CardView_android_minHeight
         * @see #CardView_cardBackgroundColor
         * @see #CardView_cardCornerRadius
         * @see #CardView_cardElevation
         * @see #CardView_cardMaxElevation
         * @see #CardView_cardPreventCornerOverlap
         * @see #CardView_cardUseCompatPadding
         * @see #CardView_contentPadding
         * @see #CardView_contentPaddingBottom
         * @see #CardView_contentPaddingLeft
         * @see #CardView_contentPaddingRight
         * @see #CardView_contentPaddingTop
         */
        public static final int[] CardView = {
                0x0101013f, 0x01010140, 0x7f030087, 0x7f030088,
                0x7f030089, 0x7f03008b, 0x7f03008c, 0x7f03008d,
                0x7f0300f5, 0x7f0300f6, 0x7f0300f8, 0x7f0300f9,
                0x7f0300fb
        };

        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name android:minWidth
         */
        public static final int CardView_android_minWidth = 0x00000000;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name android:minHeight
         */
        public static final int CardView_android_minHeight = 0x00000001;
        /**
         * Background color for CardView.
         */
        public static final int CardView_cardBackgroundColor = 2;
        /**
         * Corner radius for CardView.
         */
        public static final int CardView_cardCornerRadius = 3;
        /**
         * Elevation for CardView.
         */
        public static final int CardView_cardElevation = 4;
        /**
         * Max Elevation for CardView.
         */
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        /**
         * Inner padding between the edges of the Card and children of the
         * CardView.
         */
        public static final int CardView_contentPadding = 8;
        /**
         * Bottom inner padding between the edges of the Card and children of the
         * CardView.
         */
        public static final int CardView_contentPaddingBottom = 9;
        /**
         * Left inner padding between the edges of the Card and children of the
         * CardView.
         */
        public static final int CardView_contentPaddingLeft = 10;
        /**
         * Right inner padding between the edges of the Card and children of the
         * CardView.
         */
        public static final int CardView_contentPaddingRight = 11;
        /**
         * Top inner padding between the edges of the Card and children of the
         * CardView.
         */
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }

    /**
     * Contains the attribute resource identifiers
     */
    public static final class attr {
        public static final int cardBackgroundColor = 0x7f030087;
        public static final int cardCornerRadius = 0x7f030088;
        public static final int cardElevation = 0x7f030089;
        public static final int cardMaxElevation = 0x7f03008b;
        public static final int cardPreventCornerOverlap = 0x7f03008c;
        public static final int cardUseCompatPadding = 0x7f03008d;
        public static final int cardViewStyle = 0x7f03008e;
        public static final int contentPadding = 0x7f0300f5;
        public static final int contentPaddingBottom = 0x7f0300f6;
        public static final int contentPaddingLeft = 0x7f0300f8;
        public static final int contentPaddingRight = 0x7f0300f9;
        public static final int contentPaddingTop = 0x7f0300fb;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 0x7f05002f;
        public static final int cardview_light_background = 0x7f050030;
        /**
         * CardView shadow end color
         */
        public static final int cardview_shadow_end_color = 0x7f050031;
        /**
         * CardView shadow start color
         */
        public static final int cardview_shadow_start_color = 0x7f050032;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 0x7f070052;
        /**
         * Default CardView elevation
         */
        public static final int cardview_default_elevation = 0x7f070053;
        /**
         * Default CardView corner radius
         */
        public static final int cardview_default_radius = 0x7f070054;

        private dimen() {
        }
    }

}
