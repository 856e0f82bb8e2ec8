/*
 * Static color helpers on top of the platform Color class: scaling in HSV space, contrast picking,
 * hex and alpha conversion, drawables and a brightness test. String overloads parse and delegate
 * to the int versions, falling back to opaque black or false on null or empty input.
 */
package com.cyvibex.core.tools;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class Color extends android.graphics.Color {

    /**
     * Scales value by 1.7 and clamps at 1, so 0.5 becomes 0.85 and 0.8 becomes 1.0.
     */
    public static int brighter(int color) {
        return change(color, 1f, 1f, 1.7f);
    }

    public static int brighter(String colorString) {
        // Null or empty gives opaque black itself, not a brightened color.
        if (colorString != null && !colorString.isEmpty())
            return brighter(Color.parseColor(colorString));
        else
            return Color.parseColor("#000000");
    }

    public static int darker(int color) {
        return change(color, 1f, 1f, .7f);
    }

    public static int darker(String colorString) {
        if (colorString != null && !colorString.isEmpty())
            return darker(Color.parseColor(colorString));
        else
            return Color.parseColor("#000000");
    }

    /**
     * Hue is normalised from degrees to 0..1 before scaling, so each component is clamped to 0..1;
     * hue 240 with hMul 0.5 gives 0.667 × 0.5, that is 120 degrees. The one-argument HSVToColor
     * returns an opaque color, so the input alpha is lost.
     */
    public static int change(int color, float hMul, float sMul, float vMul) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float h = hsv[0] / 360.0f;
        float s = hsv[1];
        float v = hsv[2];
        float finalH = Math.max(Math.min(h * hMul, 1.0f), 0.0f);
        float finalV = Math.max(Math.min(v * vMul, 1.0f), 0.0f);
        float finalS = Math.max(Math.min(s * sMul, 1.0f), 0.0f);
        hsv[0] = finalH * 360.0f;
        hsv[1] = finalS;
        hsv[2] = finalV;
        return Color.HSVToColor(hsv);
    }

    public static int contrastForColor(int color) {
        int contrast = Color.WHITE;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float s = hsv[1];
        float v = hsv[2];

        // The first match wins, and only pale, near-white colors leave white: they get gray, dark
        // gray, or (for saturation under 0.25 at full value) the same color with its hue halved.
        if (v > 0.90f && s < 0.10f)
            contrast = Color.GRAY;
        else if (v > 0.85f && s < 0.01f)
            contrast = Color.GRAY;
        else if (v > 0.99f && s < 0.15f)
            contrast = Color.DKGRAY;
        else if (v > 0.99f && s < 0.25f)
            contrast = change(color, 0.5f, 1f, 1f);

        return contrast;
    }

    public static String hexColor(int color) {
        // The mask drops alpha and no '#' is added, so 0x803366CC gives "3366CC".
        return String.format("%06X", (0xFFFFFF & color));
    }

    public static int adjustAlpha(int color, float factor) {
        // 255 × 0.5 = 127.5 rounds to 128; red, green and blue are untouched.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public static int iOSAlphaColor(String colorAlphaHex) {
        // On iOS, alpha goes last, so we translate it in to Android
        String cleanedHexColor = colorAlphaHex.replace("#", "");
        // "#11223380" becomes "80112233"; six-digit input passes through unchanged.
        if (cleanedHexColor.length() == 8) {
            cleanedHexColor = cleanedHexColor.substring(6, 8) + cleanedHexColor.substring(0, 6);
        }

        try {
            return Color.parseColor("#" + cleanedHexColor);
        } catch (Exception ignored) {
            return Color.BLACK;
        }
    }

    public static float getAlpha(String colorAlphaHex) {
        // No reordering here, unlike iOSAlphaColor: "#80FFFFFF" gives 128 / 255 ≈ 0.502, and parse
        // errors propagate to the caller.
        String cleanedHexColor = colorAlphaHex.replace("#", "");

        // The alpha of #AARRGGBB as a fraction of 1; six digits are opaque.
        return Color.alpha(Color.parseColor("#" + (cleanedHexColor.length() == 8 ? cleanedHexColor : cleanedHexColor.substring(0, 6)))) / 255f;
    }

    public static Drawable StringToDrawable(String colorString) {
        if (colorString == null || colorString.isEmpty())
            colorString = "#000000";
        return new ColorDrawable(Color.parseColor(colorString));
    }

    public static boolean isBrightColor(int color) {

        if (Color.TRANSPARENT == color) {
            return true;
        }

        boolean rtnValue = false;

        final int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        // Weighted perceived brightness on a 0..255 scale: pure green gives about 211 and is
        // bright, pure red about 125 and is not; alpha is ignored.
        int brightness = (int)Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                * rgb[1] * .691 + rgb[2] * rgb[2] * .068);
        // color is light
        if (brightness >= 180) {
            rtnValue = true;
        }

        return rtnValue;
    }

    public static boolean isBrightColor(String colorString) {
        if (colorString != null && !colorString.isEmpty())
            return isBrightColor(Color.parseColor(colorString));
        else
            return false;
    }
}
