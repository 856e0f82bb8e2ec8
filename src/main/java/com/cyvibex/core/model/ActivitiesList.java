/*
 * Holds the app-wide list of activity groups and sorts apps into them. initInstance builds the
 * single instance from string resources, and getInstance returns null until that has run.
 * categorizeApps empties every group and refills it from each App's activity ids. It then reorders
 * the shared list in place, so positions read through getActivityAtIndex or getAll change after
 * each call. ACTIVITY_ALL and ACTIVITY_OTHER are catch-all groups that sit alongside the numbered
 * ones.
 */
package com.cyvibex.core.model;

import android.content.Context;

import com.cyvibex.core.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivitiesList {

    /**
     * Sentinel ids: -1 gathers every app and 0 gathers apps with no activity ids; the real
     * activities start at 1.
     */
    public static final int ACTIVITY_ALL = -1;
    public static final int ACTIVITY_OTHER = 0;
    
    private static ActivitiesList sInstance = null;
    
    /**
     * Returns null until initInstance has been called.
     */
    public static ActivitiesList getInstance() {
        return sInstance;
    }
    
    /**
     * Only the first call builds the list; later calls ignore their Context and return the
     * existing instance.
     */
    public static ActivitiesList initInstance(Context context) {
        
        if (sInstance == null) {
            sInstance = new ActivitiesList(context);
        }
        
        return sInstance;
    }
    
    /**
     * The order of insertion in the constructor is the starting order, which categorizeApps then
     * replaces with its sort.
     */
    private List<Activity> mActivities = new ArrayList<Activity>();
    
    private ActivitiesList(Context context) {

        // Scope activities
        mActivities.add(new Activity(ACTIVITY_ALL, context.getString(R.string.activity_all), "#231f1e"));
        mActivities.add(new Activity(ACTIVITY_OTHER, context.getString(R.string.activity_other), "#dfdfdf"));

        // Real activities
        mActivities.add(new Activity(1, context.getString(R.string.activity_1), "#00381f"));
        mActivities.add(new Activity(2, context.getString(R.string.activity_2), "#f65c1f"));
        mActivities.add(new Activity(3, context.getString(R.string.activity_3), "#00853e"));
        mActivities.add(new Activity(4, context.getString(R.string.activity_4), "#006b6e"));
        mActivities.add(new Activity(5, context.getString(R.string.activity_5), "#a0cdee"));
        mActivities.add(new Activity(6, context.getString(R.string.activity_6), "#008da9"));
        mActivities.add(new Activity(7, context.getString(R.string.activity_7), "#4f91cd"));
        mActivities.add(new Activity(8, context.getString(R.string.activity_8), "#015a84"));
        mActivities.add(new Activity(9, context.getString(R.string.activity_9), "#1a429a"));
        mActivities.add(new Activity(10, context.getString(R.string.activity_10), "#11155e"));
        mActivities.add(new Activity(11, context.getString(R.string.activity_11), "#6c1f7d"));
        mActivities.add(new Activity(12, context.getString(R.string.activity_12), "#c51230"));
        mActivities.add(new Activity(13, context.getString(R.string.activity_13), "#7a003b"));
        mActivities.add(new Activity(14, context.getString(R.string.activity_14), "#98012e"));
        mActivities.add(new Activity(15, context.getString(R.string.activity_15), "#870038"));
        mActivities.add(new Activity(16, context.getString(R.string.activity_16), "#cd1433"));
        mActivities.add(new Activity(17, context.getString(R.string.activity_17), "#f38ab3"));
        mActivities.add(new Activity(18, context.getString(R.string.activity_18), "#f68026"));
        mActivities.add(new Activity(19, context.getString(R.string.activity_19), "#e9a713"));
        mActivities.add(new Activity(20, context.getString(R.string.activity_20), "#ffc324"));
        mActivities.add(new Activity(21, context.getString(R.string.activity_21), "#be571c"));
        mActivities.add(new Activity(22, context.getString(R.string.activity_22), "#bc6d4f"));
        mActivities.add(new Activity(23, context.getString(R.string.activity_23), "#572500"));
        mActivities.add(new Activity(24, context.getString(R.string.activity_24), "#06864d"));
        mActivities.add(new Activity(25, context.getString(R.string.activity_25), "#7c7000"));
        mActivities.add(new Activity(26, context.getString(R.string.activity_26), "#c3a303"));
        mActivities.add(new Activity(27, context.getString(R.string.activity_27), "#5c2a47"));
        mActivities.add(new Activity(28, context.getString(R.string.activity_28), "#472a06"));
        mActivities.add(new Activity(29, context.getString(R.string.activity_29), "#b89c77"));
        mActivities.add(new Activity(30, context.getString(R.string.activity_30), "#3c2957"));
        mActivities.add(new Activity(31, context.getString(R.string.activity_31), "#555d5f"));
        mActivities.add(new Activity(32, context.getString(R.string.activity_32), "#0073b2"));
        mActivities.add(new Activity(33, context.getString(R.string.activity_33), "#a87836"));
        mActivities.add(new Activity(34, context.getString(R.string.activity_34), "#f6821f"));
        mActivities.add(new Activity(35, context.getString(R.string.activity_35), "#f14e23"));
        mActivities.add(new Activity(36, context.getString(R.string.activity_36), "#fdb813"));
        mActivities.add(new Activity(37, context.getString(R.string.activity_37), "#9f2c91"));
        mActivities.add(new Activity(38, context.getString(R.string.activity_38), "#8071b4"));
        mActivities.add(new Activity(39, context.getString(R.string.activity_39), "#22409a"));
        mActivities.add(new Activity(40, context.getString(R.string.activity_40), "#47c5dc"));
        mActivities.add(new Activity(41, context.getString(R.string.activity_41), "#00ab5c"));
        mActivities.add(new Activity(42, context.getString(R.string.activity_42), "#003954"));
        mActivities.add(new Activity(43, context.getString(R.string.activity_43), "#142132"));
    }
    
    /**
     * Every app lands in ACTIVITY_ALL, plus either ACTIVITY_OTHER (when it has no ids) or each
     * group whose id it lists, so an app with ids 3 and 7 is counted in three groups. Each listed
     * id must be one registered in the constructor, since getActivity returns null for any other
     * id.
     */
    public void categorizeApps(List<App> appsList) {
        
        // Clearing first keeps counts from an earlier call from adding up.
        for (Activity activity : mActivities) {
            activity.clear();
        }
        
        for (App appInfo : appsList) {
            
            List<Integer> activitiesIds = appInfo.getActivitiesIds();
            
            // Always on first activity
            getActivity(ACTIVITY_ALL).addApp(appInfo);
            
            if (activitiesIds.size() == 0) {
                
                getActivity(ACTIVITY_OTHER).addApp(appInfo);
            }
            else {

                for (Integer activityId : activitiesIds) {
                    
                    getActivity(activityId).addApp(appInfo);
                
                }
            }
        }
        
        // Sort activities
        
        Collections.sort(mActivities, (activity1, activity2) -> {
        	
        	// ACTIVITY_ALL always goes first. ACTIVITY_OTHER goes after any non-empty group and
        	// before any empty one. The rest are ordered by app count, largest first, with ties
        	// broken by the first letter of the name.
        	if (activity1.getId() == ACTIVITY_ALL)
        		return -1;
        	else if (activity2.getId() == ACTIVITY_ALL)
        		return 1;
        	else if (activity1.getId() == ACTIVITY_OTHER) {
        		// Example: comparing OTHER with a group of 2 apps returns 1, so OTHER goes after
        		// it; against an empty group it returns -1, so OTHER goes before.
        		if (activity2.getApps().size() > 0)
        			return 1;
        		else
        			return -1;
        	}
        	else if (activity2.getId() == ACTIVITY_OTHER) {
        		if (activity1.getApps().size() > 0)
        			return -1;
        		else
        			return 1;
        	}
        	else if (activity1.getApps().size() > activity2.getApps().size()) {
        		
        		return -1;
        	}
        	else if (activity1.getApps().size() < activity2.getApps().size()) {
        		
        		return 1;
        	}  
        	else {
        		
                // PRIMARY strength ignores case and accents, and only the first character is
                // compared. So names starting with a and Á, or any two names sharing a first
                // letter, tie and keep their prior relative order, since Collections.sort is
                // stable.
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.PRIMARY);
                return collator.compare(
                		activity1.getName().substring(0, 1), 
                		activity2.getName().substring(0, 1));
        	}            	
        });
        
    }
    
    /**
     * Linear search over the list; returns null for an id that is not registered.
     */
    public Activity getActivity(int activityId) {
        
        for (Activity activity : mActivities) {
            
            if (activity.getId() == activityId) {
                
                return activity;
            }
            
        }
        
        return null;
    }
    
    /**
     * The index follows the current order, which changes after each categorizeApps; ACTIVITY_ALL
     * sits at 0 both before and after sorting.
     */
    public Activity getActivityAtIndex(int index) {
        
        return mActivities.get(index);
    }
    
    /**
     * Returns the live list, not a copy, so callers see every reorder made by categorizeApps.
     */
    public List<Activity> getAll() {
        
        return mActivities;
    }
    
}
