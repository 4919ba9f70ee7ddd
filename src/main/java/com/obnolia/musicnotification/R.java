package com.obnolia.musicnotification;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int floating_window_bg = 2131099835;

    public static final int music_icon = 2131099844;

    public static final int note_btn_close = 2131099845;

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

    public static final int btns_view = 2131165276;

    public static final int close_view = 2131165299;

    public static final int favourite_view = 2131165360;

    public static final int image_view = 2131165395;

    public static final int iv_audio = 2131165402;

    public static final int layout = 2131165412;

    public static final int layout_bottom = 2131165413;

    public static final int lock_date = 2131165429;

    public static final int lock_root = 2131165430;

    public static final int lock_time = 2131165431;

    public static final int lyric_view = 2131165433;

    public static final int next_view = 2131165445;

    public static final int note_close = 2131165448;

    public static final int play_view = 2131165460;

    public static final int previous_view = 2131165463;

    public static final int tip_view = 2131165559;

    public static final int title_view = 2131165563;

    public static final int tv_audio = 2131165567;

    public static final int tv_audio_name = 2131165568;

    private id() {}
  }

  public static final class layout {
    public static final int activity_lock = 2131361820;

    public static final int floating_window = 2131361860;

    public static final int notification_big_layout = 2131361874;

    public static final int notification_small_layout = 2131361877;

    private layout() {}
  }

  public static final class string {
    public static final int bg = 2131558429;

    public static final int close = 2131558430;

    public static final int favourite = 2131558733;

    public static final int hint_text = 2131558734;

    public static final int img = 2131558735;

    public static final int next = 2131558737;

    public static final int play = 2131558738;

    public static final int previous = 2131558739;

    public static final int title_view = 2131558743;

    private string() {}
  }

  public static final class style {
    public static final int LockScreenTheme = 2131624110;

    public static final int NotificationInfo = 2131624111;

    public static final int NotificationTitle = 2131624114;

    private style() {}
  }
}
