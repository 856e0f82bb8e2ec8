/*
 * Builds a color theme from a bundled JSON scheme and applies it to Android views. One of three
 * raw JSON resources is chosen by theme id, and an app-supplied scheme may be merged over it. The
 * status bar and activity toolbar are then painted with the app color. The public configure
 * methods look up dotted paths such as "contents.contactForm.labelFontColor" through getValue,
 * which walks the JSON tree. getValue also resolves array entries into colors and writes the
 * result back into the shared mTheme tree, so the tree changes as it is read.
 */
package com.cyvibex.core.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.cyvibex.core.R;
import com.cyvibex.core.fragments.ContactFragment;
import com.cyvibex.core.fragments.SheetFragment;
import com.cyvibex.core.helper.RowListViewHolder;
import com.cyvibex.core.interfaces.MainActivityInterface;
import com.cyvibex.core.tools.Color;

import java.io.InputStream;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Theme {
    public static final String THEME_DARK = "DarkColors";
    public static final String THEME_LIGHT = "LightColors";

    /**
     * Toolbar and status bar color; for a color-string theme id it is replaced by that parsed
     * color.
     */
    private int mAppColor;
    /**
     * Parsed scheme that every lookup reads; null when the resource is not valid JSON, and then
     * every lookup yields "".
     */
    private JSONObject mTheme;
    /**
     * Either one of the two constants or a color string; case 4 of getValue parses it as a color,
     * and toString strips its "#".
     */
    private String mThemeName = null;

    /**
     * mai is cast to Activity, so it must be one. The scheme must be loaded before the merge and
     * before any lookup, because both work on mTheme.
     */
    private void configure (MainActivityInterface mai , int color , String themeId , JSONObject themeScheme) {
        mAppColor = color;
        mThemeName = themeId;
        switch (themeId) {
            case THEME_LIGHT:
                loadTheme((Activity) mai, R.raw.lights_colors);
                break;
            case THEME_DARK:
                loadTheme((Activity) mai, R.raw.dark_colors);
                break;
            default:
                // Any other theme id is a color string used as the app color
                loadTheme((Activity) mai, R.raw.automatic);
                mAppColor = android.graphics.Color.parseColor(mThemeName);
                break;
        }

        // mergeJsonObjects changes mTheme in place: nested objects merge key by key and other
        // values overwrite, so the app scheme wins on every key it defines.
        if (themeScheme != null) {
            mTheme = Tools.mergeJsonObjects(mTheme, themeScheme);
        }

        Window window = ((Activity) mai).getWindow();

        // The status bar color set on the next line is only drawn when this window flag is
        // present.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(mAppColor);

        View toolbar = mai.getToolbar();

        if (toolbar != null) {
            toolbar.setBackgroundColor(mAppColor);
            toolbar.setDrawingCacheBackgroundColor(mAppColor);
        }

    }

    /**
     * Chooses the scheme from the color itself: a color that Color.isBrightColor calls bright gets
     * the light scheme, any other gets the dark one.
     */
    public Theme (MainActivityInterface mai, int color) {
        configure(mai, color, (Color.isBrightColor(color) ? THEME_LIGHT : THEME_DARK), null);
    }

    public Theme(MainActivityInterface mai , App app) {
        if (app != null) {
            // An empty average color takes the white of an app-less theme.
            configure(mai, app.getLogoAverageColor().isEmpty() ? android.graphics.Color.WHITE : android.graphics.Color.parseColor(app.getLogoAverageColor()), app.getThemeId(), app.getThemeScheme());
        } else {
            // Opaque white, paired with the light scheme.
            configure(mai, android.graphics.Color.WHITE, THEME_LIGHT, null);
        }
    }

    /**
     * Only the exact text "true" counts as true, so a missing key ("FFFFFF") or a non-boolean
     * value reads as false.
     */
    private boolean getBoolean( String path ) {
        return getValue(path).equals("true");
    }

    private int getColor( String path ) {
        // getValue returns hex without "#", as RRGGBB or AARRGGBB, and this adds the "#" that
        // parseColor needs.
        return android.graphics.Color.parseColor("#" + getValue(path));
    }

    /**
     * Produces "#RRGGBB" for HTML, dropping alpha; for example "80FF0000" becomes "#FF0000" and
     * "FFFFFF" stays "#FFFFFF".
     */
    private String getHtmlRGB(String path) {
        String color = getValue(path);
        if (color.length() == 8) {
            return "#" + color.substring(2, 8);
        }
        return "#" + color.substring(0, 6);
    }

    /**
     * Splits the path on dots and descends through every token but the last. optJSONObject yields
     * null for a missing or non-object step, and that null makes the method return "". A missing
     * final key throws inside the try and gives "FFFFFF". Other value types give "00FFFFFF", which
     * parses as fully transparent white.
     */
    private String getValue( String path ) {
        StringTokenizer st = new StringTokenizer(path, ".");

        JSONObject theme = mTheme;
        while(st.countTokens() > 1) {
            String token = st.nextToken();
            if (theme != null) {
                theme = theme.optJSONObject(token);
            }
        }

        if (theme != null) {
            try {
                String key = st.nextToken();
                Object objReturn = theme.get(key);
                if (objReturn instanceof String) {
                    String returnString = (String) objReturn;

                    // Move the trailing alpha byte to the front (RRGGBBAA -> AARRGGBB)
                    if (returnString.length() == 8) {
                        returnString = returnString.substring(6, 8) + returnString.substring(0, 6);
                    }
                    // A "#" is removed after the length check, so "#RRGGBB" (length 7) is not
                    // rotated and comes back as "RRGGBB".
                    return returnString.replace("#", "");
                } else if (objReturn instanceof Boolean) {
                    return (((Boolean) objReturn) ? "true" : "false");
                } else if (objReturn instanceof JSONArray) {
                    // If the array length matches no case, color stays opaque white with alpha 1.
                    int color = android.graphics.Color.WHITE;
                    float alpha = 1.0f;
                    JSONArray array = (JSONArray) objReturn;
                    switch (array.length()) {
                        case 2:
                        case 3: // contrast color of another theme value, with alpha at index 2 (opaque without it)
                            // Index 1 is another dotted path, read back through getColor, so array
                            // values can chain to other entries. Index 0 is not read in these
                            // cases.
                            color = Color.contrastForColor(getColor(array.getString(1)));
                            if (array.length() == 3) alpha = (float) array.getDouble(2);
                            break;
                        case 4: // theme color changed by the first three values, with alpha at index 3
                            // The three factors are passed in reverse order. mThemeName must be a
                            // color string here: for the named schemes parseColor throws, and the
                            // catch returns "FFFFFF".
                            color = Color.change(android.graphics.Color.parseColor(mThemeName), (float) array.getDouble(2), (float) array.getDouble(1), (float) array.getDouble(0));
                            alpha = (float) array.getDouble(3);
                            break;
                    }

                    String newValue = Color.hexColor(Color.adjustAlpha(color, alpha));
                    // Overwrites the array in mTheme with the computed string, so later lookups of
                    // this key take the string branch and skip this calculation.
                    theme.put(key, newValue);
                    return newValue;
                } else {
                    return "00FFFFFF";
                }
            } catch (Exception e) {
                return "FFFFFF";
            }
        }
        return "";
    }

    /**
     * The "\\A" delimiter makes the whole stream a single token, so the resource is read in one
     * call to next(). An empty resource leaves mTheme unchanged.
     */
    private void loadTheme(Context context, int colorThemeId) {
        InputStream ins = context.getResources().openRawResource(colorThemeId);
        @SuppressWarnings("resource")
        Scanner scanner = new Scanner(ins,"utf-8").useDelimiter("\\A");
        if (scanner.hasNext()) {
            String jsonString = scanner.next();
            try {
                mTheme = new JSONObject(jsonString);
            } catch (JSONException e) {
                mTheme = null;
            }
        }
        // Closing the Scanner also closes the resource stream it wraps.
        scanner.close();
    }

    public void configureContactCheckbox(CheckBox checkbox) {
        int color = getColor("contents.contactForm.labelFontColor");

        checkbox.setTextColor(color);

        // Both the checked and unchecked states map to the same color, so the box keeps one tint
        // whether or not it is checked.
        int[] colors = new int[] { color, color };
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_checked}, // checked
                new int[] {-android.R.attr.state_checked}, // unchecked
        };
        checkbox.setButtonTintList(new ColorStateList(states, colors));
    }

    public void configureContactFormButton(TextView button) {
        button.setTextColor(getColor("contents.contactForm.labelFontColor"));
        // Index 0 is the left compound drawable, so the button must have one set before this is
        // called.
        Drawable image = button.getCompoundDrawables()[0];
        image.setColorFilter(getColor("contents.contactForm.labelFontColor"), PorterDuff.Mode.SRC_ATOP);
    }

    public void configureContactFormEditText(EditText editText) {
        Drawable bg = editText.getBackground();
        // SRC_ATOP keeps the drawable's shape and replaces its pixels with the border color.
        bg.setColorFilter(getColor("contents.contactForm.textBoxBorderColor"), PorterDuff.Mode.SRC_ATOP);
        editText.setBackground(bg);
    }

    public void configureContactFormHint(TextView textView) {
        textView.setTextColor(getColor("contents.contactForm.hintFontColor"));
        textView.setShadowLayer(1.0f , 0.0f , 0.0f , getColor("contents.contactForm.hintFontShadowColor"));
    }

    public void configureContactFormLabel(TextView textView) {
        textView.setTextColor(getColor("contents.contactForm.labelFontColor"));
    }

    public void configureContactFormSeparator(View view) {
        view.setBackgroundColor(getColor("contents.contactForm.separatorLineColor"));
    }

    public void configureContactFormSpinner(Spinner spinner) {
        Drawable bg = spinner.getBackground();
        bg.setColorFilter(getColor("contents.contactForm.textBoxBorderColor"), PorterDuff.Mode.SRC_ATOP);
        spinner.setBackground(bg);
    }

    public void configureContactFormSubmit(Button button) {
        button.setTextColor(getColor("contents.contactForm.submitButtonFontColor"));
    }

    public void configureContactRow(ContactFragment.ViewHolder viewHolder) {
        viewHolder.textViewTitle.setTextColor(getColor("contents.contact.headTextFontColor"));
        viewHolder.textViewValue.setTextColor(getColor("contents.contact.textFontColor"));
    }

    public void configureContactTitle (TextView title, TextView subtitle) {
        title.setTextColor(getColor("contents.contact.titleFontColor"));
        subtitle.setTextColor(getColor("contents.contact.subtitleFontColor"));
    }

    /**
     * Tracks 0 to 9 each have their own key, so track 3 reads "contents.map.trackColor3". Tracks
     * of 10 or more fall back to trackColor0.
     */
    public int getColorForTrack(int track) {
        if (track >= 10) {
            return getColor("contents.map.trackColor0");
        } else {
            return getColor("contents.map.trackColor" + track);
        }
    }

    public void configureDetailListRow(RowListViewHolder holder) {
        // The same container is padded differently below: 10,2,10,2 for headers and 10 on every
        // side for cells, in pixels.
        View view = holder.view.findViewById(R.id.containerView);

        if (holder.isHeader) {

            holder.view.setBackgroundColor(getColor("contents.detailList.header.backgroundColor"));
            holder.textViewTitle.setTextColor(getColor("contents.detailList.header.titleFontColor"));
            holder.textViewTitle.setShadowLayer(1.0f , 0.0f , 0.0f , getColor("contents.detailList.header.titleFontShadowColor"));
            view.setPadding(10, 2, 10, 2);

        } else {

            holder.textViewTitle.setTextColor(getColor("contents.detailList.cell.titleFontColor"));
            holder.textViewTitle.setShadowLayer(0.5f, 0.0f, 0.0f, getColor("contents.detailList.cell.titleFontShadowColor"));
            if (getBoolean("contents.detailList.cell.titleFontBold")) {
                holder.textViewTitle.setTypeface(holder.textViewTitle.getTypeface(), Typeface.BOLD);
            } else {
                holder.textViewTitle.setTypeface(holder.textViewTitle.getTypeface(), Typeface.NORMAL);
            }

            holder.textViewDescription.setTextColor(getColor("contents.detailList.cell.subtitleFontColor"));

            holder.textViewDescription.setShadowLayer(0.5f, 0.0f, 0.0f, getColor("contents.detailList.cell.subtitleFontShadowColor"));

            holder.textViewTag.setTextColor(getColor("contents.detailList.cell.badgeFontColor"));
            // The badge shadow uses the badge border color, and the badge background on the next
            // lines is tinted with the subtitle font color.
            holder.textViewTag.setShadowLayer(0.5f, 0.0f, 0.0f, getColor("contents.detailList.cell.badgeBorderColor"));
            Drawable bg = holder.textViewTag.getBackground();
            bg.setColorFilter(getColor("contents.detailList.cell.subtitleFontColor"), PorterDuff.Mode.SRC_ATOP);
            holder.textViewTag.setBackground(bg);
            holder.separator.setBackgroundColor(getColor("contents.detailList.cell.separatorColor"));

            view.setPadding(10, 10, 10, 10);

            holder.imageViewLink.getDrawable().setColorFilter(getColor("contents.detailList.cell.chevronTintColor"), PorterDuff.Mode.SRC_ATOP);

            holder.view.setBackgroundColor(getColor("contents.detailList.cell.backgroundColor"));
        }

    }

    /**
     * Fills "%@(name)" placeholders with "#RRGGBB" values. The average color is inserted exactly
     * as the app stores it.
     */
    public String configureFeedDetailHtml(String baseHtml, App app) {
        return baseHtml.replace("%@(linksColor)", getHtmlRGB("contents.feedDetail.linksColor"))
                .replace("%@(titleColor)", getHtmlRGB("contents.feedDetail.titleColor"))
                .replace("%@(titleShadowColor)", getHtmlRGB("contents.feedDetail.titleShadowColor"))
                .replace("%@(dateColor)", getHtmlRGB("contents.feedDetail.dateColor"))
                .replace("%@(textColor)", getHtmlRGB("contents.feedDetail.textColor"))
                .replace("%@(average_color)", app.getLogoAverageColor());
    }


    public void configureInfoView(View separator, ImageView appImage) {
        separator.setBackgroundColor(getColor("contents.detailList.cell.separatorColor"));
        appImage.setBackgroundColor(getColor("contents.detailList.cell.separatorColor"));
    }

    public void configureLayoutChevron(ImageView imageView) {
        imageView.getDrawable().setColorFilter(getColor("contents.detailList.cell.chevronTintColor"), PorterDuff.Mode.SRC_ATOP);
    }

    public void configureLayoutText(TextView textView) {
        textView.setTextColor(getColor("basics.commonFontColor"));
    }

    public void configureLinkButtons(LinearLayout buttonsLayout, App app) {
        String linkColor = app.getLogoAverageColor();
        // An empty average color leaves the layout's existing background unchanged.
        if (!linkColor.isEmpty()) {
            buttonsLayout.setBackgroundColor(android.graphics.Color.parseColor(linkColor));
        }
    }

    public void configurePdf(View buttons, TextView pageIndicator, View pager) {
        buttons.setBackgroundColor(getColor("basics.backgroundColor"));
        pageIndicator.setTextColor(getColor("basics.commonFontColor"));
        pager.setBackgroundColor(getColor("basics.backgroundColor"));
    }

    public void configureRootView(View rootLayout) {
        rootLayout.setBackgroundColor(getColor("basics.backgroundColor"));
    }

    /**
     * Takes its colors from mAppColor, not from the JSON scheme, so the sheet toolbar matches the
     * activity toolbar; the title gets Color.contrastForColor of that color.
     */
    public void configureSheet(SheetFragment sheet) {
        Toolbar toolbar = sheet.getToolbar();
        toolbar.setTitleTextColor(Color.contrastForColor(mAppColor));
        toolbar.setBackgroundColor(mAppColor);
        toolbar.setDrawingCacheBackgroundColor(mAppColor);
    }

    public String configureTextHtml(String baseHtml) {
        return baseHtml.replace("%@(fontColor)", getHtmlRGB("basics.commonFontColor"));
    }

    @NonNull
    @Override
    public String toString() {
        // For example "#3366CC" gives "3366CC", and "DarkColors" is returned unchanged.
        return mThemeName.replace("#", "");
    }
}
