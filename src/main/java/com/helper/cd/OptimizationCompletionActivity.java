/*
 * Shows a result screen after a boost. An AsyncTask reads the last day's usage stats and sums the
 * foreground time of non-system apps as a percentage of a day, while a fan icon spins. Its
 * onPostExecute starts a Timer whose CountdownTask counts that number down to zero on the main
 * thread, recoloring the progress panel as it goes. At zero the timer stops. Unless the
 * "purchased" flag is set, an interstitial ad is shown first, with unityAdsManager as the
 * fallback, and animateCollapse then swaps the progress panel for the completion panel. The
 * buttons on that panel open other screens or finish, again behind an ad for users without the
 * flag.
 */
package com.helper.cd;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.AppBaseActivity;
import app.ads.widgets.ErrorCallback;
import app.ads.widgets.AdBanner;
import app.ads.widgets.InterstitialAdManager;
import app.ads.widgets.InterstitialListener;
import app.ads.widgets.Preferences;
import app.ads.widgets.UnityAdsManager;

import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Fields are filled in onCreate and bindViews. The timer stays null until the usage scan finishes,
 * which is why onDestroy checks it before cancelling.
 */
public class OptimizationCompletionActivity extends AppBaseActivity {
    public RelativeLayout adContainer;
    public UnityAdsManager unityAdsManager;
    public InterstitialAdManager interstitialAdManager;
    public TextView clean1Text;
    public TextView clean2Text;
    public ImageView closeButton;
    public ImageView completeCleanUp;
    public LinearLayout completeBoosterLayout;
    public ImageView fanProgress;
    public LinearLayout mainLayout;
    public FrameLayout parentLayout;
    public Animation rotateAnimation;
    public LinearLayout progressLayout;
    public TextView progressText;
    public Integer progressValue;
    public PackageManager packageManager;
    public Preferences prefs;
    public Timer timer;
    public UsageScanTask usageTask;
    public UsageStatsManager usageStatsManager;

    /**
     * Ticks on the Timer's background thread but does all of its work through progressText.post,
     * so the counter and the views change only on the main thread. remaining starts at the scanned
     * percentage; a value of 37 takes 37 ticks before the end branch runs.
     */
    public class CountdownTask extends TimerTask {
        public int remaining;

        public CountdownTask(int value) {
            this.remaining = value;
        }

        @Override
        public void run() {
            progressText.post(new Runnable() {
                @Override
                public void run() {
                    // Each tick lowers the shown number by one. Above 50 the panel is set straight
                    // to red; at 50 or below, a red-to-blue fade is started.
                    if (remaining > 0) {
                        remaining--;
                        progressText.setText(remaining + " ");
                        if (remaining > 50) {
                            progressLayout.setBackgroundColor(Color.parseColor("#FF4D4F"));
                        } else {
                            animateBackgroundColor(progressLayout, Color.parseColor("#FF4D4F"), Color.parseColor("#1083FC"));
                        }
                        return;
                    }
                    // Only the first queued tick that finds zero ends the countdown.
                    if (!CountdownTask.this.cancel()) return;
                    // Cancelling the timer as well stops any further scheduled runs, and purge
                    // drops the cancelled task from its queue.
                    timer.cancel();
                    timer.purge();
                    // Users with the purchased flag skip the ad and go straight to the completion
                    // panel.
                    if (prefs.isFlagSet("purchased")) {
                        animateCollapse();
                    } else {
                        showInterstitialAd();
                    }
                }
            });
        }
    }

