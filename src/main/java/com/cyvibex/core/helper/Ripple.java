/*
 * Builds background drawables that show a ripple in one colour over a solid base of another; the
 * ripple's colour list gives the pressed colour to pressed, focused and activated states and the
 * normal colour to all others.
 */
package com.cyvibex.core.helper;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;

public class Ripple {

  public static ColorDrawable getColorDrawableFromColor (int color) {

          return new ColorDrawable(color);
  } 

  public static RippleDrawable getPressedColorRippleDrawable (int normalColor, int pressedColor) {

          // With a null mask, the ripple is bounded by the ColorDrawable content layer.
          return new RippleDrawable(getPressedColorSelector(normalColor, pressedColor), getColorDrawableFromColor(normalColor), null);
  }

  // Color state list
  public static ColorStateList getPressedColorSelector (int normalColor, int pressedColor) {

          // The empty state set must come last, because ColorStateList takes the first matching
          // entry and an empty set matches every state.
          return new ColorStateList(
                  new int[][]{
                          new int[]{android.R.attr.state_pressed},
                          new int[]{android.R.attr.state_focused},
                          new int[]{android.R.attr.state_activated},
                          new int[]{}
                  },
                  new int[]{
                          pressedColor,
                          pressedColor,
                          pressedColor,
                          normalColor        }
          );
  }  

}
