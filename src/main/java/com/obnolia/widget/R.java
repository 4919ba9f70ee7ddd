package com.obnolia.widget;

public final class R {
  private R() {}

  public static final class dimen {
    public static final int dp_250 = 2131034202;

    public static final int dp_320 = 2131034203;

    public static final int dp_40 = 2131034204;

    public static final int dp_70 = 2131034205;

    public static final int widget_margin = 2131034253;

    private dimen() {}
  }

  public static final class drawable {
    public static final int note_btn_love_white = 2131099846;

    public static final int note_btn_loved = 2131099847;

    public static final int note_btn_next_white = 2131099848;

    public static final int note_btn_pause_white = 2131099849;

    public static final int note_btn_play_white = 2131099850;

    public static final int note_btn_pre_white = 2131099851;

    private drawable() {}
  }

  public static final class id {
    public static final int bg_view = 2131165263;

    public static final int favourite_view = 2131165360;

    public static final int image_view = 2131165395;

    public static final int next_view = 2131165445;

    public static final int play_view = 2131165460;

    public static final int previous_view = 2131165463;

    public static final int rl = 2131165479;

    public static final int test = 2131165549;

    public static final int tip_view = 2131165559;

    public static final int title_view = 2131165563;

    private id() {}
  }

  public static final class layout {
    public static final int music_widget = 2131361871;

    private layout() {}
  }

  public static final class string {
    public static final int add_widget = 2131558427;

    public static final int bg = 2131558429;

    public static final int favourite = 2131558733;

    public static final int img = 2131558735;

    public static final int next = 2131558737;

    public static final int play = 2131558738;

    public static final int previous = 2131558739;

    private string() {}
  }

  public static final class xml {
    public static final int music_widget_info = 2131755010;

    private xml() {}
  }
}
