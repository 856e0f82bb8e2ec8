package com.cyvibex.core.helper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one row of a detail list or feed, themed by Theme.
 */
public class RowListViewHolder {

    public View view;
    public boolean isHeader;
    public TextView textViewTitle;
    public TextView textViewDescription;
    public TextView textViewTag;
    public View separator;
    public ImageView imageViewLink;
    public ImageView imageView;
}
