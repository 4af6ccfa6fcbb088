/*
 * Scans every installed app's cache size on a background task, shows the running total on a
 * dashboard, and sends the user on to cleanup, dedusting or power-saving screens. Users without
 * the "purchased" flag go through chains of full-screen fragments and ads first. onCreate binds
 * views, wires the click handlers and either starts the scan or opens usage-access settings, whose
 * result (request code 0) starts it later. ScanTask writes the shared fields scanResults,
 * totalCacheSize and progressCount; its ScanListener turns each progress update into text and
 * colours. Each show*Step method swaps one fragment into frame_container and maps that fragment's
 * outcome to a StepCallback or ProceedCallback.
 */
package com.helper.cd;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.ads.AppBaseActivity;
import app.ads.widgets.AdBanner;
import app.ads.widgets.ErrorCallback;
import app.ads.widgets.InterstitialAdManager;
import app.ads.widgets.InterstitialListener;
import app.ads.widgets.Preferences;
import app.ads.widgets.RewardListener;
import app.ads.widgets.RewardedAdManager;
import app.ads.widgets.UnityAdsManager;
import app.analytics.Analytics;
import app.model.ProductItem;
import app.pay.ui.AdFragment;
import app.pay.ui.CloseOfferFragment;
import app.pay.ui.PayPage4Fragment;
import app.pay.ui.PromoFragment;
import app.pay.ui.RePayFragment;
import app.util.DisplayUtils;
import app.util.FileSizeFormatter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DashboardActivity extends AppBaseActivity {
    /**
     * Rebuilt at the start of each doInBackground and filled from the background thread, or from
     * package-stats callbacks before Android O, where writes are guarded by locking on this list;
     * it is also handed to onScanComplete from the error paths.
     */
    public ArrayList<ProductItem> scanResults;


    /**
     * Both reflection handles are looked up in the ScanTask constructor; only
     * packageSizeInfoMethod is invoked, and only on the pre-O branch.
     */
    public Method freeStorageMethod;
    public Method packageSizeInfoMethod;

    /**
     * Reset to 0 per scan and sent as the middle progress value, which onProgressUpdate does not
     * read.
     */
    public int scannedCount = 0;
    /**
     * Sum of cache bytes over all scanned packages; it is immutable, so every add must be assigned
     * back, and onProgressUpdate reads it on the main thread.
     */
    public BigInteger totalCacheSize = new BigInteger("0");
    /**
     * Whole megabytes of the current total, truncated: 734003200 bytes / 1048576 gives 700. It
     * picks the warning colour and is sent to CleanupActivity as "size".
     */
    public int sizeInMb=0;
    /**
     * Exact byte count as a decimal string, sent to CleanupActivity as "size3"; it is still empty
     * if no progress update has arrived.
     */
    public String sizeText="";

    public Animation rotateAnimation;
    public Preferences preferences;
    public RewardedAdManager rewardedAdManager;
    public InterstitialAdManager interstitialAdManager;
    public UnityAdsManager unityAdsManager;
    public RelativeLayout adContainer;
    public ImageView shapeBackground;
    public LinearLayout parentLayout;
    public ImageView warning1Icon;
    public ImageView warning2Icon;
    public ImageView warning3Icon;
    public RelativeLayout cleanUpButton;
    public CardView sonicDedustingCard;
    public CardView powerSavingCard;
    public TextView sizeValue;
    public TextView storageValue;
    public TextView cleanUpText;
    public FrameLayout frameContainer;

    /**
     * Each show*Step method overwrites its field with a fresh instance; removal looks the fragment
     * up by tag, not through these fields.
     */
    public RePayFragment rePayFragment;
    public PromoFragment promoFragment;
    public PayPage4Fragment payPage4Fragment;
    public AdFragment adFragment;
    public CloseOfferFragment closeOfferFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before bindViews, or every findViewById there returns null.
        super.onCreate(savedInstanceState);
        preferences = new Preferences(this);
        rewardedAdManager = new RewardedAdManager(this);
        interstitialAdManager = new InterstitialAdManager(this);
        unityAdsManager = new UnityAdsManager(this);

        setContentView(R.layout.activity_dashboard);
        bindViews();
        if (!preferences.isFlagSet("purchased")) {
            // Banners are shown only for unpurchased users; if the first banner reports an error,
            // unityAdsManager fills the same container instead.
            AdBanner.show(this, adContainer, new ErrorCallback() {
                @Override
                public void onError(String error) {
                    unityAdsManager.showBanner(adContainer);
                }
            });

        }

        // Unpurchased clicks go through showRePayStep and then possibly a rewarded ad; purchased
        // clicks open CleanupActivity at once. The extras are read at click time, so they carry
        // the latest progress values.
        cleanUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(DashboardActivity.this, "click", "clean_click");
                if (!preferences.isFlagSet("purchased")) {
                    showRePayStep(new ProceedCallback() {
                        @Override
                        public void onAllowed() {
                            Intent intent = new Intent(DashboardActivity.this, CleanupActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("size", sizeInMb);
                            intent.putExtra("size3", sizeText);
                            // "size2" is the unit text the scan last wrote into storageValue, for
                            // example the second word of the formatted size.
                            intent.putExtra("size2", storageValue.getText().toString());
                            startActivity(intent);
                        }

                        @Override
                        public void onNeedsPurchase() {
                            // Reached when the RePay fragment reports success or failure; cleanup
                            // opens only after the user earns the reward or the fallback ad
                            // finishes.
                            rewardedAdManager.show2(new RewardListener() {
                                @Override
                                public void onRewardResult(boolean success) {
                                    // This is the only ad outcome in the whole click handler that
                                    // leaves the user on the dashboard.
                                    if (success) {
                                        Intent intent = new Intent(DashboardActivity.this, CleanupActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("size", sizeInMb);
                                        intent.putExtra("size3", sizeText);
                                        intent.putExtra("size2", storageValue.getText().toString());
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                public void onAdOpened() {
                                }

                                @Override
                                public void onFailed() {
                                    // The rewarded video from unityAdsManager is the fallback when
                                    // the first rewarded ad fails. Both its success and its error
                                    // open cleanup.
                                    unityAdsManager.showRewardedVideo(new UnityAdsManager.UnityAdCallback() {
                                        @Override
                                        public void onSuccess() {
                                            Intent intent = new Intent(DashboardActivity.this, CleanupActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("size", sizeInMb);
                                            intent.putExtra("size3", sizeText);
                                            intent.putExtra("size2", storageValue.getText().toString());
                                            startActivity(intent);

                                        }

                                        @Override
                                        public void onError(String error) {
                                            Intent intent = new Intent(DashboardActivity.this, CleanupActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("size", sizeInMb);
                                            intent.putExtra("size3", sizeText);
                                            intent.putExtra("size2", storageValue.getText().toString());
                                            startActivity(intent);
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else {
                    Intent intent = new Intent(DashboardActivity.this, CleanupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("size", sizeInMb);
                    intent.putExtra("size3", sizeText);
                    intent.putExtra("size2", storageValue.getText().toString());
                    startActivity(intent);

                }

            }
        });

        // GONE views take no touches, so the warning listeners below only matter while the flag is
        // unset.
        if (preferences.isFlagSet("purchased")) {
            warning1Icon.setVisibility(View.GONE);
            warning2Icon.setVisibility(View.GONE);
            warning3Icon.setVisibility(View.GONE);

        }
        // Only warning1Icon gets a listener. It runs promo, close-offer, PayPage4 and ad steps in
        // order, going further only on onContinue. Every onSkip, and both ends of the last step,
        // do nothing, so this chain only shows screens.
        warning1Icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(DashboardActivity.this, "click", "vip_click");
                if (!preferences.isFlagSet("purchased")) {
                    showPromoStep(new StepCallback() {
                        @Override
                        public void onContinue() {
                            showCloseOfferStep(new StepCallback() {
                                @Override
                                public void onContinue() {
                                    showPayPage4Step(new StepCallback() {
                                        @Override
                                        public void onContinue() {
                                            showAdStep(new StepCallback() {
                                                @Override
                                                public void onContinue() {

                                                }

                                                @Override
                                                public void onSkip() {

                                                }
                                            });
                                        }

                                        @Override
                                        public void onSkip() {

                                        }
                                    });
                                }

                                @Override
                                public void onSkip() {

                                }
                            });
                        }

                        @Override
                        public void onSkip() {

                        }
                    });
                }
            }
        });

        // Each view loads its own Animation instance, because one Animation object holds a single
        // timing state and sharing it would tie the views together.
        Animation buttonAnimation = AnimationUtils.loadAnimation(this, R.anim.button_jump);
        cleanUpButton.setAnimation(buttonAnimation);
        Animation buttonAnimation2 = AnimationUtils.loadAnimation(this, R.anim.button_jump);
        warning1Icon.setAnimation(buttonAnimation2);
        Animation buttonAnimation3 = AnimationUtils.loadAnimation(this, R.anim.button_jump);
        warning2Icon.setAnimation(buttonAnimation3);
        Animation buttonAnimation4 = AnimationUtils.loadAnimation(this, R.anim.button_jump);
        warning3Icon.setAnimation(buttonAnimation4);

        // Dedusting opens with no purchase check and no ad.
        sonicDedustingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(DashboardActivity.this, "click", "sonic_click");
                Intent intent = new Intent(DashboardActivity.this, SonicDedustingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });
        // Runs the same four-step chain as warning1Icon. An onSkip at any step opens
        // OptimizationCompletionActivity. Trace: promo payment success skips at once; a promo
        // failure leads to the close offer, which always continues, then PayPage4 success skips.
        // Only a failure at both PayPage4 and the ad step reaches the interstitial, which ends in
        // a toast rather than the completion screen.
        powerSavingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(DashboardActivity.this, "click", "power_click");
                if (!preferences.isFlagSet("purchased")) {
                    showPromoStep(new StepCallback() {
                        @Override
                        public void onContinue() {
                            showCloseOfferStep(new StepCallback() {
                                @Override
                                public void onContinue() {
                                    showPayPage4Step(new StepCallback() {
                                        @Override
                                        public void onContinue() {
                                            showAdStep(new StepCallback() {
                                                @Override
                                                public void onContinue() {
                                                    interstitialAdManager.show(new InterstitialListener() {
                                                        @Override
                                                        public void onClosed() {
                                                            Toast.makeText(DashboardActivity.this, "Subscription Failed!", Toast.LENGTH_SHORT).show();
                                                        }

                                                        @Override
                                                        public void onFailed() {
                                                            Toast.makeText(DashboardActivity.this, "Subscription Failed!", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onSkip() {
                                                    Intent intent = new Intent(DashboardActivity.this, OptimizationCompletionActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSkip() {
                                            Intent intent = new Intent(DashboardActivity.this, OptimizationCompletionActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    });
                                }

                                @Override
                                public void onSkip() {
                                    Intent intent = new Intent(DashboardActivity.this, OptimizationCompletionActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                        }

                        @Override
                        public void onSkip() {
                            Intent intent = new Intent(DashboardActivity.this, OptimizationCompletionActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                } else {
                    Intent intent = new Intent(DashboardActivity.this, OptimizationCompletionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

            }
        });
        // Cache stats for other apps need usage access. Request code 0 ties the settings round
        // trip to onActivityResult, which then starts the scan.
        if (!hasUsageAccess(this)) {
            startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 0);
        } else {
            startScan();
        }


    }

    /**
     * An AsyncTask can execute only once, so each call builds a new ScanTask and replaces
     * scanTask. The constructor also repeats the reflection lookup.
     */
    public final void startScan() {
        scanTask = new ScanTask(new ScanListener() {
            @Override
            public void onScanComplete(Context context, List<ProductItem> results) {
                // Clearing the animation stops the rotation that onScanStart began.
                progressBar.setAnimation(null);
                Double.parseDouble(sizeValue.getText().toString());

            }

            @Override
            public void onScanProgress(Context context, int current, BigInteger size, int total) {
                // The total goes through a long, so it assumes the sum fits in 64 bits. It also
                // assumes formatSize returns "<number> <unit>"; with no space, split[1] throws.
                String formattedSize = FileSizeFormatter.formatSize(Long.parseLong(size.toString()));
                // Example: 524288000 bytes is 500 MB and gives the red branch below; 523239424
                // bytes is 499 MB and stays blue.
                sizeInMb=(int)(Long.parseLong(size.toString()) / (1024 * 1024));
                sizeText=size.toString();
                Log.e("DashboardActivity", "onScanProgressUpdated: Long " + formattedSize + " : " + sizeInMb);
                Log.e("DashboardActivity", "onScanProgressUpdated: " + formattedSize);
                String[] split = formattedSize.split(" ");

                // Access size value
                String sizeVal = split[0];
                // The trailing space keeps the number apart from the unit, which sits in a
                // separate TextView.
                sizeVal = sizeVal +" ";

                // Access unit
                String unit = split[1];
                sizeValue.setText(sizeVal);
                storageValue.setText(unit);

                // Comparing truncated megabytes means 499.9 MB still counts as 499 and shows blue;
                // red starts at a full 500 MB.
                if(sizeInMb>499) {
                    androidx.core.view.ViewCompat.setBackgroundTintList(shapeBackground, ColorStateList.valueOf(Color.parseColor("#FF4D4F")));
                    sizeValue.setTextColor(Color.parseColor("#FF4D4F"));
                    cleanUpText.setTextColor(Color.parseColor("#FF4D4F"));
                    storageValue.setTextColor(Color.parseColor("#FF4D4F"));


                }else{
                    androidx.core.view.ViewCompat.setBackgroundTintList(shapeBackground, ColorStateList.valueOf(Color.parseColor("#1083FC")));
                    sizeValue.setTextColor(Color.parseColor("#1083FC"));
                    cleanUpText.setTextColor(Color.parseColor("#1083FC"));
                    storageValue.setTextColor(Color.parseColor("#1083FC"));
                }

            }

            @Override
            public void onScanStart(Context context) {
                // Set here and cleared only in onPostExecute, so it stays true for a cancelled
                // scan.
                scanning = true;
                rotateAnimation = AnimationUtils.loadAnimation(DashboardActivity.this, R.anim.rotate);
                // fillAfter keeps the last rotation frame applied when the animation ends, instead
                // of snapping back.
                rotateAnimation.setFillAfter(true);
                progressBar.startAnimation(rotateAnimation);

            }
        });
        scanTask.execute();

    }


    /**
     * The ImageView that spins as the scan indicator.
     */
    public ImageView progressBar;

    /**
     * Inner, non-static class, so it reads and writes the activity's fields directly. It takes no
     * input, publishes Integer progress triples and yields a list of ProductItem.
     */
    public class ScanTask extends AsyncTask<Void, Integer, List<ProductItem>> {

        /**
         * May be null; every use checks it first.
         */
        public ScanListener callback;
        /**
         * Counts packages handled by this task. A new task starts at 0, because startScan always
         * builds a fresh instance.
         */
        public int progressCount = 0;

        public ScanTask(ScanListener callback) {
            this.callback = callback;
            // Hidden PackageManager methods, used for cache sizes before Android O
            try {
                // getClass() reads the runtime class of the PackageManager instance, so the lookup
                // finds the methods on the platform's implementation class.
                packageSizeInfoMethod = getPackageManager().getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                freeStorageMethod = getPackageManager().getClass().getMethod("freeStorageAndNotify", Long.TYPE, IPackageDataObserver.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                if (callback != null) {
                    // Runs on the calling thread during construction. On a first scan, scanResults
                    // may still be null at this point because doInBackground has not assigned it
                    // yet.
                    callback.onScanComplete(DashboardActivity.this, scanResults);
                }
            }
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground, so onScanStart can touch views.
            if (callback != null) {
                callback.onScanStart(DashboardActivity.this);
            }
        }

        @Override
        public List<ProductItem> doInBackground(Void... voids) {
            // Resetting here runs on the background thread. The new total becomes visible to the
            // UI through the next progress update.
            scannedCount = 0;
            totalCacheSize = new BigInteger("0");
            final List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            // Progress values are [handled count, scannedCount, package count]. This first publish
            // shows a zero total before any package is read.
            publishProgress(0, scannedCount, packages.size());
            // Sized to one count per package. Only the pre-O branch counts it down and waits on
            // it.
            final CountDownLatch latch = new CountDownLatch(packages.size());
            scanResults = new ArrayList<ProductItem>();
            // From Android O, cache sizes come from StorageStatsManager; older releases use the
            // reflected getPackageSizeInfo callback.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                final StorageStatsManager mStorageStatsManager = (StorageStatsManager) getSystemService(Context.STORAGE_STATS_SERVICE);
                final StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                for (final ApplicationInfo applicationInfo : packages) {
                    // Cancellation is checked once per package. cancel(true) from onPause or
                    // onDestroy also interrupts this thread.
                    if (isCancelled()) {
                        Log.e("DashboardActivity", "e.getLocalizedMessage()");
                        break;
                    }
                    try {
                        // Re-fetched to get storageUuid and uid, the two keys queryStatsForUid
                        // needs. A failure here or in the query is caught below, and the loop
                        // moves on to the next package.
                        ApplicationInfo info = getPackageManager().getApplicationInfo(applicationInfo.packageName, PackageManager.GET_META_DATA);
                        StorageStats storageStats = mStorageStatsManager.queryStatsForUid(info.storageUuid, info.uid);
                        // onProgressUpdate reads totalCacheSize when it later runs on the main
                        // thread, not at publish time, so the shown total may already include
                        // packages added after this one.
                        publishProgress(++progressCount, scannedCount, packages.size());
                        long cacheSize = storageStats.getCacheBytes();
                        totalCacheSize = totalCacheSize.add(new BigInteger(cacheSize + ""));
                        try {
                            PackageManager pm = getPackageManager();
                            // Every package that reaches this line is listed, even with zero
                            // cache. The pre-O path lists only packages with a successful, nonzero
                            // result.
                            scanResults.add(new ProductItem(applicationInfo.packageName, pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(applicationInfo.packageName), cacheSize, true));

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        Log.e("DashboardActivity", "doInBackground: " + e.getLocalizedMessage());
                        // Handed to the main thread, once for each package whose stats fail, and
                        // the loop then carries on with the next package; onPostExecute reports
                        // completion again later.
                        if (callback != null) {
                            runOnUiThread(() -> callback.onScanComplete(DashboardActivity.this, scanResults));
                        }
                    }

                }

            } else {

                // getPackageSizeInfo returns at once and reports through a binder callback on
                // another thread. The latch is what makes this thread wait for all results before
                // returning.
                try {

                    for (final ApplicationInfo applicationInfo : packages) {
                        if (isCancelled()) {
                            Log.e("DashboardActivity", "e.getLocalizedMessage()");
                            break;
                        }
                        packageSizeInfoMethod.invoke(getPackageManager(), applicationInfo.packageName, new IPackageStatsObserver.Stub() {

                            @Override
                            public void onGetStatsCompleted(final PackageStats stats, final boolean succeeded) {
                                // Callbacks can arrive at the same time on binder threads. Locking
                                // on the list keeps progressCount, the list adds and the total
                                // reassignment consistent.
                                synchronized (scanResults) {
                                    // After a cancel, neither this early return nor the broken
                                    // loop counts the latch down. latch.await then ends only
                                    // through the interrupt from cancel(true), which lands in the
                                    // catch below.
                                    if (isCancelled()) {
                                        Log.e("DashboardActivity", "e.getLocalizedMessage()");
                                        return;
                                    }
                                    publishProgress(++progressCount, scannedCount, packages.size());
                                    long size = collectCacheSize(scanResults, stats, succeeded);
                                    totalCacheSize = totalCacheSize.add(new BigInteger(size + ""));
                                }

                                synchronized (latch) {
                                    latch.countDown();
                                }
                            }
                        });

                    }
                    // Blocks until each package's callback has counted down once.
                    latch.await();
                } catch (InvocationTargetException | InterruptedException | IllegalAccessException e) {
                    e.printStackTrace();
                    Log.e("DashboardActivity", "doInBackground: " + e.getLocalizedMessage());
                    if (callback != null) {
                        // Unlike the Android O branch, this completion call runs directly on the
                        // background thread.
                        callback.onScanComplete(DashboardActivity.this, scanResults);
                    }
                }


            }

            // Returns a copy, so onPostExecute gets a list apart from the scanResults field, which
            // the next scan replaces.
            return new ArrayList<>(scanResults);
        }



        /**
         * Before Android M, internal and external cache are summed; from M, only externalCacheSize
         * counts. Example: on API 22, 10 MB internal plus 2 MB external adds 12 MB. A failed or
         * zero result adds nothing, is not listed and returns 0. The caller holds the scanResults
         * lock while this adds to the list.
         */
        public final long collectCacheSize(List<ProductItem> scanResults, PackageStats stats, boolean succeeded) {

            long size = 0;
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                size += stats.cacheSize;
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                size += stats.externalCacheSize;
            }
            if (succeeded && size > 0) {
                try {
                    PackageManager pm = getPackageManager();
                    ApplicationInfo info = pm.getApplicationInfo(stats.packageName, PackageManager.GET_META_DATA);
                    scanResults.add(new ProductItem(stats.packageName, pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(stats.packageName), size, true));

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                return size;
            }

            return 0;

        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (callback != null) {
                callback.onScanProgress(DashboardActivity.this, values[0], totalCacheSize, values[2]);
            }
        }

        @Override
        public void onPostExecute(List<ProductItem> productItems) {
            Log.e("DashboardActivity", "onGetStatsCompleted: " + scannedCount);
            if (callback != null) {
                callback.onScanComplete(DashboardActivity.this, productItems);
            }
            scanning = false;
        }
    }

    public boolean scanning;

    /**
     * Null until the first startScan. onResume relies on scanning being true only after startScan
     * has assigned this field.
     */
    public ScanTask scanTask;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public final void bindViews() {
        shapeBackground = findViewById(R.id.shape_bg);
        parentLayout = findViewById(R.id.parent_layout);
        // Top padding equal to the status bar height keeps the content below the status bar.
        parentLayout.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
        warning1Icon = findViewById(R.id.warning_1);
        progressBar = findViewById(R.id.progress_bar_main);
        cleanUpButton = findViewById(R.id.clean_up);
        sonicDedustingCard = findViewById(R.id.tool_sonic_dedusting);
        warning2Icon = findViewById(R.id.warning_2);
        powerSavingCard = findViewById(R.id.tool_power_saving);
        warning3Icon = findViewById(R.id.warning_3);
        adContainer = findViewById(R.id.ad_container);
        sizeValue = findViewById(R.id.size_value);
        storageValue = findViewById(R.id.storage_value);
        cleanUpText = findViewById(R.id.clean_up_text);
        frameContainer = findViewById(R.id.frame_container);

    }

    /**
     * Calls come in the order start, then progress updates, then complete. Complete can arrive
     * more than once per scan through the error paths, and not at all after a cancel.
     */
    public interface ScanListener {
        void onScanStart(Context context);

        void onScanProgress(Context context, int count, BigInteger totalSize, int packageCount);

        void onScanComplete(Context context, List<ProductItem> applicationInfo);
    }

    /**
     * onAllowed lets the gated action go ahead. onNeedsPurchase asks the caller to require a
     * rewarded ad first.
     */
    public interface ProceedCallback {
        void onAllowed();

        void onNeedsPurchase();
    }

    /**
     * RePay success calls onNeedsPurchase and leaves the fragment in place. Failure removes it,
     * then calls onNeedsPurchase. Close removes it, shows an interstitial, and calls onAllowed
     * once that ad closes or its fallback ends either way.
     */
    public void showRePayStep(ProceedCallback callback) {
        rePayFragment = RePayFragment.newInstance(this, new RePayFragment.RePayCallback() {
            @Override
            public void onSuccess() {
                callback.onNeedsPurchase();
            }

            @Override
            public void onFailure() {
                // Looked up by tag to remove whatever instance is attached now, which may differ
                // from the rePayFragment field.
                Fragment existing = getSupportFragmentManager().findFragmentByTag(RePayFragment.TAG);
                if (existing != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(existing);
                    transaction.commit();
                }

                callback.onNeedsPurchase();
            }

            @Override
            public void onClose() {
                Fragment existing = getSupportFragmentManager().findFragmentByTag(RePayFragment.TAG);
                if (existing != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(existing);
                    transaction.commit();
                }

                interstitialAdManager.show(new InterstitialListener() {
                    @Override
                    public void onClosed() {

                        callback.onAllowed();
                    }

                    @Override
                    public void onFailed() {
                        // The interstitial from unityAdsManager is the fallback; both of its
                        // outcomes allow the action, so ad failure never blocks it.
                        unityAdsManager.showInterstitial(new UnityAdsManager.UnityAdCallback() {
                            @Override
                            public void onError(String error) {
                                callback.onAllowed();

                            }

                            @Override
                            public void onSuccess() {
                                callback.onAllowed();

                            }
                        });
                    }
                });

            }
        });

        // replace removes any fragment already in frame_container, so only one step shows at a
        // time. commit is asynchronous, so the fragment attaches on a later main-thread pass.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, rePayFragment, RePayFragment.TAG);
        transaction.commit();
    }

    /**
     * onContinue moves the chain to the next step. onSkip ends it, and the click handlers use that
     * to open the target screen.
     */
    public interface StepCallback {
        void onContinue();

        void onSkip();
    }

    /**
     * PayPage4 success maps to onSkip and failure to onContinue. The fragment is removed by tag
     * before either call.
     */
    public void showPayPage4Step(StepCallback callback) {
        payPage4Fragment = PayPage4Fragment.newInstance(this, new PayPage4Fragment.PayPage4Callback() {
            @Override
            public void onSuccess() {
                Fragment existing = getSupportFragmentManager().findFragmentByTag(PayPage4Fragment.TAG);
                if (existing != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(existing);
                    transaction.commit();
                }
                callback.onSkip();

            }

            @Override
            public void onFailure() {
                Fragment existing = getSupportFragmentManager().findFragmentByTag(PayPage4Fragment.TAG);
                if (existing != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(existing);
                    transaction.commit();
                }
                callback.onContinue();
            }
        });

        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, payPage4Fragment, PayPage4Fragment.TAG);
        transaction.commit();
    }

    /**
     * This step has a single outcome, so it always continues the chain after removing its
     * fragment.
     */
    public void showCloseOfferStep(StepCallback callback) {
        closeOfferFragment = CloseOfferFragment.newInstance(this, new CloseOfferFragment.CloseOfferListener() {
            @Override
            public void onDismiss() {
                Fragment existing = getSupportFragmentManager().findFragmentByTag(CloseOfferFragment.TAG);
                if (existing != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(existing);
                    transaction.commit();
                }
                callback.onContinue();
            }
        });

        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, closeOfferFragment, CloseOfferFragment.TAG);
        transaction.commit();
    }

    /**
     * A failed promo payment continues to the next step; a successful one skips the rest of the
     * chain.
     */
    public void showPromoStep(StepCallback callback) {
        promoFragment = PromoFragment.newInstance(this, new PromoFragment.PromoCallback() {
            @Override
            public void onPaymentFailed() {
                Fragment existing = getSupportFragmentManager().findFragmentByTag(PromoFragment.TAG);
                if (existing != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(existing);
                    transaction.commit();
                }
                callback.onContinue();
            }

            @Override
            public void onPaymentSuccess() {
                Fragment existing = getSupportFragmentManager().findFragmentByTag(PromoFragment.TAG);
                if (existing != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(existing);
                    transaction.commit();
                }
                callback.onSkip();
            }
        });

        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, promoFragment, PromoFragment.TAG);
        transaction.commit();
    }

    /**
     * Uses the same outcome mapping as the promo step. This is also the last step in both click
     * chains and the only step onBackPressed uses.
     */
    public void showAdStep(StepCallback callback) {
        adFragment = AdFragment.newInstance(this, new AdFragment.AdCallback() {
            @Override
            public void onPaymentFailed() {
                Fragment existing = getSupportFragmentManager().findFragmentByTag(AdFragment.TAG);
                if (existing != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(existing);
                    transaction.commit();
                }
                callback.onContinue();
            }

            @Override
            public void onPaymentSuccess() {
                Fragment existing = getSupportFragmentManager().findFragmentByTag(AdFragment.TAG);
                if (existing != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(existing);
                    transaction.commit();
                }
                callback.onSkip();
            }
        });

        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, adFragment, AdFragment.TAG);
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) startScan();
    }

    @Override
    public void onPause() {
        if (scanTask != null) {
            Log.e("DashboardActivity", "onDestroy: ");
            scanTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A scan that onPause cancelled never reached onPostExecute, so scanning is still true.
        if (scanning && scanTask.isCancelled()) startScan();
    }

    @Override
    public void onDestroy() {
        if (scanTask != null) {
            Log.e("DashboardActivity", "onDestroy: ");
            scanTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        showAdStep(new StepCallback() {
            @Override
            public void onContinue() {

            }

            @Override
            public void onSkip() {

            }
        });
    }
}