    /**
     * Fades a view's background between two ARGB colors over 500 ms. ArgbEvaluator interpolates
     * each channel, and every animation frame writes the current color to the view.
     */
    public final void animateBackgroundColor(final View view, int fromColor, int toColor) {
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        colorAnim.setDuration(500);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });
        colorAnim.start();
    }

    /**
     * Converts density-independent pixels to pixels using the display density, truncating the
     * result; at density 2.0, 300 dp gives 600 px.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Must run after setContentView, since each lookup searches the inflated layout. Every other
     * method assumes these fields are non-null.
     */
    public final void bindViews() {
        this.parentLayout = findViewById(R.id.parent_layout);
        this.progressLayout = findViewById(R.id.progress_layout);
        this.fanProgress = findViewById(R.id.fan_progress);
        this.progressText = findViewById(R.id.progress_value);
        this.mainLayout = findViewById(R.id.main_layout);
        this.completeBoosterLayout = findViewById(R.id.complete_booster_layout);
        this.closeButton = findViewById(R.id.close_button);
        this.completeCleanUp = findViewById(R.id.complete_clean_up);
        this.clean1Text = findViewById(R.id.clean_1);
        this.clean2Text = findViewById(R.id.clean_2);
        this.adContainer = findViewById(R.id.ad_container);
    }

    /**
     * Shows the primary interstitial and, if it fails, a unityAdsManager interstitial. Whether the
     * ad closes, fails or succeeds, the screen always moves on to the completion panel.
     */
    public final void showInterstitialAd() {
        interstitialAdManager.show(new InterstitialListener() {
            @Override
            public void onClosed() {
                animateCollapse();
                // The used manager is replaced with a new instance before the close or complete
                // buttons can call show() on this field again.
                interstitialAdManager = new InterstitialAdManager(OptimizationCompletionActivity.this);
            }

            @Override
            public void onFailed() {
                unityAdsManager.showInterstitial(new UnityAdsManager.UnityAdCallback() {
                    @Override
                    public void onError(String error) {
                        animateCollapse();
                        interstitialAdManager = new InterstitialAdManager(OptimizationCompletionActivity.this);
                    }

                    @Override
                    public void onSuccess() {
                        animateCollapse();
                        interstitialAdManager = new InterstitialAdManager(OptimizationCompletionActivity.this);
                    }
                });
            }
        });
    }

    /**
     * Animates mainLayout's height from progressLayout's current height to 300 dp over 400 ms. The
     * visibility changes run on every frame, so the progress panel is hidden and the completion
     * panel shown from the first update on. Clearing the fan's animation removes the rotation that
     * UsageScanTask started.
     */
    public final void animateCollapse() {
        ValueAnimator animator = ValueAnimator.ofInt(progressLayout.getHeight(), dpToPx(300));
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                mainLayout.getLayoutParams().height = animatedValue;
                mainLayout.requestLayout();
                fanProgress.setAnimation(null);
                progressLayout.setVisibility(View.GONE);
                completeBoosterLayout.setVisibility(View.VISIBLE);
            }
        });
        animator.start();
    }

    /**
     * Setup order matters: prefs and both ad managers exist before any callback uses them, views
     * are bound after setContentView, and usageStatsManager is set before the scan task reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Preferences(this);
        interstitialAdManager = new InterstitialAdManager(this);
        unityAdsManager = new UnityAdsManager(this);
        setContentView(R.layout.activity_optimization_completion);
        bindViews();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        }
        // Users without the purchased flag get a banner, with a unityAdsManager banner as the
        // fallback if it reports an error; for others the ad area is hidden.
        if (!prefs.isFlagSet("purchased")) {
            AdBanner.show(this, adContainer, new ErrorCallback() {
                @Override
                public void onError(String error) {
                    unityAdsManager.showBanner(adContainer);
                }
            });
        } else {
            adContainer.setVisibility(View.GONE);
        }
        // packageManager must be set before the task runs, because doInBackground uses it to tell
        // system apps apart.
        packageManager = getPackageManager();
        usageTask = new UsageScanTask();
        usageTask.execute();
        clean1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nextInt(974) + 50 yields a value from 50 to 1023, which is passed to
                // CleanupActivity together with the unit "MB".
                int randomSize = new Random().nextInt(974) + 50;
                Intent intent = new Intent(OptimizationCompletionActivity.this, CleanupActivity.class);
                // CLEAR_TOP together with finish() keeps this screen off the back stack once the
                // next one opens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("size", randomSize);
                intent.putExtra("size2", "MB");
                startActivity(intent);
                finish();
            }
        });
        clean2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OptimizationCompletionActivity.this, SonicDedustingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes at once when the purchased flag is set. Otherwise it finishes after the
                // interstitial closes, or after the fallback ad reports success or an error.
                if (prefs.isFlagSet("purchased")) {
                    finish();
                } else {
                    interstitialAdManager.show(new InterstitialListener() {
                        @Override
                        public void onClosed() {
                            finish();
                        }

                        @Override
                        public void onFailed() {
                            unityAdsManager.showInterstitial(new UnityAdsManager.UnityAdCallback() {
                                @Override
                                public void onError(String error) {
                                    finish();
                                }

                                @Override
                                public void onSuccess() {
                                    finish();
                                }
                            });
                        }
                    });
                }
            }
        });
        // Same ad-then-finish flow as the close button.
        completeCleanUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isFlagSet("purchased")) {
                    finish();
                } else {
                    interstitialAdManager.show(new InterstitialListener() {
                        @Override
                        public void onClosed() {
                            finish();
                        }

                        @Override
                        public void onFailed() {
                            unityAdsManager.showInterstitial(new UnityAdsManager.UnityAdCallback() {

                                @Override
                                public void onError(String error) {
                                    finish();
                                }

                                @Override
                                public void onSuccess() {
                                    finish();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Cancels the scan and the timer so that no later results or ticks arrive for a destroyed
     * activity. The null checks cover destruction before either was created.
     */
    @Override
    public void onDestroy() {
        if (usageTask != null) {
            usageTask.cancel(true);
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        super.onDestroy();
    }

    /**
     * Runs in three phases: onPreExecute starts the fan spinning on the main thread,
     * doInBackground computes the usage percentage off it, and onPostExecute shows the result and
     * starts the countdown.
     */
    public class UsageScanTask extends AsyncTask<Void, Void, Integer> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            rotateAnimation = AnimationUtils.loadAnimation(OptimizationCompletionActivity.this, R.anim.rotate);
            // setFillAfter keeps the fan at its final rotation if the animation ends before
            // animateCollapse clears it.
            rotateAnimation.setFillAfter(true);
            fanProgress.startAnimation(rotateAnimation);
        }

        @Override
        public Integer doInBackground(Void... params) {
            // Adding -1 to DAY_OF_WEEK moves the calendar back one day, so the query covers the
            // last 24 hours.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_WEEK, -1);
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, calendar.getTimeInMillis(), System.currentTimeMillis());
            // A null list yields a null result instead of zero.
            if (stats == null) {
                return null;
            }
            int countTotal = stats.size();
            int percentageTotal = 0;
            // The sum covers every returned entry and is not capped, so it can exceed 100; two
            // user apps with 720 and 360 foreground minutes give 50 + 25 = 75.
            for (int i = 0; i < countTotal; i++) {
                // A cancelled task returns the partial sum at once instead of finishing the scan.
                if (isCancelled()) {
                    return Integer.valueOf(percentageTotal);
                }
                UsageStats usageStats = stats.get(i);
                try {
                    // Each share is truncated by integer division, so 90 minutes adds 9000 / 1440
                    // = 6, not 6.25.
                    if (!isSystemApp(packageManager.getApplicationInfo(usageStats.getPackageName(), 0))) {
                        // Foreground minutes of user apps as a percentage of one day
                        percentageTotal += (int) ((TimeUnit.MILLISECONDS.toMinutes(usageStats.getTotalTimeInForeground()) * 100) / ((long) 1440));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Packages that can no longer be resolved are logged and add nothing to the
                    // sum.
                    Log.e("OptimizationCompletionA", "doInBackground: " + e.getLocalizedMessage());
                }
            }
            return Integer.valueOf(percentageTotal);
        }

        @Override
        public void onPostExecute(Integer percentage) {
            super.onPostExecute(percentage);
            // Same color rule the countdown applies per tick: red at once above 50, otherwise a
            // fade from red to blue.
            if (percentage.intValue() > 50) {
                progressLayout.setBackgroundColor(Color.parseColor("#FF4D4F"));
            } else {
                animateBackgroundColor(progressLayout, Color.parseColor("#FF4D4F"), Color.parseColor("#1083FC"));
            }
            progressText.setText(percentage + "%");
            progressValue = percentage;
            timer = new Timer();
            // The first tick comes after 5 ms and then one every 10 ms, so a value of 80 reaches
            // zero in about 0.8 s.
            timer.schedule(new CountdownTask(percentage.intValue()), 5, 10);
        }
    }

    /**
     * True when FLAG_SYSTEM is set in the app's flags.
     */
    public static boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
