package uz.ustaaziz.app;

public final class R {
  private R() {}

  public static final class color {
    public static int brand = 0x7f020002;
    public static int brand_dark = 0x7f020003;
    public static int splash_accent = 0x7f020013;
    public static int splash_bg = 0x7f020014;

    private color() {}
  }

  public static final class drawable {
    public static int ic_xabar = 0x7f04001b;
    public static int splash_gradient = 0x7f040029;
    public static int splash_logo = 0x7f04002a;

    private drawable() {}
  }

  public static final class id {
    public static int progress = 0x7f05004a;
    public static int splash = 0x7f05004e;
    public static int splash_logo = 0x7f05004f;
    public static int splash_progress = 0x7f050050;
    public static int splash_text = 0x7f050051;
    public static int webview = 0x7f050067;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f070000;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_bg = 0x7f080001;
    public static int ic_launcher_fg = 0x7f080002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090000;
    public static int site_url = 0x7f09001a;
    public static int splash_subtitle = 0x7f09001b;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0a0000;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0c0000;
    public static int network_security_config = 0x7f0c0001;

    private xml() {}
  }
}
