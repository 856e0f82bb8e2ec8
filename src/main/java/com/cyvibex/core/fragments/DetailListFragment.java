/*
 * Shows a list of JSON items, each drawn in one of two row styles, and opens an item's link when
 * its row is tapped. The items come from the content's "items" array after ContentCondition
 * filters it by visibility for the app. They are read once, in newInstance or in restoreArguments,
 * and replaced by an empty array when missing. The fragment is its own adapter and click listener,
 * so getView, isEnabled and onItemClick all read the same mItems, and a row whose link is empty is
 * disabled.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvibex.core.R;
import com.cyvibex.core.helper.RowListViewHolder;
import com.cyvibex.core.model.ContentCondition;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.model.Tools;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailListFragment extends BaseContentFragment implements FragmentFactory.ContentFragment, ListAdapter, AdapterView.OnItemClickListener {
    /**
     * Filtered items; list positions are indexes into this array.
     */
    private JSONArray mItems;
    private ListView mListView;
    private TextView mTextViewNoItemsFound;

    public static DetailListFragment newInstance(JSONObject data, AppFragment parent) {
        DetailListFragment fragment = new DetailListFragment();
        fragment.configure(data, parent);
        // requireContext throws when the parent is not attached, so the factory needs an attached
        // parent.
        fragment.mItems = ContentCondition.getInstance(parent.requireContext()).filterItemsByVisibility(fragment.getData().optJSONArray("items"), parent.getApp());
        // A content with no items array, or a filter result of null, becomes an empty list.
        if (fragment.mItems == null) {
            fragment.mItems = new JSONArray();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_list, container, false);

        mListView = view.findViewById(R.id.listView);
        mTextViewNoItemsFound = view.findViewById(R.id.textViewNoItems);
        mTextViewNoItemsFound.setVisibility((mItems != null && mItems.length() > 0)? View.GONE : View.VISIBLE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getAppFragment().getApp().getTheme().configureContactFormLabel(mTextViewNoItemsFound);
        mListView.setAdapter(this);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only enabled rows receive clicks, so the link here is non-empty. goToContent also
        // receives this fragment.
        JSONObject item = getItem(position);
        getAppFragment().goToContent(item.optString("link"), this);
    }

    @Override
    protected void restoreArguments() {
        super.restoreArguments();
        // Re-created by the system, the fragment reads again what newInstance read.
        if (mItems == null) {
            mItems = ContentCondition.getInstance(requireContext()).filterItemsByVisibility(getData().optJSONArray("items"), getAppFragment().getApp());
            if (mItems == null) {
                mItems = new JSONArray();
            }
        }
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row links somewhere only when its cleared link is non-empty. The same test decides in
        // setImageChevron whether a chevron shows.
        String link = Tools.clearString(getItem(position).optString("link"));
        return !link.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return (mItems != null)? mItems.length() : 0;
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject returns null for an index out of range or for an element that is not an
        // object.
        return mItems.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowListViewHolder viewHolder;
        JSONObject item = getItem(position);
        // A missing style means style1, and any value other than style2 also takes the style1
        // layout.
        String style = item.optString("style", "style1");

        // A recycled view always matches this item's style, because getItemViewType gives style2
        // rows their own type. The holder's views therefore fit the layout.
        if (convertView == null) {
            if (style.equals("style2")) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_detail_list_item_style2, parent, false);
                viewHolder = new RowListViewHolder();
                viewHolder.view = convertView;
                viewHolder.imageView = convertView.findViewById(R.id.imageView);
                viewHolder.imageViewLink = convertView.findViewById(R.id.imageViewLink);
                convertView.setTag(viewHolder);
            }
            else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_detail_list_item_style1, parent, false);
                viewHolder = new RowListViewHolder();
                viewHolder.view = convertView;
                viewHolder.imageView = convertView.findViewById(R.id.imageView);
                viewHolder.textViewTitle = convertView.findViewById(R.id.textViewTitle);
                viewHolder.textViewTag = convertView.findViewById(R.id.textViewTag);
                viewHolder.textViewDescription = convertView.findViewById(R.id.textViewDescription);
                viewHolder.separator = convertView.findViewById(R.id.separator);
                viewHolder.imageViewLink = convertView.findViewById(R.id.imageViewLink);
                convertView.setTag(viewHolder);
            }
        }
        else {
            viewHolder = (RowListViewHolder)convertView.getTag();
        }

        if (style.equals("style2")) {
            String image = Tools.clearString(item.optString("image"));
            if (!image.isEmpty()) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                // The image spans the list's width. Before layout the parent width can be 0, so
                // the screen width is used instead.
                int width = parent.getWidth();
                if (width <= 0) {
                    width = getResources().getDisplayMetrics().widthPixels;
                }
                // The height keeps the item's aspect ratio using integer division. A 1080-pixel
                // width with an imageSize of 600 by 300 gives 1080 * 300 / 600 = 540.
                JSONObject imageSize = item.optJSONObject("imageSize");
                // Without a size, or with a width of 0, the image is taken as square.
                int height = imageSize != null && imageSize.optInt("width", 1) > 0
                        ? width * imageSize.optInt("height", 1) / imageSize.optInt("width", 1) : width;

                // The request path carries the image value, the pixel size wanted and the theme's
                // string form, so each size or theme gives a different address.
                String url = Server.SERVER_APP_URL + "resource/thumbnail_shadow/" + image + "/" + width + "/" + height + "/" + getAppFragment().getApp().getTheme().toString();
                ImageLoader.getInstance().displayImage(url, viewHolder.imageView);
            }
            else {
                viewHolder.imageView.setVisibility(View.GONE);
            }

            // The chevron is set in both styles, so a recycled row never keeps the previous item's
            // icon.
            setImageChevron(viewHolder.imageViewLink, position, item);
            // Style 2 rows are not themed
            return convertView;
        }
        else {
            String description = Tools.clearString(item.optString("subtitle"));
            // Each visibility in this branch is set both ways, because a recycled row may still
            // carry the previous item's settings.
            viewHolder.textViewDescription.setVisibility((description.isEmpty())? View.GONE : View.VISIBLE);
            viewHolder.textViewDescription.setText(description);

            String tag = Tools.clearString(item.optString("right"));
            if (!tag.isEmpty()) {
                viewHolder.textViewTag.setVisibility(View.VISIBLE);
                viewHolder.textViewTag.setText(tag);
            }
            else {
                viewHolder.textViewTag.setVisibility(View.GONE);
            }

            String title = Tools.clearString(item.optString("title"));
            // An empty title becomes INVISIBLE when there is a tag, which keeps its space in the
            // layout. With no tag either, it becomes GONE and takes no space.
            viewHolder.textViewTitle.setVisibility((title.isEmpty())? ((!tag.isEmpty())? View.INVISIBLE : View.GONE) : View.VISIBLE);
            viewHolder.textViewTitle.setText(title);

            setImageChevron(viewHolder.imageViewLink, position, item);
            String image = Tools.clearString(item.optString("image"));
            if (!image.isEmpty()) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                // Style 1 thumbnails use the width and height from the image view's layout params,
                // not its measured size.
                int height = viewHolder.imageView.getLayoutParams().height;
                int width = viewHolder.imageView.getLayoutParams().width;
                String url = Server.SERVER_APP_URL + "resource/thumbnail_shadow/" + image + "/" + width + "/" + height + "/" + getAppFragment().getApp().getTheme().toString();
                ImageLoader.getInstance().displayImage(url, viewHolder.imageView);
            }
            else {
                viewHolder.imageView.setVisibility(View.GONE);
            }

            // Header rows hide the image, description, chevron and separator set above, so this
            // step must stay after those. The title and tag remain.
            viewHolder.isHeader = item.optBoolean("header");
            if (viewHolder.isHeader) {
                viewHolder.separator.setVisibility(View.GONE);
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.textViewDescription.setVisibility(View.GONE);
                viewHolder.imageViewLink.setVisibility(View.GONE);
            }
            else {
                // A recycled header row had its separator hidden, so non-header rows show it
                // again.
                viewHolder.separator.setVisibility(View.VISIBLE);
            }
        }

        getAppFragment().getApp().getTheme().configureDetailListRow(viewHolder);

        return convertView;
    }

    /**
     * Shows a chevron only for linked rows. The icon comes from the first of the app's link tests
     * that matches, in order: call, browse, add to calendar, else a plain link icon. Unlinked rows
     * use INVISIBLE rather than GONE, so the chevron's space is kept.
     */
    private void setImageChevron(ImageView imageViewLink, int position, JSONObject item) {

        if (isEnabled(position)) {
            imageViewLink.setVisibility(View.VISIBLE);
            String link = item.optString("link");
            if (getAppFragment().getApp().linkWillCall(link)) {
                imageViewLink.setImageResource(R.drawable.ic_row_call);
            }
            else if (getAppFragment().getApp().linkWillBrowse(link)) {
                imageViewLink.setImageResource(R.drawable.ic_row_external);
            }
            else if (getAppFragment().getApp().linkWillAddCalendar(link)) {
                imageViewLink.setImageResource(R.drawable.ic_row_calendar_event);
            }
            else {
                imageViewLink.setImageResource(R.drawable.ic_row_link);
            }
        }
        else {
            imageViewLink.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Must agree with the style test in getView: style2 is type 1 and every other style is
        // type 0, within the two types that getViewTypeCount declares.
        JSONObject item = getItem(position);
        String style = item.optString("style", "style1");

        if (style.equals("style2")) {
            return 1;
        }

        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public void startPendingIntent(Activity activity) {

    }

}
