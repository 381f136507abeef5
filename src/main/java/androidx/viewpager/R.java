package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static final int alpha = 2130968628;

    public static final int font = 2130969210;

    public static final int fontProviderAuthority = 2130969212;

    public static final int fontProviderCerts = 2130969213;

    public static final int fontProviderFetchStrategy = 2130969215;

    public static final int fontProviderFetchTimeout = 2130969216;

    public static final int fontProviderPackage = 2130969217;

    public static final int fontProviderQuery = 2130969218;

    public static final int fontStyle = 2130969220;

    public static final int fontVariationSettings = 2130969221;

    public static final int fontWeight = 2130969222;

    public static final int ttcIndex = 2130970049;

    private attr() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131100464;

    public static final int notification_icon_bg_color = 2131100465;

    public static final int ripple_material_light = 2131100494;

    public static final int secondary_text_default_material_light = 2131100496;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131165288;

    public static final int compat_button_inset_vertical_material = 2131165289;

    public static final int compat_button_padding_horizontal_material = 2131165290;

    public static final int compat_button_padding_vertical_material = 2131165291;

    public static final int compat_control_corner_material = 2131165292;

    public static final int compat_notification_large_icon_max_height = 2131165293;

    public static final int compat_notification_large_icon_max_width = 2131165294;

    public static final int notification_action_icon_size = 2131165998;

    public static final int notification_action_text_size = 2131165999;

    public static final int notification_big_circle_margin = 2131166000;

    public static final int notification_content_margin_start = 2131166001;

    public static final int notification_large_icon_height = 2131166002;

    public static final int notification_large_icon_width = 2131166003;

    public static final int notification_main_column_padding_top = 2131166004;

    public static final int notification_media_narrow_margin = 2131166005;

    public static final int notification_right_icon_size = 2131166006;

    public static final int notification_right_side_padding_top = 2131166007;

    public static final int notification_small_icon_background_padding = 2131166008;

    public static final int notification_small_icon_size_as_large = 2131166009;

    public static final int notification_subtext_size = 2131166010;

    public static final int notification_top_pad = 2131166011;

    public static final int notification_top_pad_large_text = 2131166012;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131231413;

    public static final int notification_bg = 2131231414;

    public static final int notification_bg_low = 2131231415;

    public static final int notification_bg_low_normal = 2131231416;

    public static final int notification_bg_low_pressed = 2131231417;

    public static final int notification_bg_normal = 2131231418;

    public static final int notification_bg_normal_pressed = 2131231419;

    public static final int notification_icon_background = 2131231420;

    public static final int notification_template_icon_bg = 2131231422;

    public static final int notification_template_icon_low_bg = 2131231423;

    public static final int notification_tile_bg = 2131231424;

    public static final int notify_panel_notification_icon_bg = 2131231425;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 2131296386;

    public static final int action_divider = 2131296388;

    public static final int action_image = 2131296389;

    public static final int action_text = 2131296396;

    public static final int actions = 2131296397;

    public static final int async = 2131296459;

    public static final int blocking = 2131296486;

    public static final int chronometer = 2131296572;

    public static final int forever = 2131296847;

    public static final int icon = 2131296915;

    public static final int icon_group = 2131296920;

    public static final int info = 2131296935;

    public static final int italic = 2131296956;

    public static final int line1 = 2131296983;

    public static final int line3 = 2131296984;

    public static final int normal = 2131297137;

    public static final int notification_background = 2131297145;

    public static final int notification_main_column = 2131297146;

    public static final int notification_main_column_container = 2131297147;

    public static final int right_icon = 2131297306;

    public static final int right_side = 2131297307;

    public static final int tag_transition_group = 2131297501;

    public static final int tag_unhandled_key_event_manager = 2131297502;

    public static final int tag_unhandled_key_listeners = 2131297503;

    public static final int text = 2131297513;

    public static final int text2 = 2131297514;

    public static final int time = 2131297549;

    public static final int title = 2131297551;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131361863;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131493057;

    public static final int notification_action_tombstone = 2131493058;

    public static final int notification_template_custom_big = 2131493065;

    public static final int notification_template_icon_group = 2131493066;

    public static final int notification_template_part_chronometer = 2131493070;

    public static final int notification_template_part_time = 2131493071;

    private layout() {}
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131886497;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131952210;

    public static final int TextAppearance_Compat_Notification_Info = 2131952211;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131952213;

    public static final int TextAppearance_Compat_Notification_Time = 2131952216;

    public static final int TextAppearance_Compat_Notification_Title = 2131952218;

    public static final int Widget_Compat_NotificationActionContainer = 2131952590;

    public static final int Widget_Compat_NotificationActionText = 2131952591;

    private style() {}
  }

  public static final class styleable {
    public static final int ColorStateListItem_alpha = 3;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_android_lStar = 2;

    public static final int ColorStateListItem_lStar = 4;

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFallbackQuery = 2;

    public static final int FontFamily_fontProviderFetchStrategy = 3;

    public static final int FontFamily_fontProviderFetchTimeout = 4;

    public static final int FontFamily_fontProviderPackage = 5;

    public static final int FontFamily_fontProviderQuery = 6;

    public static final int FontFamily_fontProviderSystemFontFamily = 7;

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    public static final int[] ColorStateListItem = new int[] {
      16843173, 16843551, 16844359, 2130968628, 2130969322
    };

    public static final int[] FontFamily = new int[] {
      2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218,
      2130969219
    };

    public static final int[] FontFamilyFont = new int[] {
      16844082,
      16844083,
      16844095,
      16844143,
      16844144,
      2130969210,
      2130969220,
      2130969221,
      2130969222,
      2130970049
    };

    public static final int[] GradientColor = new int[] {
      16843165,
      16843166,
      16843169,
      16843170,
      16843171,
      16843172,
      16843265,
      16843275,
      16844048,
      16844049,
      16844050,
      16844051
    };

    public static final int[] GradientColorItem = new int[] { 16843173, 16844052 };

    private styleable() {}
  }
}
