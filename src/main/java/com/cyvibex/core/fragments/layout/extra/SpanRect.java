package com.cyvibex.core.fragments.layout.extra;

/**
 * Margin or padding of a layout component, one value per side. Unlike android.graphics.Rect,
 * width() and height() are the sums of the opposite sides: the room the span takes.
 */
public class SpanRect {
    public int top;
    public int right;
    public int bottom;
    public int left;

    public int width() {
        return left + right;
    }

    public int height() {
        return top + bottom;
    }
}
