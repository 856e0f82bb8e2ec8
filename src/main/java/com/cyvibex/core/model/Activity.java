package com.cyvibex.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity of the catalogue (ActivitiesList) and the apps that a search put in it.
 */
public class Activity {

    private final int mId;
    private final String mName;
    private final String mColor;
    private final List<App> mApps = new ArrayList<>();

    /**
     * The colour comes as "#rrggbb" or, from the search plug-in page, without the "#".
     */
    public Activity(int id, String name, String color) {
        mId = id;
        mName = name;
        mColor = color.startsWith("#") ? color : "#" + color;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getFullName() {
        return mName;
    }

    public String getColor() {
        return mColor;
    }

    public int getBackgroundColor() {
        return android.graphics.Color.parseColor(mColor);
    }

    /**
     * Name of the activity's drawable: ic_activity_<id>, ic_activity_all for "all" (-1).
     */
    public String getIconName() {
        return "ic_activity_" + (mId < 0 ? "all" : String.valueOf(mId));
    }

    public void addApp(App app) {
        mApps.add(app);
    }

    public void clear() {
        mApps.clear();
    }

    public boolean hasApps() {
        return !mApps.isEmpty();
    }

    public List<App> getApps() {
        return mApps;
    }
}
