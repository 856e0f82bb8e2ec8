/*
 * Builds a grid of image buttons from a JSON component inside the holder's LinearLayout. configure
 * empties the container, derives button height and margins, and groups the "items" array into rows
 * of "columns" span units, padding short rows with empty items. Each row becomes a stretched
 * TableLayout when some item spans several columns and no "align" is set; otherwise it becomes a
 * horizontal LinearLayout whose weight and gravity follow "align". configureButton sizes a
 * placeholder from the column width and the image's aspect ratio, loads the image from the app
 * server through Universal Image Loader and attaches the item's link through addLink.
 */
package com.cyvibex.core.fragments.layout;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.cyvibex.core.R;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.fragments.layout.extra.SpanRect;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.tools.Color;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

class ButtonsViewHolder extends BaseLayout {
    private LinearLayout mView;

    private ButtonsViewHolder(View rootView, AppFragment fragment) {
        super(rootView, fragment);

        // Holds one child view per row; configure empties it on each bind.
        mView = rootView.findViewById(R.id.layoutButtons);
    }

    static ButtonsViewHolder getViewHolder(ViewGroup parent, AppFragment fragment) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_layout_component_buttons, parent, false);
        return new ButtonsViewHolder(rootView, fragment);
    }

    /**
     * Every button gets the same weight: 1 shares the row width equally, while 0 keeps each
     * button's own width and lets the container's gravity place them at start, center or end.
     */
    private LinearLayout withoutColspan(JSONArray buttons, int margin, int vertical, int height, int weight, int gravity, int columns, double scaleFactor, boolean fitToWidth, int width) {
        LinearLayout container= new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.setGravity(gravity);

        // WITHOUT COLSPAN
        JSONObject button;
        for (int i = 0; i < buttons.length(); i++) {
            button = buttons.optJSONObject(i);

            View view = configureButton(button, columns, fitToWidth, scaleFactor, width);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height, weight);
            // The horizontal margin is applied on both sides, so neighbouring buttons end up 2 ×
            // margin apart.
            lp.setMargins(margin, vertical, margin, vertical);

            view.setLayoutParams(lp);
            container.addView(view);
        }

        return container;
    }

    private TableLayout withColspan(JSONArray items, int margin, int vertical, int height, int columns, double scaleFactor, boolean fitToWidth, int width) {
        TableLayout container= new TableLayout(getContext());
        TableRow row = new TableRow(getContext());

        // Stretching all columns, together with cells of width 0, makes the table share the row
        // width among its columns.
        container.setStretchAllColumns(true);

        JSONObject item;
        for (int i = 0; i < items.length(); i++) {
            item = items.optJSONObject(i);

            View view = configureButton(item, columns, fitToWidth, scaleFactor, width);

            TableRow.LayoutParams lp = new TableRow.LayoutParams(0, height);
            lp.setMargins(margin, vertical, margin, vertical);

            view.setLayoutParams(lp);

            // A span above 1 makes the cell cover that many table columns; the default of 1 leaves
            // span untouched.
            int colspan = item.optInt("colspan", 1);
            if (colspan > 1)
                lp.span = item.optInt("colspan");

            view.setLayoutParams(lp);
            row.addView(view);
        }

        container.addView(row);
        return container;
    }

    private ImageButton configureButton(JSONObject button, int columns, boolean fitToWidth, double scaleFactor, int width) {
        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setPadding(0, 0, 0, 0);
        imageButton.setAdjustViewBounds(true);
        imageButton.setBackgroundColor(Color.TRANSPARENT);

        if (button != null) {
            // Buttons without a hint, including the empty padding items, get a non-breaking space
            // as their content description.
            if (button.has("hint"))
                imageButton.setContentDescription(button.optString("hint"));
            else
                imageButton.setContentDescription("\u00A0");

            // Example: colspan 2, width 900, scaleFactor 1 and 3 columns give 2 × 900 × 1 / 3 =
            // 600 px.
            int widthImage = (int)(button.optInt("colspan", 1) * width * scaleFactor / columns);

            if (button.has("image")) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
                BitmapDrawable drawable;
                Bitmap placeholder;
                JSONObject imageSize = button.optJSONObject("imageSize");
                // Height follows the imageSize aspect ratio: 600 wide with imageSize 300 × 200
                // gives 400, so the placeholder reserves the final size while the image loads.
                int heightImage = widthImage * imageSize.optInt("height", 0) / imageSize.optInt("width", 0);
                placeholder = Bitmap.createBitmap(widthImage, heightImage, Bitmap.Config.ALPHA_8);
                drawable = new BitmapDrawable(getContext().getResources(), placeholder);
                builder.showImageOnLoading(drawable);
                ImageLoader loader = ImageLoader.getInstance();
                // The computed width is appended to the request URL, and memory and disk caching
                // spare later binds a reload.
                loader.displayImage(Server.SERVER_APP_URL+"resource/image/"+button.optString("image")+"/"+widthImage, imageButton, builder.build());
            }
            else {
                // Image-less buttons, including padding items, show a 1 × 1 ALPHA_8 bitmap instead
                // of an image.
                Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
                BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), placeholder);
                imageButton.setImageDrawable(drawable);
            }

            // FIT_CENTER is used only when fitToWidth is set and scaleFactor is exactly 1;
            // otherwise the image is centered without scaling.
            if (!fitToWidth || scaleFactor != 1f)
                imageButton.setScaleType(ImageView.ScaleType.CENTER);
            else
                imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            addLink(button, imageButton);
        }

        return imageButton;
    }

    public void configure(JSONObject component) {
        try {
            // Holders are recycled, so the previous bind's rows are removed before new ones are
            // added.
            mView.removeAllViewsInLayout();

            // With no backgroundColor key, the fallback "#00000000" is passed.
            mView.setBackgroundColor(Color.iOSAlphaColor(component.optString("backgroundColor", "#00000000")));

            String size= component.optString("size");
            SpanRect margin= getMargin(component);
            int layoutWidth = component.optInt("layoutParamsWidth");
            int columns = component.optInt("columns", 0);
            int gravity = Gravity.NO_GRAVITY;
            int weight = 1;

            // Any of the three alignments drops the weight to 0, so buttons keep their width and
            // gravity positions them; with no or another value, weight 1 shares the row.
            switch (component.optString("align")){
                case "l":
                    gravity = Gravity.START;
                    weight = 0;
                    break;
                case "c":
                    gravity = Gravity.CENTER;
                    weight = 0;
                    break;
                case "r":
                    gravity = Gravity.END;
                    weight = 0;
                    break;
            }

            // The container's width comes from layoutParamsWidth, which is 0 when the key is
            // missing.
            mView.setLayoutParams(new LinearLayout.LayoutParams(component.optInt("layoutParamsWidth"), LinearLayout.LayoutParams.WRAP_CONTENT));
            configurePadding(mView, component);

            int height = 0;
            // Margin is already density-scaled by getMargin; buttons get a quarter of its width()
            // and height().
            int buttonMargin= margin.width() / 4;
            int verticalMargin= margin.height() / 4;

            if (size != null) {
                switch (size) {
                    case "s":
                        height = 35; // small buttons
                        break;
                    case "m":
                        height = 50; // medium buttons
                        break;
                    case "l":
                        height = 80; // large buttons
                        break;
                };
            }

            // Example: "m" at density 2.0 gives 100 px; any other size leaves WRAP_CONTENT.
            height = (height > 0) ? (int)(height * getResources().getDisplayMetrics().density) : LinearLayout.LayoutParams.WRAP_CONTENT;
            int rowCount = columns;
            int colspan = 0;
            boolean isColspan = false;

            // regroup _buttons using columns
            JSONArray items = component.optJSONArray("items");

            if (items != null) {
                // Example: 3 items of height 100 px, a button margin of 10 and no padding give 300
                // + 40 = 340, and against a layoutWidth of 320, weight returns to 1 even when
                // align was set.
                int totalWidth = (mView.getPaddingLeft() + mView.getPaddingRight()) + ((items.length() * height)) + (buttonMargin * (items.length() + 1));

                if (totalWidth > layoutWidth)
                    weight = 1;

                // Sums every item's span, defaulting to 1, and notes whether any item spans more
                // than one column, which later picks the table layout.
                for (int i= 0; i < items.length(); i++) {
                    JSONObject item = (JSONObject)items.opt(i);
                    if (item.optInt("colspan", 1) > 1)
                        isColspan = true;
                    colspan += item.optInt("colspan", 1);
                }

                JSONObject button;
                JSONObject _button;
                JSONArray _buttons = new JSONArray();

                // A total span of 7 with 3 columns gives ceil(2.33)
                // = 3 rows.
                if (columns != 0)
                    rowCount = (int) Math.ceil(1f*colspan/columns);    // rounding the division up
                else
                    rowCount = 1;

                int countButton = 0;
                int _colspan = 0;
                // With columns 0, the single row's width becomes the item count, so every item
                // lands in it without padding.
                if (columns == 0) columns = items.length();

                if (rowCount == 0) rowCount = 1;

                // Example: spans 2, 1, 1, 1 with 3 columns give rowCount ceil(5/3) = 2; row one
                // takes 2 and 1, and row two takes 1 and 1 plus one empty item.
                for (int i= 1; i <= rowCount; i++){
                    _colspan = 0;
                    _buttons = new JSONArray();

                    // Take buttons until the row reaches the column count
                    while (_colspan < columns && (_button = items.optJSONObject(countButton)) != null) {
                      _colspan += (( JSONObject )items.opt(countButton)).optInt("colspan", 1);
                        button = items.optJSONObject(countButton);
                        _buttons.put(button);
                        countButton++;
                    }

                    // Pad the row with empty buttons up to the column count
                    if (_colspan < columns){
                      // Each empty JSONObject fills one span unit and renders as a blank, unlinked
                      // button.
                      while (_colspan < columns){
                        _buttons.put(new JSONObject());
                        _colspan++;
                      }
                    }

                    // All rows share one choice of builder, so a single wide item switches every
                    // row to TableLayout unless "align" is present.
                    if (isColspan && !component.has("align"))
                        mView.addView(withColspan(_buttons, buttonMargin, verticalMargin, height, columns, component.optDouble("scaleFactor", 1), size != null, layoutWidth));
                    else
                        mView.addView(withoutColspan(_buttons, buttonMargin, verticalMargin, height, weight, gravity, columns, component.optDouble("scaleFactor", 1), size != null, layoutWidth));
                }
            }
       } catch (Exception e) {
            // An exception anywhere stops configure after printing it, leaving whatever rows were
            // already added.
            e.printStackTrace();
        }
    }
}
