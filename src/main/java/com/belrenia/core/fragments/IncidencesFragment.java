/*
 * Shows the incidences held in the Incidences singleton as a list and lets the user open, delete
 * or create them. Each onResume registers two local broadcast receivers and calls update, which
 * shows the progress bar and asks Server to load incidences asynchronously. The success receiver
 * refreshes the adapter and the empty-state button, while the error receiver shows a retry button.
 * The adapter reads its count and rows straight from the singleton, so notifyDataSetChanged is
 * enough to show new data. A long press records the pressed incidence for the context menu, and
 * its delete actions change Preferences and then reload.
 */
package com.belrenia.core.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.devspark.robototextview.widget.RobotoButton;
import com.belrenia.core.R;
import com.belrenia.core.activities.IncidenceDetailActivity;
import com.belrenia.core.interfaces.BelreNiaActivityInterface;
import com.belrenia.core.model.Incidence;
import com.belrenia.core.model.Incidences;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;

public class IncidencesFragment extends Fragment {

    private ListView mListView;
    private BaseAdapter mIncidencesAdapter;
    private ProgressBar mProgress;
    private Button mRetryButton;
    /**
     * Set in onCreateContextMenu and read by the delete-one action; cleared after each delete.
     */
    private Incidence mSelectedIncidence;
    /**
     * Shown only when the loaded list is empty; tapping it asks the host activity to create an
     * incidence.
     */
    private RobotoButton mButtonNoIncidences;

    // Use this factory method to create a new instance of this fragment
    public static IncidencesFragment newInstance() {
        return new IncidencesFragment();
    }

    /**
     * Only starts the load. The progress bar is hidden again by whichever receiver gets the result
     * broadcast, and receivers are registered only while the fragment is resumed.
     */
    private void update() {
        mProgress.setVisibility(View.VISIBLE);
        Server.getInstance().getIncidencesAsync();
    }

