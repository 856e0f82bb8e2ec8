/*
 * Shows the content's "items" images as a grid with "cols" columns, loading thumbnails sized from
 * the server. A tap opens ImageGalleryActivity with the full image URLs of all items and the
 * tapped position. The adapter and the click listener both read mItems and mCols, which are set by
 * newInstance or restoreArguments. Thumbnail size also depends on mGridView, so onCreateView must
 * have run before the adapter builds views.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvibex.core.R;
import com.cyvibex.core.activity.ImageGalleryActivity;
import com.cyvibex.core.model.Server;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageGalleryFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {
    private GridView mGridView;
    private int mCols;
    private JSONArray mItems;

    /**
     * Adapter over mItems that yields each item's "image" name and shows it in a square-cropped
     * ImageView.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItems != null ? mItems.length() : 0;
        }

        @Override
        public String getItem(int i) {
            return getImage(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // setPadding takes pixels, so this is 8 px on each side regardless of screen
                // density.
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }
            // The last path segment is the grid width divided by the column count, using integer
            // division. Example: a 1080 px grid with 3 columns requests
            // ".../resource/thumbnail/<image>/360". A grid not yet laid out has width 0 and
            // requests "/0".
            ImageLoader.getInstance().displayImage(Server.SERVER_APP_URL + "resource/thumbnail/" + getItem(position) + "/" + (mGridView.getWidth() / mCols), imageView);
            return imageView;
        }
    };

    private String getImage(int index) {
        JSONObject item = mItems.optJSONObject(index);
        return item.optString("image");
    }

    public static ImageGalleryFragment newInstance(JSONObject data, AppFragment appFragment) {
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        fragment.configure(data, appFragment);
        // With "cols" missing, optString gives an empty string and parseInt throws
        // NumberFormatException. When this runs from FragmentFactory, that exception is caught and
        // the kind yields no fragment.
        fragment.mCols = Integer.parseInt(fragment.getData().optString("cols"));
        fragment.mItems = fragment.getData().optJSONArray("items");
        return fragment;
    }

    @Override
    protected void restoreArguments() {
        super.restoreArguments();
        // Re-created by the system, the fragment reads again what newInstance read.
        if (mItems == null) {
            mCols = Integer.parseInt(getData().optString("cols"));
            mItems = getData().optJSONArray("items");
        }
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_gallery, container, false);
        mGridView = rootView.findViewById(R.id.gridView);
        mGridView.setNumColumns(mCols);

        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener((parent, view, position, id) -> {
            // The list is rebuilt on every tap in mItems order, so the tapped grid position is
            // also the index of the selected image in it.
            ArrayList<String> imageList = new ArrayList<String>();
            for (int i = 0; i < mItems.length(); i++) {
                imageList.add(Server.SERVER_APP_URL + "resource/image/" + getImage(i));
            }
            Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
            intent.putStringArrayListExtra("IMAGE_LIST", imageList);
            intent.putExtra("SELECTED_IMAGE_INDEX", position);
            startActivity(intent);
        });

        return rootView;
    }

    @Override
    public void startPendingIntent(Activity activity) {
    }
}
