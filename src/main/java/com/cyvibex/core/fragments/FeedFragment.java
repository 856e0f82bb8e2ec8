/*
 * Shows the content's "items" JSON array as a list, with the fragment acting as its own
 * ListAdapter and item click listener. newInstance, or restoreArguments after re-creation, loads
 * the array. onCreateView finds the list and the empty-state label, and onViewCreated then sets
 * that label and attaches the fragment as adapter and listener, so the views must exist first.
 * getView strips tags from each item's title and description, shortens the description, and shows
 * the date, image and link marker according to flags in the content data. A tap on a row builds
 * either a detail content or a link content from that item and passes it to the app fragment's
 * goToContent.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvibex.core.R;
import com.cyvibex.core.helper.RowListViewHolder;
import com.cyvibex.core.model.Tools;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends BaseContentFragment implements FragmentFactory.ContentFragment, ListAdapter, AdapterView.OnItemClickListener {
    /**
     * Cuts text down to at most "descriptionLength" characters, backing up to the last space and
     * adding " [...]". A missing or zero limit, or text no longer than the limit, returns the text
     * unchanged. Example: with a limit of 10, "hello brave world" gives the subtext "hello brav",
     * whose last space is at 5, so the result is "hello [...]".
     */
    private String ellipsize(String text) {
        int maxLength = getData().optInt("descriptionLength", 0);
        String result = text;
        if (maxLength > 0 && maxLength < text.length()) {
            String subtext = text.substring(0, maxLength);
            int lastSpaceIndex = subtext.lastIndexOf(" ");
            // no word boundary found: cut at the maximum length
            if (lastSpaceIndex < 0) {
                lastSpaceIndex = maxLength;
            }
            // trim drops spaces left before the marker; if the only space is at index 0, the
            // result is just " [...]".
            result = subtext.substring(0, lastSpaceIndex).trim() + " [...]";
        }
        return result;
    }

    /**
     * Null when the data has no "items" array, because optJSONArray returns null; getCount then
     * reports an empty list.
     */
    private JSONArray mItems;
    private ListView mListView;
    private TextView mTextViewNoItemsFound;

    public static FeedFragment newInstance(JSONObject data, AppFragment appFragment) {
        FeedFragment fragment = new FeedFragment();
        fragment.configure(data, appFragment);
        fragment.mItems = fragment.getData().optJSONArray("items");
        return fragment;
    }

    @Override
    protected void restoreArguments() {
        super.restoreArguments();
        // Re-created by the system, the fragment reads again what newInstance read.
        if (mItems == null) {
            mItems = getData().optJSONArray("items");
        }
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.length() : 0;
    }

    /**
     * Turns br tags into one newline and closing p tags into two, then removes every remaining tag
     * and trims the result. Example: "a<br/>b</p>" becomes "a\nb\n\n" and is returned as "a\nb".
     */
    private String stripHtmlTags(String text) {
        String s = text;
        s = s.replaceAll("<\\s*[b|B][r|R]\\s*/?\\s*>", "\n");
        s = s.replaceAll("<\\s*/\\s*[p|P]\\s*>", "\n\n");
        s = s.replaceAll("<[^>]*>","");
        return s.trim();
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        RowListViewHolder holder;
        // The holder is built once per inflated row and kept as the view's tag, so a recycled view
        // skips the findViewById calls. Because a recycled row keeps its old state, every
        // visibility below is set on each call.
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.row_detail_list_item_style1, parent, false);
			holder = new RowListViewHolder();
			holder.view = view;
			holder.imageView = view.findViewById(R.id.imageView);
			holder.textViewTitle = view.findViewById(R.id.textViewTitle);
            holder.textViewTag = view.findViewById(R.id.textViewTag);
			holder.textViewDescription = view.findViewById(R.id.textViewDescription);
			holder.separator = view.findViewById(R.id.separator);
            holder.imageViewLink = view.findViewById(R.id.imageViewLink);
			view.setTag(holder);
        } else {
			holder = (RowListViewHolder)view.getTag();
		}

        JSONObject item = getItem(index);
        // "summary" wins whenever the key is present, even if its value is empty; "description" is
        // used only when "summary" is absent.
        String descriptionKey = !item.has("summary") ? "description" : "summary";
        String description = ellipsize(stripHtmlTags(Tools.clearString(item.optString(descriptionKey))));

        holder.textViewDescription.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);
        holder.textViewDescription.setText(description);
        // optDouble gives NaN when "pubDate" is missing, and casting NaN to long yields 0.
        long timestamp = (long)item.optDouble("pubDate");
        if (getData().optBoolean("displayPubDate")) {
            holder.textViewTag.setVisibility(View.VISIBLE);
            // "d" shows the date only and "t" the time only. Any other value, including a missing
            // key that optString turns into an empty string, shows date and time.
            switch(getData().optString("pubDateDisplay")) {
                case "d":
                    holder.textViewTag.setText(com.cyvibex.core.tools.Tools.timestampToDateString(timestamp));
                    break;
                case "t":
                    holder.textViewTag.setText(com.cyvibex.core.tools.Tools.timestampToTimeString(timestamp));
                    break;
                default:
                    holder.textViewTag.setText(com.cyvibex.core.tools.Tools.timestampToDateTimeString(timestamp));
            }
        } else {
            holder.textViewTag.setVisibility(View.GONE);
        }

        String title = stripHtmlTags(Tools.clearString(item.optString("title")));
        // An empty title is GONE when a date tag is shown. Otherwise it is INVISIBLE, so it still
        // takes up its space in the row.
        holder.textViewTitle.setVisibility(title.isEmpty() ? ((getData().optBoolean("displayPubDate") ? View.GONE : View.INVISIBLE)) : View.VISIBLE);
        holder.textViewTitle.setText(title);

        // The link marker appears only on rows that isEnabled reports as clickable.
        holder.imageViewLink.setVisibility(isEnabled(index) ? View.VISIBLE : View.INVISIBLE);

        String image = Tools.clearString(item.optString("image"));
        // The image is loaded only when the item names one and "displayImages" is true; otherwise
        // the view is hidden so a recycled row does not show an old image.
        if (!image.isEmpty() && getData().optBoolean("displayImages")) {
            holder.imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(image, holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
        holder.separator.setVisibility(View.VISIBLE);

        AppFragment appFragment = getAppFragment();
        // The theme is applied after the row is filled, and only when the app fragment, its app
        // and the app's theme are all present.
        if (appFragment != null && appFragment.getApp() != null) {
            if (appFragment.getApp().getTheme() != null) {
                appFragment.getApp().getTheme().configureDetailListRow(holder);
            }
        }
        return view;
    }

    @Override
    public boolean isEnabled(int index) {
        // A row is clickable only if its "link" is non-empty after clearString. Together with
        // areAllItemsEnabled returning false, this keeps ListView from delivering clicks on rows
        // without a link.
        return !Tools.clearString(getItem(index).optString("link")).isEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_list, container, false);
        mListView = rootView.findViewById(R.id.listView);
        mTextViewNoItemsFound = rootView.findViewById(R.id.textViewNoItems);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        JSONObject item = getItem(index);
        JSONObject content = new JSONObject();
        JSONObject contentData = new JSONObject();

        try {
            // The detail view gets the whole item, with "displayPubDate" and "pubDateDisplay" copied
            // in so dates are shown and formatted the same way. This writes into the item held in mItems.
            if (getData().optBoolean("displayDetailView")) {
                content.put("id", item.optString("link"));
                content.put("kind", "fd.Detail");
                item.put("pubDateDisplay", getData().optString("pubDateDisplay"));
                item.put("displayPubDate", getData().optBoolean("displayPubDate"));
                content.put("data", item);
            }
            else {
                // Without the detail view, the tap opens a link content of kind "lk" for the
                // item's link. It is shown inside the app with controls and uses the item's title.
                content.put("id", item.optString("link"));
                content.put("kind", "lk");

                contentData.put("url", item.optString("link"));
                contentData.put("external", false);
                contentData.put("hideControls", false);
                contentData.put("title", item.optString("title"));
                content.put("data", contentData);
            }
        } catch (JSONException e) {}
        // The content is passed on even if a put failed; in that case it holds only the fields
        // written before the failure.
        getAppFragment().goToContent(content, this);
    }

    @Override
    public void startPendingIntent(Activity activity) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The "no items" label shows when the array is missing or empty.
        mTextViewNoItemsFound.setVisibility(mItems != null && mItems.length() > 0 ? View.GONE : View.VISIBLE);
        AppFragment appFragment = getAppFragment();
        if (appFragment != null && appFragment.getApp() != null) {
            if (appFragment.getApp().getTheme() != null) {
                appFragment.getApp().getTheme().configureContactFormLabel(mTextViewNoItemsFound);
            }
        }
        // From here the ListView calls back into this fragment's ListAdapter methods, so mItems
        // must already be loaded.
        mListView.setAdapter(this);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public JSONObject getItem(int index) {
        return mItems.optJSONObject(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * There is a single view type, so every recycled view came from the same row layout and
     * carries a RowListViewHolder tag.
     */
    @Override
    public int getItemViewType(int index) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }
}
