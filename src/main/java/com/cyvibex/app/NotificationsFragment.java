package com.cyvibex.app;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.Server;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

/**
 * The notifications the server holds for the configured user. A tap on one with a content id
 * opens that content.
 */
public class NotificationsFragment extends Fragment {

    private JsonArray mNotifications = new JsonArray();
    private ListView mListView;
    private TextView mEmptyTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        mListView = view.findViewById(R.id.list_view_notifications);
        mEmptyTextView = view.findViewById(R.id.text_view_empty);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, row, position, id) -> {
            String contentId = string(mNotifications.get(position).getAsJsonObject(), "contentId");
            if (!contentId.isEmpty()) {
                ((MainActivity) getActivity()).goToMainContentId(contentId);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_notifications);

        Server.getInstance().getNotifications(Config.getInstance().getUserId(), (e, result) -> {
            if (mListView == null || getActivity() == null) {
                return;
            }

            mNotifications = result != null ? result : new JsonArray();
            mAdapter.notifyDataSetChanged();

            mEmptyTextView.setText(e != null || result == null ? R.string.notifications_error : R.string.notifications_empty);
            mEmptyTextView.setVisibility(mNotifications.size() == 0 ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mListView = null;
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mNotifications.size();
        }

        @Override
        public JsonObject getItem(int i) {
            return mNotifications.get(i).getAsJsonObject();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.notification_row_view, viewGroup, false);
            }

            JsonObject notification = getItem(i);
            String date = string(notification, "date");

            ((TextView) view.findViewById(R.id.text_view_title)).setText(string(notification, "title"));
            ((TextView) view.findViewById(R.id.text_view_message)).setText(string(notification, "message"));
            ((TextView) view.findViewById(R.id.text_view_date)).setText(date.isEmpty() ? "" : DateFormat.getDateFormat(getActivity()).format(new Date(Long.parseLong(date) * 1000)));

            return view;
        }
    };
}
