package com.cyvibex.core.base;

/**
 * Hands an object (the app an incidence is reported for) from one screen to the next.
 */
public class DataHolder {

    private static Object sData;

    public static void setData(Object data) {
        sData = data;
    }

    public static Object getData() {
        return sData;
    }
}
