package com.gartetro.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050035;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f07005d;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Timetable = 0x7f0d010a;
  }
}
