/*
 * Runs on the Timer thread and posts its work to the handler's thread, where it checks whether
 * location is enabled and asks the fused location provider for the last known fix. A recent fix is
 * stored in the owner's mLocation and a stale one clears it. When location is disabled, the task
 * clears the location and stops the owner's timer.
 */
package com.cyvibex.core.model;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.google.android.gms.location.LocationServices;

import android.os.Handler;

import java.util.TimerTask;

class LocationUpdateTask extends TimerTask {

    final ContentCondition owner;
    final Handler handler;

    LocationUpdateTask(ContentCondition condition, Handler handler) {
        owner = condition;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.post(() -> {
            if (owner.isLocationEnabled()) {
                try {
                    LocationServices.getFusedLocationProviderClient(owner.mContext)
                            .getLastLocation()
                            .addOnSuccessListener(location -> {
                                // A null result leaves the previous mLocation as it was.
                                if (location != null) {
                                    long diffOfTime = System.currentTimeMillis() - location.getTime();
                                    // toMinutes truncates, so a fix 4 min 59 s old counts as 4 and
                                    // is kept, while one 5 min 0 s old is dropped.
                                    long minutesOld = MILLISECONDS.toMinutes(diffOfTime);
                                    // Only locations younger than five minutes are used.
                                    if (minutesOld < 5) {
                                        owner.mLocation = location;
                                    } else {
                                        owner.mLocation = null;
                                    }
                                }
                            });
                } catch (Exception ex) {
                }
            } else {
                owner.mLocation = null;
                // Stops the repeating checks; a later ContentCondition.getInstance(context) starts
                // them again.
                owner.stopUpdatingLocation();
            }
        });
    }
}
