package com.cyvibex.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A Spinner whose tap opens a multi-choice dialog. The closed spinner shows the selected items
 * joined by ", " in its single row. With a maximum set, ticking one item more un-ticks it and
 * tells the listener.
 */
public class MultiSelectSpinner extends Spinner {

    public interface OnMaxOptionsReached {
        void maxOptionsReached(int maxSelection);
    }

    private List<String> mItems = new ArrayList<>();
    private boolean[] mSelected = new boolean[0];
    private int mMaxSelection;
    private OnMaxOptionsReached mListener;
    private final ArrayAdapter<String> mAdapter;

    public MultiSelectSpinner(Context context) {
        super(context);
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, new ArrayList<>());
        super.setAdapter(mAdapter);
        refresh();
    }

    public void setItems(List<String> items) {
        mItems = items;
        mSelected = new boolean[items.size()];
        refresh();
    }

    public void setMaxSelection(int max, OnMaxOptionsReached listener) {
        mMaxSelection = max;
        mListener = listener;
    }

    /**
     * Ticks the item at this position (the form's default selection).
     */
    @Override
    public void setSelection(int position) {
        mSelected[position] = true;
        refresh();
    }

    /**
     * The selected items, in item order.
     */
    public List<String> getSelectedStrings() {
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++) {
            if (mSelected[i]) {
                selected.add(mItems.get(i));
            }
        }
        return selected;
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(mItems.toArray(new String[0]), mSelected, (dialog, which, isChecked) -> {
                    // The dialog has already written the tick into mSelected
                    if (isChecked && mListener != null && getSelectedStrings().size() > mMaxSelection) {
                        mSelected[which] = false;
                        ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        mListener.maxOptionsReached(mMaxSelection);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> refresh())
                .show();
        return true;
    }

    private void refresh() {
        mAdapter.clear();
        mAdapter.add(TextUtils.join(", ", getSelectedStrings()));
    }
}
