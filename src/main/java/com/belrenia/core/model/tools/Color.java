/*
 * Static helpers on Android ARGB ints: alpha scaling, brightening and darkening through the
 * clamped HSV change, a contrast color, hex output and a perceived-brightness test; the string
 * overloads parse first and delegate.
 */
package com.belrenia.core.model.tools;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class Color extends android.graphics.Color {

	public static Drawable StringToDrawable(String strColor) {
		if(strColor == null || strColor.isEmpty())
			strColor = "#000000";
		return new ColorDrawable(Color.parseColor(strColor));
	}

	public static int adjustAlpha(int color, float factor) { 
		// Only alpha is scaled and rounded: alpha 255 with factor 0.5 gives 128.
		int alpha = Math.round(Color.alpha(color) * factor); 
		int red = Color.red(color); 
		int green = Color.green(color); 
		int blue = Color.blue(color); 
		return Color.argb(alpha, red, green, blue); 
	} 

	public static int brighter(int iColor) {
		return change(iColor, 1, 1, 1.7f);
	}

	public static int change(int iColor, float fHue, float fSat, float fVal) {
		float hsv[] = new float[3];

		Color.colorToHSV(iColor, hsv);

		// Hue is scaled to 0..1 so one clamp serves all three channels; value 0.8 times 1.7 is
		// 1.36, clamped to 1.
		float fHNorm = hsv[0] / 360;
		float fSNorm = hsv[1];
		float fVNorm = hsv[2];

		fHNorm *= fHue;
		fSNorm *= fSat;
		fVNorm *= fVal;

		fHNorm = Math.max(Math.min(fHNorm, 1), 0);
		fSNorm = Math.max(Math.min(fSNorm, 1), 0);
		fVNorm = Math.max(Math.min(fVNorm, 1), 0);

		hsv[0] = fHNorm * 360;
		hsv[1] = fSNorm;
		hsv[2] = fVNorm;

		return Color.HSVToColor(hsv);
	}

	public static int contrastForColor(int iKey) {

		float	hsv[] = new float[3];

		Color.colorToHSV(iKey, hsv);

		float fSat = hsv[1];
		float fValue = hsv[2];

		// Branch order matters: the third branch is reached only for saturation from 0.1 up to
		// 0.15, and the fourth halves the hue of very bright, lightly saturated colors.
		if((fValue > 0.9f) && (fSat < 0.1f)) {
			return Color.GRAY;
		} 
		else if((fValue > 0.85f) && (fSat < 0.01f)) {
			return Color.GRAY;
		}
		else if((fValue > 0.99f) && (fSat < 0.15f)) {
			return Color.DKGRAY;

		}
		else if((fValue > 0.99f) && (fSat < 0.25f)) {
			return change(iKey, 0.5f, 1, 1);
		}
		else {
			return Color.WHITE;
		}
	}

	public static int darker(int iColor) {
		return change(iColor, 1, 1, 0.7f);
	}

	public static String hexColor(int color) {
		// Drops the alpha byte: 0xFF336699 gives "336699", without a leading #.
		color &= 0xffffff;
		return String.format("%06X", color);
	}

	public static boolean isBrightColor(int color) {

		if (TRANSPARENT == color) {
			return true;
		}
		
		boolean rtnValue = false;
		int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };

		// Brillo percibido según el modelo HSP
		int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
				* rgb[1] * .691 + rgb[2] * rgb[2] * .068);

		if (brightness >= 180) {
			rtnValue = true;
		}

		return rtnValue;
	}

	//-------------------- Funciones de apoyo------------
	public static int brighter(String iColor) {
		if(iColor == null || iColor.isEmpty())
			iColor = "#000000";
		return brighter(parseColor(iColor));
	}

	public static int darker(String iColor) {
		if(iColor == null || iColor.isEmpty())
			iColor = "#000000";
		return darker(parseColor(iColor));
	}

	public static boolean isBrightColor(String iColor) {
		// Null or empty counts as not bright instead of defaulting to black.
		if(iColor == null || iColor.isEmpty())
			return false;
		return isBrightColor(parseColor(iColor));
	}

}
