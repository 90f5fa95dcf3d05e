package app.mironor.nightrecorder.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int night_icon = 0x7f040006;

    private drawable() {}
  }

  public static final class xml {
    public static int recordings = 0x7f0b0000;

    private xml() {}
  }
}
