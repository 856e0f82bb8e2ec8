package com.cyvibex.core.model;

import android.database.CursorWindow;

import java.lang.reflect.Field;

/**
 * Enlarges the platform's cursor window so rows with a large app JSON can be read.
 */
public class CursorWindowSizeHelper {

    public static void setCursorWindowSize(int bytes) {
        try {
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            field.set(null, bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
