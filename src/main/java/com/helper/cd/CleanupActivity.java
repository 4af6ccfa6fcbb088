/*
 * Runs a storage cleanup screen whose steps are chained by callbacks and two timers. onCreate
 * reads a size in MB from the launching intent, starts a spinning progress view, and runs
 * ClearCacheTask off the main thread. When granted the clear-cache permission, that task asks the
 * package manager to free storage through a reflected method, and it also deletes the cache folder
 * of each directory under external Android/data. When the task ends, its callback starts
 * cacheTimer with SizeCountdownTask, which counts sizeMb down and recolors the progress area; at
 * zero it swaps in BalloonAnimTask, which slides the balloon up and then calls startCleanup.
 * startCleanup shows an interstitial ad, and collapseProgressLayout then reveals the completion
 * views, while the subscribe option walks a chain of four fragments in frame_container.
 */
package com.helper.cd;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AppBaseActivity;
import app.ads.widgets.AdBanner;
import app.ads.widgets.ErrorCallback;
import app.ads.widgets.InterstitialAdManager;
import app.ads.widgets.InterstitialListener;
import app.ads.widgets.UnityAdsManager;
import app.pay.ui.AdFragment;
import app.pay.ui.CloseOfferFragment;
import app.pay.ui.PayPage4Fragment;
import app.pay.ui.PromoFragment;

