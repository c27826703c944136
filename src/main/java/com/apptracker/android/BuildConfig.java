package com.apptracker.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.apptracker.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "3.1";

  // Decodes a string by XOR-ing characters from the end, alternating keys 0x71 and 0x19
  public static String decodeString(String str) {
    char[] chars = new char[str.length()];
    for (int i = chars.length - 1; i >= 0; i--) {
      chars[i] = (char) (str.charAt(i) ^ (char) (0x71));
      if (--i < 0) break;
      chars[i] = (char) (str.charAt(i) ^ (char) (0x19));
    }

    return new String(chars);
  }
}
