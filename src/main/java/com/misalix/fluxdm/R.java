package com.misalix.fluxdm;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;
    public static int launcher_bg = 2131034166;
    public static int window_bg = 2131034205;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165277;
    public static int ic_launcher_foreground = 2131165278;
    public static int ic_stat_download = 2131165279;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623964;
    public static int channel_done = 2131623972;
    public static int channel_progress = 2131623973;
    public static int open_label = 2131624040;
    public static int share_label = 2131624045;

    private string() {}
  }

  public static final class style {
    public static int Theme_FluxDM = 2131689743;
    public static int Theme_FluxDM_Overlay = 2131689744;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131820544;

    private xml() {}
  }
}