import androidx.core.view.ViewCompat;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class CleanupActivity extends AppBaseActivity {
    public RelativeLayout adContainer;
    public FrameLayout progressLayout;
    public ImageView balloon;
    public CloseOfferFragment secondFragment;
    public PromoFragment thirdFragment;
    public AdFragment fourthFragment;
    public FrameLayout frameContainer;

    public ImageView progressView;
    public TextView sizeValue;
    public TextView storageValue;
    public TextView cleaningLabel;
    public LinearLayout sizeLayout;
    public LinearLayout subProgressLayout;
    public LinearLayout completeCleanUpLayout;
    public ImageView closeButton;
    public ImageView completeIcon;
    public TextView dedustOption, subscribeOption;

    public InterstitialAdManager interstitialAdManager;
    public UnityAdsManager unityAdsManager;

    public Timer cacheTimer;

    /**
     * Top margin of the balloon in dp. BalloonAnimTask lowers it by 3 per tick and nothing resets
     * it, so the slide runs only once per activity instance.
     */
    public int balloonOffset = 125;
    /**
     * Starts as the intent's "size" extra and is counted down by SizeCountdownTask, one unit per
     * tick.
     */
    public int sizeMb = 0;
    public ClearCacheTask cacheTask;
    /**
     * Starting value of sizeMb, kept so the countdown can tell whether the colour began above the
     * 499 threshold.
     */
    public int initialSize = 0;

    /**
     * Cleared in onPostExecute. The running read inside SizeCountdownTask is that task's own
     * field, which hides this one.
     */
    public boolean running;

    /**
     * Both pending values are reset to zero only when ClearCacheTask reports success.
     */
    public int pendingSize;
    public BigInteger pendingBytes = new BigInteger("0");
    /**
     * Filled by the ClearCacheTask constructor and stays null if getMethod throws
     * NoSuchMethodException.
     */
    public Method removeCacheMethod;
    /**
     * Delegates to checkPermission with the CLEAR_APP_CACHE permission name, so the result
     * reflects a runtime grant check, not the manifest alone.
     */
    public static boolean hasClearCachePermission(Context context) {
        return checkPermission(context, "android.permission.CLEAR_APP_CACHE");
    }

    /**
     * Returns true only when that call returns PERMISSION_GRANTED.
     */
    public static boolean checkPermission(Context context, String str) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, str) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * onStarted is called from onPreExecute and onFinished from onPostExecute, so both run on the
     * main thread; deletedAny receives the task's Boolean result.
     */
    public interface CleanupCallback {
        void onStarted(Context context);

        void onFinished(Context context, boolean deletedAny);
    }

    public class BalloonAnimTask extends TimerTask {
        public ImageView balloonView;

        /**
         * The constructor runs inside SizeCountdownTask's posted runnable, on the main thread, so
         * the tint, the stopped rotation and the hidden labels take effect before the first
         * balloon tick.
         */
        public BalloonAnimTask(ImageView balloonView) {
            this.balloonView = balloonView;
            ViewCompat.setBackgroundTintList(progressView, ColorStateList.valueOf(Color.parseColor("#1083FC")));
            progressView.setAnimation(null);
            sizeLayout.setVisibility(View.GONE);
            cleaningLabel.setVisibility(View.GONE);
        }

        @Override
        public void run() {
            // run is called on the Timer's own thread, so the layout change is posted to the
            // balloon view to happen on the main thread.
            balloonView.post(new Runnable() {
                @Override
                public void run() {
                    // The balloon's top margin moves up 3 dp per 10 ms tick, starting from 125 dp.
                    // After 100 ticks the offset reaches -175, and the 101st tick stops the timer
                    // and calls startCleanup, roughly one second in all. balloonOffset is never
                    // reset, so it keeps its last value; cancel() is true only for the first
                    // queued tick that gets this far.
                    if (balloonOffset > -175) {
                        // Fresh params are built on each tick, so only the top margin places the
                        // balloon. At a density of 2.0 the start offset of 125 dp gives 250 px,
                        // and negative offsets push it above the frame's top edge.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                        params.setMargins(0, dpToPx(balloonOffset), 0, 0);
                        balloonView.setLayoutParams(params);
                        Log.e("CleanupActivity", "run: " + balloonOffset);
                        balloonOffset -= 3;
                    } else if (BalloonAnimTask.this.cancel()) {
                        // Cancelling the whole timer, not only this task, leaves cacheTimer with
                        // no more work once startCleanup takes over.
                        cacheTimer.cancel();
                        cacheTimer.purge();
                        startCleanup();
                    }
                }
            });
        }
    }

    /**
     * Runs every 10 ms on cacheTimer and updates the views through posted runnables. A starting
     * size of 1000 takes about 10 seconds to reach zero.
     */
    public class SizeCountdownTask extends TimerTask {
        /**
         * Lets animateBackground run at most once: on the first tick where the count drops to 499
         * or below after starting above 499.
         */
        public boolean running = true;

        SizeCountdownTask() {
        }

        public void run() {
            progressView.post(new Runnable() {
                public void run() {
                    if (sizeMb > 0) {
                        // The decrement comes before the display, so the first value shown is one
                        // below the intent's size, and 0 MB is shown on the last counting tick.
                        sizeMb--;
                        // Integer division rounds down. 1500 shows as 1 GB, 1024 as 1 GB, and 1023
                        // as 1023 MB.
                        if (sizeMb > 1023) {
                            sizeValue.setText((sizeMb / 1024) + " ");
                            storageValue.setText("GB");
                        } else {
                            sizeValue.setText((sizeMb) + " ");
                            storageValue.setText("MB");
                        }
                        // Three cases pick the colour. Above 499, #FF4D4F is set on every tick. At
                        // 499 or below with a start above 499, the 300 ms fade to #1083FC runs
                        // once. With a start of 499 or less, #1083FC is set directly.
                        if(sizeMb > 499) {
                            progressLayout.setBackgroundColor(Color.parseColor("#FF4D4F"));
                        }else if (initialSize > 499) {
                            Log.e("CleanupActivity", "run: 499");
                            if (running) {
                                running = false;
                                animateBackground(progressLayout, Color.parseColor("#FF4D4F"), Color.parseColor("#1083FC"));
                            }
                        } else {
                            Log.e("CleanupActivity", "run: 0");
                            progressLayout.setBackgroundColor(Color.parseColor("#1083FC"));
                        }

                    } else {
                        // When the count reaches zero, the countdown timer is stopped and replaced
                        // by the balloon timer. cacheTimer must always hold the live timer,
                        // because onDestroy cancels only that reference. A starting size of 0 goes
                        // straight to the balloon. Only the first queued tick at zero gets here, and
                        // none after onDestroy.
                        if (isDestroyed() || !SizeCountdownTask.this.cancel()) return;
                        cacheTimer.cancel();
                        cacheTimer.purge();
                        cacheTimer = new Timer();
                        cacheTimer.schedule(new BalloonAnimTask(balloon), 5, 10);
                    }
                }
            });
        }
    }

    /**
     * Frees cache space and reports through callback. The constructor runs on the creating thread
     * and stores the reflected method in the activity's field for doInBackground to use.
     */
    public class ClearCacheTask extends AsyncTask<Void, Void, Boolean> {
        public CleanupCallback callback;

        public ClearCacheTask(CleanupCallback callback) {
            this.callback = callback;
            // Hidden PackageManager method, looked up by reflection as DashboardActivity does
            try {
                // Looks up a public method on the runtime PackageManager class taking a long and
                // an IPackageDataObserver. A missing method is only logged.
                removeCacheMethod = getPackageManager().getClass().getMethod("freeStorageAndNotify", Long.TYPE, IPackageDataObserver.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns false only when external storage is not mounted, which is checked again at every
         * level, or when a child returns false. The results of file.delete() are ignored, so a
         * file that stays behind does not stop the walk. With requireDirectory true, a missing
         * path or a plain file is skipped and true is returned.
         */
        public final boolean deleteRecursively(File file, boolean requireDirectory) {
            if (!isStorageMounted()) {
                return false;
            }
            if (file != null && file.exists() && (!requireDirectory || file.isDirectory())) {
                if (file.isDirectory()) {
                    File[] listFiles = file.listFiles();
                    if (listFiles != null) {
                        for (File child : listFiles) {
                            if (!deleteRecursively(child, false)) {
                                return false;
                            }
                        }
                    }
                }
                file.delete();
            }
            return true;
        }

        /**
         * Runs on a background thread. The latch holds the final return until the observer reports
         * completion, and without the permission it is released at once. False is returned only
         * when a cache folder walk stops early or the reflected call throws
         * InvocationTargetException.
         */
        public Boolean doInBackground(Void... params) {
            // Holds false, the value handed to onPostExecute on the failure paths.
            Boolean failed = false;
            CountDownLatch countDownLatch = new CountDownLatch(1);
            // Each factor is cast to long before multiplying. For example, 1,000,000 blocks of
            // 4096 bytes give 4,096,000,000, which is above the int limit of 2,147,483,647. The
            // requested amount is the data partition's total size.
            StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            try {
                if (hasClearCachePermission(CleanupActivity.this)) {
                    removeCacheMethod.invoke(getPackageManager(), new Object[]{Long.valueOf(((long) statFs.getBlockCount()) * ((long) statFs.getBlockSize())), new IPackageDataObserver.Stub() {
                        public void onRemoveCompleted(String packageName, boolean succeeded) {
                            countDownLatch.countDown();
                        }
                    }});
                } else {
                    countDownLatch.countDown();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (isStorageMounted()) {
                        // Clear the cache folder of every app directory under Android/data
                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data");
                        // For a child folder named com.example.app, the path becomes
                        // .../Android/data/com.example.app/cache.
                        String pathFormat = file.getAbsolutePath() + "/%s/cache";
                        if (file.isDirectory()) {
                            File[] listFiles = file.listFiles();
                            for (int i = 0; listFiles != null && i < listFiles.length; i++) {
                                if (!deleteRecursively(new File(String.format(pathFormat, listFiles[i].getName())), true)) {
                                    Log.e("CleanupActivity", "External storage suddenly becomes unavailable");
                                    // Logs the share of folders not yet visited. With 10 folders
                                    // and a failure at index 3, it prints (10 - 4) * 100 / 10 =
                                    // 60.
                                    Log.e("CleanupActivity", "percentages: " + ((listFiles.length - (i + 1)) * 100) / listFiles.length);
                                    return failed;
                                }
                            }
                        } else {
                            Log.e("CleanupActivity", "External data directory is not a directory!");
                        }
                    } else {
                        Log.d("CleanupActivity", "External storage is unavailable");
                    }
                }
                // Blocks this background thread until onRemoveCompleted counts down. The task does
                // not complete until that callback arrives, and the countdown starts only then.
                countDownLatch.await();
                return true;
            } catch (InterruptedException | IllegalAccessException e) {
                e.printStackTrace();
                return true;
            } catch (InvocationTargetException e) {
                return failed;
            }
        }

        public final boolean isStorageMounted() {
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }

        /**
         * Runs on the main thread and is not called once the task is cancelled. Because callback
         * is notified whatever the result, the countdown starts whether or not the cleanup
         * succeeded.
         */
        public void onPostExecute(Boolean success) {
            if (success) {
                pendingSize = 0;
                pendingBytes = new BigInteger("0");
            }
            if (callback != null) {
                callback.onFinished(CleanupActivity.this, success);
            }
            running = false;
        }

        public void onPreExecute() {
            if (callback != null) {
                callback.onStarted(CleanupActivity.this);
            }
        }
    }

    /**
     * At a density of 2.0, 300 dp becomes 600 px. The cast drops any fraction.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Must run after setContentView. Every other method reads these fields and assumes they were
     * found in activity_cleanup.
     */
    public final void bindViews() {
        progressLayout = findViewById(R.id.progress_layout);
        progressView = findViewById(R.id.progress);
        balloon = findViewById(R.id.baloon);

        sizeValue = findViewById(R.id.size_value);
        storageValue = findViewById(R.id.storage_value);
        cleaningLabel = findViewById(R.id.cleaning_label);
        sizeLayout = findViewById(R.id.size_layout);
        subProgressLayout = findViewById(R.id.sub_progress_layout);
        completeCleanUpLayout = findViewById(R.id.complete_clean_up_layout);
        closeButton = findViewById(R.id.close_button);
        completeIcon = findViewById(R.id.complete_clean_up);

        dedustOption = findViewById(R.id.clean_1);
        subscribeOption = findViewById(R.id.clean_2);
        
        adContainer = findViewById(R.id.ad_container);
        frameContainer = findViewById(R.id.frame_container);

    }

    public PayPage4Fragment firstFragment;

    /**
     * Puts PayPage4Fragment into frame_container. A success removes it and calls onSkip, which
     * ends the chain; a failure removes it and calls onContinue, which opens the next step.
     */
    public void showFirstFragment(final DashboardActivity.StepCallback callback) {
        firstFragment = PayPage4Fragment.newInstance(this, new PayPage4Fragment.PayPage4Callback() {
            @Override
            public void onSuccess() {
                // The fragment is looked up by the same tag used in replace, so the fragment that
                // was shown is the one removed.
                androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(PayPage4Fragment.TAG);
                if (fragment != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                callback.onSkip();
            }

            @Override
            public void onFailure() {
                androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(PayPage4Fragment.TAG);
                if (fragment != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                callback.onContinue();
            }
        });

        // replace drops whatever fragment frame_container held, such as the previous step of the
        // chain.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, firstFragment, PayPage4Fragment.TAG);
        transaction.commit();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must be set before bindViews, and the views must be bound
        // before the colour, animation and listeners below use them.
        super.onCreate(savedInstanceState);
        interstitialAdManager = new InterstitialAdManager(this);
        unityAdsManager = new UnityAdsManager(this);
        setContentView(R.layout.activity_cleanup);
        bindViews();
        // A missing extra gives 0. The countdown's first tick then goes straight to the balloon
        // animation.
        sizeMb = getIntent().getIntExtra("size", 0);
        getIntent().getStringExtra("size2");
        getIntent().getStringExtra("size3");
        initialSize = sizeMb;
        // Sets the starting colour before the countdown runs. At 501 MB or more the area starts as
        // #FF4D4F.
        if (initialSize > 500) {
            progressLayout.setBackgroundColor(Color.parseColor("#FF4D4F"));
        } else {
            progressLayout.setBackgroundColor(Color.parseColor("#1083FC"));
        }

        // If the primary banner reports an error, unityAdsManager fills the same container instead.
        AdBanner.show(this, adContainer, new ErrorCallback() {
            @Override
            public void onError(String msg) {
                unityAdsManager.showBanner(adContainer);
            }
        });

        // This rotation keeps going until BalloonAnimTask's constructor clears the animation.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        progressView.startAnimation(animation);

        cacheTask = new ClearCacheTask(new CleanupCallback() {
            @Override
            public void onStarted(Context context) {
            }

            @Override
            public void onFinished(Context context, boolean deletedAny) {
                // Runs on the main thread after the cleanup ends. The first tick comes after 5 ms
                // and the next every 10 ms, and cacheTimer is the reference onDestroy cancels.
                cacheTimer = new Timer();
                cacheTimer.schedule(new SizeCountdownTask(), 5, 10);

            }

        });
        cacheTask.execute();

        dedustOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TOP reuses an existing SonicDedustingActivity in the task stack, and this
                // screen finishes.
                Intent intent1 = new Intent(CleanupActivity.this, SonicDedustingActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent1);
                finish();
            }
        });
        subscribeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chain shows PromoFragment, then CloseOfferFragment, then PayPage4Fragment,
                // then AdFragment. Each onContinue opens the next step and each onSkip opens
                // OptimizationCompletionActivity.
                showThirdFragment(new DashboardActivity.StepCallback() {
                    @Override
                    public void onContinue() {
                        showSecondFragment(new DashboardActivity.StepCallback() {
                            @Override
                            public void onContinue() {
                                showFirstFragment(new DashboardActivity.StepCallback() {
                                    @Override
                                    public void onContinue() {

                                        showFourthFragment(new DashboardActivity.StepCallback() {
                                            @Override
                                            public void onContinue() {
                                                // When the last step reports failure, a toast is
                                                // shown and the user stays on this screen with
                                                // frame_container empty.
                                                Toast.makeText(CleanupActivity.this, "Subscription Failed!", Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onSkip() {
                                                Intent intent1 = new Intent(CleanupActivity.this, OptimizationCompletionActivity.class);
                                                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent1);
                                                finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSkip() {
                                        Intent intent1 = new Intent(CleanupActivity.this, OptimizationCompletionActivity.class);
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent1);
                                        finish();
                                    }
                                });

                            }

                            @Override
                            public void onSkip() {
                                Intent intent1 = new Intent(CleanupActivity.this, OptimizationCompletionActivity.class);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent1);
                                finish();
                            }
                        });

                    }

                    @Override
                    public void onSkip() {
                        Intent intent1 = new Intent(CleanupActivity.this, OptimizationCompletionActivity.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent1);
                        finish();
                    }
                });
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity finishes whatever the ad result. A failed interstitial falls back
                // to unityAdsManager before finishing.
                interstitialAdManager.show(new InterstitialListener() {
                    @Override
                    public void onFailed() {
                        unityAdsManager.showInterstitial(new UnityAdsManager.UnityAdCallback() {
                            @Override
                            public void onSuccess() {
                                finish();
                            }

                            @Override
                            public void onError(String reason) {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onClosed() {
                        finish();
                    }
                });
            }
        });

        // The completion icon only closes the screen, with no ad.
        completeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The timer is stopped first so no new ticks are posted. Runnables already queued can
        // still run, which is why the countdown checks isDestroyed.
        if (cacheTimer != null) {
            cacheTimer.cancel();
            cacheTimer.purge();
        }
        // cancel(true) interrupts the background thread, so a pending await throws
        // InterruptedException, and onPostExecute is then not called, so no new timer starts.
        cacheTask.cancel(true);
        super.onDestroy();
    }

    public void showSecondFragment(final DashboardActivity.StepCallback callback) {
        // CloseOfferFragment reports only onDismiss, which always moves the chain on through
        // onContinue.
        secondFragment = CloseOfferFragment.newInstance(this, new CloseOfferFragment.CloseOfferListener() {
            @Override
            public void onDismiss() {
                androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(CloseOfferFragment.TAG);
                if (fragment != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                callback.onContinue();
            }
        });
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, secondFragment, CloseOfferFragment.TAG);
        transaction.commit();
    }

    public void showThirdFragment(final DashboardActivity.StepCallback callback) {
        // A successful payment ends the chain through onSkip, and a failure moves on to the next
        // offer through onContinue.
        thirdFragment = PromoFragment.newInstance(this, new PromoFragment.PromoCallback() {
            @Override
            public void onPaymentSuccess() {
                androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(PromoFragment.TAG);
                if (fragment != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                callback.onSkip();
            }

            @Override
            public void onPaymentFailed() {
                androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(PromoFragment.TAG);
                if (fragment != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                callback.onContinue();
            }
        });

        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, thirdFragment, PromoFragment.TAG);
        transaction.commit();

    }

    public void showFourthFragment(final DashboardActivity.StepCallback callback) {
        // The last step of the subscribe chain, with the same mapping: success calls onSkip and
        // failure calls onContinue.
        fourthFragment = AdFragment.newInstance(this, new AdFragment.AdCallback() {
            @Override
            public void onPaymentSuccess() {
                androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(AdFragment.TAG);
                if (fragment != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                callback.onSkip();
            }

            @Override
            public void onPaymentFailed() {
                androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(AdFragment.TAG);
                if (fragment != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                callback.onContinue();
            }
        });
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, fourthFragment, AdFragment.TAG);
        transaction.commit();
    }

    /**
     * Every ad outcome ends the same way: the progress area collapses and interstitialAdManager is
     * replaced, so the next show() uses a new instance.
     */
    public final void startCleanup() {
        // Called from BalloonAnimTask's posted runnable, so it starts on the main thread.
        interstitialAdManager.show(new InterstitialListener() {
            @Override
            public void onFailed() {
                unityAdsManager.showInterstitial(new UnityAdsManager.UnityAdCallback() {
                    @Override
                    public void onSuccess() {
                        collapseProgressLayout();
                        interstitialAdManager = new InterstitialAdManager(CleanupActivity.this);
                    }

                    @Override
                    public void onError(String reason) {
                        collapseProgressLayout();
                        interstitialAdManager = new InterstitialAdManager(CleanupActivity.this);
                    }
                });
            }

            @Override
            public void onClosed() {
                collapseProgressLayout();
                interstitialAdManager = new InterstitialAdManager(CleanupActivity.this);
            }
        });
    }

    /**
     * Animates the progress area from its current height to 300 dp over 400 ms. At a density of
     * 3.0 the target is 900 px, and an area already smaller than that grows instead.
     */
    public final void collapseProgressLayout() {
        int currentHeight = progressLayout.getHeight(); // Get the current height of the progressLayout
        int targetHeight = dpToPx(300); // Target height in pixels (300dp converted to pixels)

        // Create ValueAnimator to animate the height change
        ValueAnimator heightAnimator = ValueAnimator.ofInt(currentHeight, targetHeight);
        heightAnimator.setDuration(400); // Set animation duration in milliseconds

        // Update progressLayout height on each animation frame
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // ofInt yields Integer values, so the cast unboxes safely. Writing the height and
                // calling requestLayout applies it on each frame.
                int animatedValue = (int) animator.getAnimatedValue();
                progressLayout.getLayoutParams().height = animatedValue;
                progressLayout.requestLayout();
                // The visibility changes are repeated on every frame, so the completion views
                // appear on the first frame.
                subProgressLayout.setVisibility(View.GONE);
                completeCleanUpLayout.setVisibility(View.VISIBLE);
            }
        });

        // Start the animation
        heightAnimator.start();
    }



    /**
     * ArgbEvaluator blends each colour channel separately over 300 ms, so the view passes through
     * in-between colours rather than jumping.
     */
    public final void animateBackground(View view, int startColor, int endColor) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnimation.setDuration(300); // Duration in milliseconds

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                view.setBackgroundColor((int) animator.getAnimatedValue());
            }
        });

        colorAnimation.start();
    }
}
