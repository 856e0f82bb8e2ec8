/*
 * Turns a calendar-event content object into an intent that opens the device calendar's event
 * editor instead of showing its own view. newInstance reads start and end times in seconds,
 * location, url, notes and the all-day flag from "data" into fields; only that method fills them.
 * startPendingIntent converts the times to milliseconds, adds each time only when it is positive,
 * and builds the title and description before starting the activity.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import java.util.Calendar;

import org.json.JSONObject;

public class CalendarEventFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    private long mStartDate;
    private long mEndDate;
    private String mLocation;
    private String mUrl;
    private String mNotes;
    private boolean mAllDay;

    public static CalendarEventFragment newInstance(JSONObject content, AppFragment appFragment) {
        CalendarEventFragment calendarEventFragment = new CalendarEventFragment();
        calendarEventFragment.configure(content, appFragment);

        calendarEventFragment.mStartDate = calendarEventFragment.getData().optLong("startDate", 0);
        calendarEventFragment.mEndDate = calendarEventFragment.getData().optLong("endDate", 0);
        calendarEventFragment.mLocation = calendarEventFragment.getData().optString("location", "");
        calendarEventFragment.mUrl = calendarEventFragment.getData().optString("url", "");
        calendarEventFragment.mNotes = calendarEventFragment.getData().optString("notes", "");
        calendarEventFragment.mAllDay = calendarEventFragment.getData().optBoolean("allDay", false);

        return calendarEventFragment;
    }

    @Override
    public Boolean createNavigableFragment() {
        return false;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        Calendar beginTime = Calendar.getInstance();
        // Seconds become milliseconds: a startDate of 90 gives 90000 ms.
        beginTime.setTimeInMillis(toLocal(mStartDate * 1000));
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(toLocal(mEndDate * 1000));

        // ACTION_EDIT with the event item type asks a calendar app for an editor prefilled from
        // the extras.
        Intent intent = new Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event");

        // A zero or missing time adds no extra, leaving that time to the calendar app.
        if (mStartDate > 0) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
        if (mEndDate > 0) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, mAllDay);
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, mAllDay);
        // Uses the base title, which falls back to the calendar-agnostic string for the content
        // kind when the title is blank.
        intent.putExtra(CalendarContract.Events.TITLE, getTitle());
        // Notes, a blank line, then the url; with both empty the description is just two newlines.
        intent.putExtra(CalendarContract.Events.DESCRIPTION, mNotes + "\n\n" + mUrl);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, mLocation);
        activity.startActivity(intent);
    }

    public static long toLocal(long timestamp) {
        return timestamp;
    }
}
