package com.cydevan.abba;

public final class R
{
  private R() {}

  public static final class id
  {
    public static final int keyboard_layout = 0x7f080068;
    public static final int keyboard_text = 0x7f080069;
    public static final int unity_player_id = 0x7f0800c0;

    private id() {}
  }

  public static final class layout
  {
    public static final int fragment_layout = 0x7f0b001d;

    private layout() {}
  }

  public static final class string
  {
    public static final int app_name = 0x7f0d0021;

    private string() {}
  }
}
