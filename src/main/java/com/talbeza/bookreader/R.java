package com.talbeza.bookreader;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}
        public static final int config_min_scaling_span = 0x7f070073;
        public static final int text_size_large = 0x7f070222;
        public static final int text_size_medium = 0x7f070223;
        public static final int text_size_small = 0x7f070224;
        public static final int dropdown_icon_margin = 0x7f0700c2;
        public static final int dropdown_item_height = 0x7f0700c4;
        public static final int dropdown_item_divider_height = 0x7f0700c3;
        public static final int dropdown_item_label_margin = 0x7f0700c5;
        public static final int button_compat_corner_radius = 0x7f07005e;
        public static final int headline_size_large = 0x7f0700e6;
        public static final int headline_size_medium = 0x7f0700e7;
    }

    public static final class drawable {
        private drawable() {}
        public static final int publus_select_handle_line = 0x7f0802a5;
        public static final int publus_select_handle_end = 0x7f0802a4;
        public static final int publus_select_handle_start = 0x7f0802a6;
        public static final int nfbr_select_handle_line = 0x7f08024b;
        public static final int nfbr_select_handle_end = 0x7f08024a;
        public static final int nfbr_select_handle_start = 0x7f08024c;
        public static final int dropdown_popup_background_up = 0x7f0800f6;
        public static final int dropdown_popup_background_down = 0x7f0800f5;
        public static final int dropdown_popup_background = 0x7f0800f4;
        public static final int viewer_scroll_h_a = 0x7f080377;
        public static final int viewer_scroll_v_a = 0x7f080378;
        public static final int button_compat_shape = 0x7f0800af;
        public static final int button_compat = 0x7f0800ae;
        public static final int dropdown_label_color = 0x7f0800f3;
        public static final int button_borderless_compat = 0x7f0800ad;
    }

    public static final class color {
        private color() {}
        public static final int black_alpha_38 = 0x7f06003a;
        public static final int default_icon_color_blue = 0x7f060079;
        public static final int default_icon_color = 0x7f060078;
        public static final int default_text_color_secondary = 0x7f060082;
        public static final int default_text_color_link = 0x7f060081;
        public static final int black_title_color_list = 0x7f06003c;
        public static final int disabled_text_color = 0x7f060096;
        public static final int default_text_color = 0x7f060080;
        public static final int black_body_color_list = 0x7f06003b;
        public static final int blue_when_enabled = 0x7f06003d;
        public static final int dropdown_divider_color = 0x7f060099;
        public static final int modern_grey_50 = 0x7f0600f5;
        public static final int modern_grey_900 = 0x7f0600fa;
        public static final int modern_grey_800 = 0x7f0600f9;
        public static final int modern_grey_700 = 0x7f0600f8;
        public static final int modern_grey_600 = 0x7f0600f7;
        public static final int modern_grey_500 = 0x7f0600f6;
        public static final int modern_grey_400 = 0x7f0600f4;
        public static final int modern_grey_300 = 0x7f0600f3;
        public static final int modern_grey_200 = 0x7f0600f2;
        public static final int modern_grey_100 = 0x7f0600f1;
        public static final int modern_blue_600 = 0x7f0600f0;
        public static final int modern_blue_300 = 0x7f0600ef;
        public static final int dropdown_dark_divider_color = 0x7f060098;
    }

    public static final class attr {
        private attr() {}
        public static final int buttonAlignment = 0x7f040066;
        public static final int primaryButtonText = 0x7f0401f3;
        public static final int secondaryButtonText = 0x7f040223;
        public static final int stackedMargin = 0x7f040242;
        public static final int buttonColor = 0x7f04006c;
        public static final int buttonRaised = 0x7f040071;
        public static final int leading = 0x7f04019e;
        public static final int cornerRadiusTopStart = 0x7f0400ca;
        public static final int cornerRadiusBottomStart = 0x7f0400c8;
        public static final int cornerRadiusTopEnd = 0x7f0400c9;
        public static final int cornerRadiusBottomEnd = 0x7f0400c7;
        public static final int layout = 0x7f040156;
    }

    public static final class styleable {
        private styleable() {}
        public static final int[] DualControlLayout = new int[]{0x7f040066, 0x7f0401f3, 0x7f040223, 0x7f040242};
        public static final int DualControlLayout_buttonAlignment = 0;
        public static final int DualControlLayout_primaryButtonText = 1;
        public static final int DualControlLayout_secondaryButtonText = 2;
        public static final int DualControlLayout_stackedMargin = 3;
        public static final int[] ButtonCompat = new int[]{0x7f04006c, 0x7f040071};
        public static final int ButtonCompat_buttonColor = 0;
        public static final int ButtonCompat_buttonRaised = 0x00000001;
        public static final int[] TextViewWithLeading = new int[]{0x7f04019e};
        public static final int TextViewWithLeading_leading = 0;
        public static final int[] AsyncViewStub = new int[]{0x7f040156};
        public static final int AsyncViewStub_layout = 0;
        public static final int[] RoundedCornerImageView = new int[]{0x7f0400c7, 0x7f0400c8, 0x7f0400c9, 0x7f0400ca};
        public static final int RoundedCornerImageView_cornerRadiusTopStart = 0x00000003;
        public static final int RoundedCornerImageView_cornerRadiusBottomStart = 0x00000001;
        public static final int RoundedCornerImageView_cornerRadiusTopEnd = 0x00000002;
        public static final int RoundedCornerImageView_cornerRadiusBottomEnd = 0;
    }

    public static final class style {
        private style() {}
        public static final int TextAppearance = 0x7f0f0140;
        public static final int RobotoMediumStyle = 0x7f0f012e;
        public static final int WhiteTitle1 = 0x7f0f01f8;
        public static final int WhiteTitle2 = 0x7f0f01f9;
        public static final int WhiteBody = 0x7f0f01f1;
        public static final int WhiteLink = 0x7f0f01f7;
        public static final int WhiteBodyIncognito = 0x7f0f01f2;
        public static final int WhiteHeadlineIncognito = 0x7f0f01f6;
        public static final int DropdownPopupWindow = 0x7f0f00ea;
        public static final int WhiteButtonText = 0x7f0f01f3;
        public static final int BlackBodyDefault = 0x7f0f00c5;
        public static final int BlackHeadline2 = 0x7f0f00cd;
        public static final int BlackButtonText = 0x7f0f00c6;
        public static final int BlackHint1 = 0x7f0f00ce;
        public static final int BlackHint2 = 0x7f0f00cf;
        public static final int ButtonCompatOverlay = 0x7f0f00dc;
        public static final int BlueLink3 = 0x7f0f00d7;
        public static final int BlackHeadline1 = 0x7f0f00cc;
        public static final int ButtonCompatBase = 0x7f0f00d9;
        public static final int BlueButtonText1 = 0x7f0f00d3;
        public static final int BlueButtonText2 = 0x7f0f00d4;
        public static final int ButtonCompatBorderless = 0x7f0f00da;
        public static final int BlackCaption = 0x7f0f00c7;
        public static final int BlackCaptionDefault = 0x7f0f00c8;
        public static final int BlackDisabledText3 = 0x7f0f00cb;
        public static final int ButtonCompat = 0x7f0f00d8;
        public static final int BlueLink2 = 0x7f0f00d6;
        public static final int WhiteHeadline2 = 0x7f0f01f5;
        public static final int BlackDisabledText1 = 0x7f0f00c9;
        public static final int BlackTitle2 = 0x7f0f00d2;
        public static final int BlackDisabledText2 = 0x7f0f00ca;
        public static final int BlackLink = 0x7f0f00d0;
        public static final int WhiteHeadline1 = 0x7f0f01f4;
        public static final int BlackTitle1 = 0x7f0f00d1;
        public static final int BlackBody = 0x7f0f00c4;
        public static final int ButtonCompatBorderlessOverlay = 0x7f0f00db;
        public static final int BlueLink1 = 0x7f0f00d5;
    }

    public static final class layout {
        private layout() {}
        public static final int dropdown_item = 0x7f0c006e;
    }
    public static final class integer {
        private integer() {}
        public static final int min_screen_width_bucket = 0x7f0a0010;
    }

    public static final class id {
        private id() {}
        public static final int apart = 0x7f09006e;
        public static final int start = 0x7f090577;
        public static final int dropdown_label_wrapper = 0x7f0901b2;
        public static final int dropdown_popup_window = 0x7f0901b3;
        public static final int dropdown_label = 0x7f0901b1;
        public static final int dropdown_sublabel = 0x7f0901b4;
        public static final int end_dropdown_icon = 0x7f0901bc;
        public static final int start_dropdown_icon = 0x7f090578;
        public static final int end = 0x7f0901bb;
    }
}
