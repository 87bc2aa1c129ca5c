package com.tordevex;

public final class R {
  private R() {}

  public static final class drawable {
    public static int rn_edit_text_material = 2131230991;
    public static int src_assets_lacentrallogo = 2131230992;
    public static int src_assets_lottobookloginbg = 2131230993;
    public static int src_assets_lottobooklogo = 2131230994;
    public static int src_assets_lottoplusloginbg = 2131230995;
    public static int src_assets_lottopluslogo = 2131230996;

    private drawable() {}
  }

  public static final class raw {
    public static int keep = 2131755008;
    public static int src_assets_lacentralloginbg = 2131755009;

    private raw() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131820573;
    public static int react_native_dev_server_ip = 2131820714;

    private string() {}
  }

  public static final class xml {
    public static int file_paths = 2132017152;

    private xml() {}
  }

  public static final class style {
    public static int AppTheme = 2131886087;

    private style() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427334;

    private integer() {}
  }
}
