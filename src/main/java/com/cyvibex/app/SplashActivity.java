/*
 * Shows a branded splash screen for at least two seconds, then opens MainActivity, waiting for the
 * configured app to load from the server when needed. Two flags coordinate the timer with the load
 * callback, so whichever finishes last starts MainActivity. If the timer ends first, a progress
 * dialog is shown until the load finishes. Without a configured public id, MainActivity starts at
 * once.
 */
package com.cyvibex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;

import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.CyvibexCore;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.widget.DialogProgress;

public class SplashActivity extends Activity {
    /**
     * Set when the two-second timer ends before the app has loaded.
     */
    private Boolean mSplashTimeout = false;
    /**
     * Set when loading finished before the timer ended, or at once when no load is needed.
     */
    private Boolean mAppLoaded = false;
    private DialogProgress myProgressDialog = null;

    /**
     * Dismisses the waiting dialog, if one is shown, then starts MainActivity with a fade
     * transition; any failure is swallowed.
     */
    private void showMainActivity() {
        try {
            if (this.myProgressDialog != null) {
                this.myProgressDialog.dismiss();
                this.myProgressDialog = null;
            }
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        CyvibexCore.initialize(getApplicationContext());
        if (!Config.getInstance().hasPublicId()) {
            showMainActivity();
            return;
        }
        if (Config.getInstance().hasMainLogo()) {
            ImageView mainLogo = findViewById(R.id.imageview_main_logo);
            // Each image is found by its drawable name at run time; getIdentifier returns 0 when
            // no such drawable exists.
            mainLogo.setImageResource(getResources().getIdentifier("ic_main_logo", "drawable", getPackageName()));
            mainLogo.setVisibility(View.VISIBLE);
        }
        if (Config.getInstance().hasSponsorBig()) {
            ImageView sponsorBig = findViewById(R.id.imageview_sponsor_big);
            sponsorBig.setImageResource(getResources().getIdentifier("ic_sponsor_big", "drawable", getPackageName()));
            sponsorBig.setVisibility(View.VISIBLE);
        }
        if (Config.getInstance().hasSponsorLogo()) {
            ImageView sponsorLogo = findViewById(R.id.imageview_sponsor_logo);
            sponsorLogo.setImageResource(getResources().getIdentifier("ic_sponsor_logo", "drawable", getPackageName()));
            sponsorLogo.setVisibility(View.VISIBLE);
        }
        if (!Config.getInstance().hideCyvibexLogo()) {
            ImageView brandLogo = findViewById(R.id.imageview_brand);
            brandLogo.setImageResource(getResources().getIdentifier("ic_brand", "drawable", getPackageName()));
            brandLogo.setVisibility(View.VISIBLE);
        }
        // Runs for two seconds with one-second ticks; only onFinish acts.
        new CountDownTimer(2000L, 1000L) {
            @Override
            public void onFinish() {
                try {
                    // If the app is still loading, the timeout is recorded and a progress dialog
                    // is shown; onAppLoaded then opens MainActivity.
                    if (!SplashActivity.this.mAppLoaded) {
                        SplashActivity.this.mSplashTimeout = true;
                        SplashActivity.this.myProgressDialog = DialogProgress.show(SplashActivity.this);
                        return;
                    }
                    SplashActivity.this.showMainActivity();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
        if (Config.getInstance().getDefaultMenuItemPosition() == 0) {
            // The app is fetched before leaving only when the default menu position is 0;
            // otherwise loading counts as done, and the timer alone decides.
            Server.getInstance().getApp(Config.getInstance().getPublicId(), this, (exception, app) -> onAppLoaded(exception, app));
        } else {
            this.mAppLoaded = true;
        }
    }

    private void onAppLoaded(Exception exception, App app) {
        // The exception and app are not used; only the timing decides. After a timeout this opens
        // MainActivity, and before one it marks the load as done for the timer.
        if (this.mSplashTimeout) {
            showMainActivity();
        } else {
            this.mAppLoaded = true;
        }
    }
}
