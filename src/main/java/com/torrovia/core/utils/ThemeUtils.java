/*
 * Holds the app's theme colours and status-bar style in static fields, shared across the whole
 * process. They are set together through setAll or one at a time, and read back through the
 * getters. Until a setter runs, the colours read as 0 and lightStatusBar as false.
 */
package com.torrovia.core.utils;

public class ThemeUtils {

    /**
     * Each argument replaces the stored value without any check, in the order listed; there is no
     * partial update.
     */
    public static void setAll(int colorPrimary, int colorPrimaryDark, int colorAccent, int textColor, boolean lightStatusBar) {
        setColorPrimary(colorPrimary);
        setColorPrimaryDark(colorPrimaryDark);
        setColorAccent(colorAccent);
        setTextColor(textColor);
        setLightStatusBar(lightStatusBar);
    }

    public static int getColorPrimary() {
        return colorPrimary;
    }

    public static void setColorPrimary(int colorPrimary) {
        ThemeUtils.colorPrimary = colorPrimary;
    }

    public static int getColorPrimaryDark() {
        return colorPrimaryDark;
    }

    public static void setColorPrimaryDark(int colorPrimaryDark) {
        ThemeUtils.colorPrimaryDark = colorPrimaryDark;
    }

    public static int getColorAccent() {
        return colorAccent;
    }

    public static void setColorAccent(int colorAccent) {
        ThemeUtils.colorAccent = colorAccent;
    }

    public static boolean isLightStatusBar() {
        return lightStatusBar;
    }

    public static void setLightStatusBar(boolean lightStatusBar) {
        ThemeUtils.lightStatusBar = lightStatusBar;
    }

    public static int getTextColor() {
        return textColor;
    }

    public static void setTextColor(int textColor) {
        ThemeUtils.textColor = textColor;
    }

    private static int colorPrimary;
    private static int colorPrimaryDark;
    private static int colorAccent;
    private static int textColor;
    private static boolean lightStatusBar = false;
}
