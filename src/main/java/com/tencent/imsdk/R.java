package com.tencent.imsdk;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int bottom = 0x7f080043;

    public static final int end = 0x7f08006c;

    public static final int left = 0x7f080080;

    public static final int none = 0x7f08008c;

    public static final int right = 0x7f08009a;

    public static final int standard = 0x7f0800b7;

    public static final int start = 0x7f0800b8;

    public static final int top = 0x7f0800d3;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0d001b;
  }
}
