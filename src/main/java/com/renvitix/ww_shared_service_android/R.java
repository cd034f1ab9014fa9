package com.renvitix.ww_shared_service_android;

public final class R {
  private R() {}

  public static final class string {
    public static final int app_name=0x7f0b002e;

    private string() {}
  }
}
