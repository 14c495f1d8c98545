package com.qihoo.browser.host.inferfaces;

/**
 * The host's theme: night mode, theme colour and brightness.
 */
public interface Theme {

    boolean isNightMode();

    String getThemeColor();

    void setNightModeBrightnessValue(int value);

    int getNightModeBrightnessValue();

    void setThemeMode(int mode, String name);
}
