package com.cyvibex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of apps (logo, title, distance). A tap opens the app through the OPEN_APP broadcast, then
 * appClicked runs. The list is read again on update() and whenever AppList changes.
 */
public abstract class ListAppFragmentBase extends Fragment {

    private List<App> mApps = new ArrayList<>();
    private ListView mListView;
    private TextView mEmptyTextView;

    private BroadcastReceiver mListUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    public abstract List<App> getAppList();

    public abstract void appClicked(App app);

    public abstract String getEmptyListText();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list, container, false);

        mListView = view.findViewById(R.id.list_view_apps);
        mEmptyTextView = view.findViewById(R.id.text_view_empty);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, row, position, id) -> {
            App app = mApps.get(position);

            Intent intent = new Intent("OPEN_APP");
            intent.putExtra("OPEN_APP_PUBLIC_ID", app.getPublicId());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            appClicked(app);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mListUpdateReceiver, new IntentFilter(AppList.LIST_UPDATE_NOTIFICATION));
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mListUpdateReceiver);
    }

    public void update() {
        if (mListView == null) {
            return;
        }

        mApps = getAppList();
        mAdapter.notifyDataSetChanged();

        mEmptyTextView.setText(getEmptyListText());
        mEmptyTextView.setVisibility(mApps.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mApps.size();
        }

        @Override
        public App getItem(int i) {
            return mApps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.app_list_row, viewGroup, false);
            }

            App app = getItem(i);

            ImageView logo = view.findViewById(R.id.image_view_logo);
            logo.setImageDrawable(null);
            if (!app.getImageUrl().isEmpty()) {
                ImageLoader.getInstance().displayImage(String.format(app.getImageUrl(), 320, 60), logo);
            }

            ((TextView) view.findViewById(R.id.text_view_title)).setText(app.getTitle());
            ((TextView) view.findViewById(R.id.text_view_distance)).setText(app.getDistance());

            return view;
        }
    };
}