    @Override
    public void onAttach(Context context) {
        // The host must implement BelreNiaActivityInterface, or this cast throws
        // ClassCastException.
        super.onAttach(context);
        ((BelreNiaActivityInterface) context)
                .onFragmentAttached(getString(R.string.title_section_incidences));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases 1 and 2 match the item IDs added in onCreateContextMenu.
        switch (item.getItemId()) {
            // Delete selected one
            case 1:
                // Removes the stored identifier and then reloads; the list is redrawn when the
                // success broadcast arrives.
                Preferences.getInstance().removeIncidenceIdentifier(mSelectedIncidence.getId());
                // Reload
                update();
                mSelectedIncidence = null;
                return true;

            // Delete all
            case 2:
                // Delete-all asks for confirmation first. The negative button only closes the
                // dialog, and mSelectedIncidence stays set unless OK is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.incidences_delete_all_confirmation)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Preferences.getInstance().removeAllIncidences();
                    // Reload
                    update();
                    mSelectedIncidence = null;
                })
                .setNegativeButton(android.R.string.no, (dialog, id) -> {
                });
                builder.show();

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The pressed row's incidence is stored so onContextItemSelected can act on it later.
        if (v.getId() == mListView.getId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            mSelectedIncidence = (Incidence) mIncidencesAdapter.getItem(info.position);
            menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.incidences_delete_one));
            // Delete-all is offered only with two or more rows; with a single row, delete-one has
            // the same effect.
            if (mIncidencesAdapter.getCount() > 1) {
                menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.incidences_delete_all));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items already in the menu before inflating, so only this fragment's items are
        // shown.
        menu.clear();
        inflater.inflate(R.menu.incidences, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_incidences, container, false);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

        ((Button) rootView.findViewById(R.id.buttonRetry))
                .setTextColor(Server.getInstance().getConfig().getMainColor());

        ((RobotoButton) rootView.findViewById(R.id.textViewNoIncidences))
                .setTextColor(Server.getInstance().getConfig().getMainColor());

        mListView = rootView.findViewById(R.id.listView);

        registerForContextMenu(mListView);

        mProgress = rootView.findViewById(R.id.progressBar);
        mRetryButton = rootView.findViewById(R.id.buttonRetry);
        // Retry hides itself and reloads; if the load fails again, the error receiver shows it
        // once more.
        mRetryButton.setOnClickListener(view -> {
            mRetryButton.setVisibility(View.GONE);
            update();
        });
        // Hidden at first; onResume calls update, which shows it.
        mProgress.setVisibility(View.GONE);

        mButtonNoIncidences = rootView.findViewById(R.id.textViewNoIncidences);
        mButtonNoIncidences.setOnClickListener(v -> {
            if (getActivity() != null) {
                ((BelreNiaActivityInterface) getActivity()).createIncidence();
            }
        });

        mIncidencesAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Reads the singleton on every call, so the count follows whatever the last load
                // stored.
                return Incidences.getInstance().count();
            }

            @Override
            public Incidence getItem(int position) {
                return Incidences.getInstance().get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row position doubles as the item ID.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;

                // Rows are inflated once and then recycled. The holder kept in the tag spares
                // repeated findViewById calls on reused views.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    convertView = inflater.inflate(R.layout.row_incidence, parent, false);

                    viewHolder = new ViewHolder();
                    viewHolder.view = convertView;
                    viewHolder.textViewType = convertView.findViewById(R.id.textViewType);
                    viewHolder.textViewId = convertView.findViewById(R.id.textViewId);
                    viewHolder.textViewState = convertView.findViewById(R.id.textViewState);
                    viewHolder.textViewDate = convertView.findViewById(R.id.textViewDate);
                    viewHolder.imageViewChanged = convertView.findViewById(R.id.imageViewChanged);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Padding is set in both branches because a recycled view that was at position 0
                // would otherwise keep its extra top padding.
                if( position == 0) {
                    // The first row gets extra top padding
                    viewHolder.view.setPadding(0, (int) getActivity()
                               .getResources().getDimension(R.dimen.description_height),0,0);

                } else {
                    // Other rows get no padding
                    viewHolder.view.setPadding(0, 0, 0, 0);
                }

                Incidence incidence = getItem(position);
                viewHolder.textViewType.setText(incidence.getTypeName());
                viewHolder.textViewId.setText(incidence.getNumber());
                viewHolder.textViewState.setText(incidence.getState().getName());
                // Color.parseColor throws IllegalArgumentException when the state's color string
                // is not in a format it understands, such as #RRGGBB.
                viewHolder.textViewState.setBackgroundColor(Color.parseColor(incidence.getState().getColor()));
                viewHolder.textViewDate.setText(incidence.getDate());
                // INVISIBLE keeps the indicator's space, so rows stay aligned whether or not the
                // incidence changed.
                viewHolder.imageViewChanged.setVisibility(incidence.changed() ? View.VISIBLE : View.INVISIBLE);

                return convertView;

            }

            class ViewHolder {
                public View view;
                public TextView textViewType;
                public TextView textViewId;
                public TextView textViewState;
                public TextView textViewDate;
                public ImageView imageViewChanged;
            }
        };

        mListView.setAdapter(mIncidencesAdapter);

        // The detail screen is given the list position under INCIDENCE rather than an ID; it
        // refers to the singleton's order at tap time.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            Incidence incidence = Incidences.getInstance().get(position);
            if (incidence != null) {
                // Go to detail container
                Intent intent = new Intent(getActivity(), IncidenceDetailActivity.class);
                intent.putExtra("INCIDENCE", position);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send action hands creation to the host activity, as the empty-state button does.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_send) {
            ((BelreNiaActivityInterface) getActivity()).createIncidence();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so results that arrive while paused are not
        // applied to the views; the next onResume reloads anyway.
        super.onPause();
        // Broadcast manager
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mIncidencesUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mIncidencesErrorReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcast manager
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mIncidencesUpdateReceiver, new IntentFilter(
                        "SERVER_DID_LOAD_INCIDENCES"));
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mIncidencesErrorReceiver, new IntentFilter(
                        "SERVER_LOAD_INCIDENCES_ERROR"));
        // Load incidences
        update();
    }

    /**
     * Created with the fragment and registered only between onResume and onPause. It hides the
     * progress and retry views and redraws the list from the singleton.
     */
    private BroadcastReceiver mIncidencesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mProgress.setVisibility(View.GONE);
            mRetryButton.setVisibility(View.GONE);

            // With zero incidences, the empty-state button is shown in place of an empty list.
            if (Incidences.getInstance().count() > 0) {
                mButtonNoIncidences.setVisibility(View.GONE);
            } else {
                mButtonNoIncidences.setVisibility(View.VISIBLE);
            }

            mIncidencesAdapter.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver mIncidencesErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Show retry button
            mProgress.setVisibility(View.GONE);
            // The list keeps its previous rows; only the progress bar is swapped for the retry
            // button.
            mRetryButton.setVisibility(View.VISIBLE);
        }
    };
}
