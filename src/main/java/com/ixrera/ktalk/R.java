package com.ixrera.ktalk;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int osch_navy = 2130837510;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2130968582;
    public static int ic_launcher_monochrome = 2130968583;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131558400;
  }
}
