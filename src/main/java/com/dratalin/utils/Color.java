package com.dratalin.utils;

/**
 * A colour parsed from a name ("white"), #RRGGBB or #AARRGGBB; a bad string throws
 * IllegalArgumentException.
 */
public class Color {
    private final int value;

    public Color(String color) {
        value = android.graphics.Color.parseColor(color);
    }

    public Color(int value) {
        this.value = value;
    }

    public int colorValue() {
        return value;
    }

    /** "#c1c1c1", or with alpha "#ffc1c1c1". */
    public String hexString(boolean withAlpha) {
        return withAlpha ? String.format("#%08x", value) : String.format("#%06x", value & 0xFFFFFF);
    }
}
