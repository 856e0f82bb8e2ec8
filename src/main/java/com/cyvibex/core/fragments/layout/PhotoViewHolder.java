/*
 * Shows a photo component: a block as wide as the component, with an optional background image
 * loaded from the server, a color or tint, a styled title and subtitle, a content description and
 * a link. configure drives all of it. When the component gives the image's original size,
 * setLoadingImage first builds a solid placeholder in the average color. loadImage then requests
 * the image at the same width and height. Both go through the options builder that the holder
 * keeps between binds.
 */
package com.cyvibex.core.fragments.layout;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvibex.core.R;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.tools.Color;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * Photo layout.
 * Supports background image and blur filter.
 */
class PhotoViewHolder extends BaseLayout {

    private ImageView mImageViewBackground;
    private TextView mTextView;
    private RelativeLayout mView;
    private View mTintView;
    /**
     * Kept so that the previous placeholder can be recycled when the holder is bound again.
     */
    private Bitmap placeholderBitmap;
    /**
     * There is one builder per holder. Each bind changes its loading image before build() is
     * called, so the last setting carries into later requests.
     */
    private DisplayImageOptions.Builder displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);

    private PhotoViewHolder(View view, AppFragment fragment) {
        super(view, fragment);
        mView = view.findViewById(R.id.layoutPhoto);
        mTextView = view.findViewById(R.id.textView);
        mImageViewBackground = view.findViewById(R.id.imageViewBackground);
        mTintView = view.findViewById(R.id.tintView);
    }

    /**
     * Used when a component gives no image size, so a placeholder from an earlier bind is not
     * shown.
     */
    private void clearLoadingImage() {
        // Clear
        displayImageOptions.showImageOnLoading(null);
    }

    static PhotoViewHolder getViewHolder(ViewGroup parent, AppFragment fragment) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_layout_component_photo, parent, false);

        return new PhotoViewHolder(view, fragment);
    }

    private void loadImage(int imageWidth, int imageHeight, String id, int blur, int width) {

        // The height keeps the image's aspect ratio at the target width and is rounded down to an
        // even number. Example: a 1200 × 800 image at width 1081 gives 864800 / 1200 = 720, and a
        // 1000 × 751 image at width 1080 gives 811, which becomes 810. imageWidth must not be
        // zero, because integer division by zero throws.
        int height = (imageHeight * width / imageWidth);
        height = ((height % 2) != 0) ? height - 1 : height;

        // The request path carries the image id, the blur radius and the computed pixel size, so
        // the image returned matches the placeholder's dimensions.
        ImageLoader.getInstance().displayImage(Server.SERVER_APP_URL + "resource/image_custom_blur/" + id + "/" + blur + "/" + width + "/" + height, mImageViewBackground, displayImageOptions.build());
    }

    private void setLoadingImage(int imageWidth, int imageHeight, String averageColor, int width) {
        if (placeholderBitmap != null) {
            // Releases the old placeholder's pixel memory before a new one is created.
            placeholderBitmap.recycle();
        }

        int height = (imageHeight * width / imageWidth);
        height = ((height % 2) != 0) ? height - 1 : height;

        // A solid bitmap, the same size as the final image and filled with the average color, is
        // shown while the image loads.
        placeholderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        placeholderBitmap.eraseColor(Color.iOSAlphaColor(averageColor));
        displayImageOptions.showImageOnLoading(new BitmapDrawable(getResources(), placeholderBitmap));
    }

    public void configure(JSONObject component) {

        int componentWidth = component.optInt("layoutParamsWidth");

        // The tint overlay is hidden at the start of every bind, and only the tint branch below
        // shows it again.
        mTintView.setVisibility(View.GONE);

        mView.setLayoutParams(new LinearLayout.LayoutParams(componentWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        mImageViewBackground.setVisibility(component.has("background") ? View.VISIBLE : View.GONE);
        if (component.has("background")) {
            // Clears a color left by a previously bound item; a tint below sets its own.
            mView.setBackgroundColor(Color.TRANSPARENT);
            if (component.has("backgroundHeight")) {
                mImageViewBackground.setLayoutParams(new RelativeLayout.LayoutParams(component.optInt("layoutParamsWidth"), component.optInt("backgroundHeight")));
            } else {
                mImageViewBackground.setLayoutParams(new RelativeLayout.LayoutParams(component.optInt("layoutParamsWidth"), ViewGroup.LayoutParams.MATCH_PARENT));

                // Without a fixed height the image fills the container. A position of "t", "m" or
                // "b" crops the image to fill; any other value fits the whole image and lets the
                // view take the image's proportions.
                String position = component.optString("backgroundPosition", "");
                switch (position) {
                    case "t":
                    case "m":
                    case "b":
                        mImageViewBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    default:
                        mImageViewBackground.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        mImageViewBackground.setAdjustViewBounds(true);
                        break;
                }
            }

            if (component.has("backgroundImageSize")) {
                JSONObject size = component.optJSONObject("backgroundImageSize");
                // A missing width or height defaults to 0, and that value reaches the division in
                // setLoadingImage.
                setLoadingImage(size.optInt("width", 0), size.optInt("height", 0), component.optString("backgroundAverageColor"), componentWidth);
                loadImage(size.optInt("width", 0), size.optInt("height", 0), component.optString("background"), component.optInt("backgroundBlurRadius", 0), componentWidth);
            } else {
                clearLoadingImage();
            }
        } else {
            if (component.has("backgroundColor")) {
                mView.setBackgroundColor(Color.iOSAlphaColor(component.optString("backgroundColor")));
            } else {
                mView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        if (component.has("backgroundTintColor")) {
            // With a background image, the tint color is painted on the container behind the image
            // rather than on the overlay. Without one, the overlay view carries the tint over the
            // content.
            if (component.has("background")) {
                // Image tint
                mView.setBackgroundColor(Color.iOSAlphaColor(component.optString("backgroundTintColor", "#00000000")));
                mTintView.setVisibility(View.GONE);
            } else {
                // Tint view
                mTintView.setVisibility(View.VISIBLE);
                mTintView.setBackgroundColor(Color.iOSAlphaColor(component.optString("backgroundTintColor", "#00000000")));
            }
        } else {
            // No tint
            mTintView.setVisibility(View.GONE);
        }

        SpannableString title;
        if (component.has("title") || component.has("subtitle")) {
            // The separator is a newline only when both texts exist and textInline is false;
            // otherwise it is a space. So a title alone becomes "Title " and a subtitle alone
            // becomes " Subtitle".
            String breakLine = component.optBoolean("textInline", false) ? " " : ((component.has("title") && component.has("subtitle")) ? "\n" : " "); // Two lines (default) or one line
            title = new SpannableString(component.optString("title") + breakLine + component.optString("subtitle"));

            // Default styles
            title.setSpan(new RelativeSizeSpan(1.4f), 0, component.optString("title").length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            title.setSpan(new StyleSpan(Typeface.BOLD), 0, component.optString("title").length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // Custom styles
            if (component.has("title")) {
                // This span is added on top of the 1.4× span, so the two size factors multiply.
                title.setSpan(new RelativeSizeSpan(1f + component.optInt("titleFontSize", 0) / FONT_SIZE_FACTOR), 0, component.optString("title").length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if (component.has("subtitle")) {
                // Example: title "Hi" and subtitle "There" on two lines give the text "Hi\nThere",
                // a title span from 0 to 2 and a subtitle span from 3 to 8.
                title.setSpan(new RelativeSizeSpan(1f + component.optInt("subtitleFontSize", 0) / FONT_SIZE_FACTOR), component.optString("title").length() + breakLine.length(), component.optString("title").length() + breakLine.length() + component.optString("subtitle").length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } else {
            title = new SpannableString("");
        }

        // The text is placed relative to the background image view and sized to the component
        // width.
        configureTextView(mTextView, component, mImageViewBackground, title, "textColor", "textBackgroundColor", "textPosition", "textAlign", "textMargin", "textPadding", component.optInt("layoutParamsWidth"));

        if (component.has("hint")) {
            mView.setContentDescription(component.optString("hint"));
        }

        addLink(component, mView);
    }
}
