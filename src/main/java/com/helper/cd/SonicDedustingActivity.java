/*
 * Runs a 30-second speaker cleaning session with a dust mode and a water mode. Each session pairs
 * a rotating progress image, a vibration renewed on every tick and a sound clip from raw
 * resources. onCreate wires every button, and starting, ending or leaving a session first checks
 * the "purchased" flag in Preferences. Without that flag the user passes through offer fragments
 * or interstitial and rewarded ads, with Unity ads as the fallback when the primary manager fails.
 * The running flag and selectedTab are shared by the click handlers, the countdown and playVoice,
 * and a finished or stopped session collapses the main layout into the completion panel.
 */
package com.helper.cd;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.Vibrator;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ads.AppBaseActivity;
import app.analytics.Analytics;
import app.ads.widgets.AdBanner;
import app.ads.widgets.ErrorCallback;
import app.ads.widgets.InterstitialAdManager;
import app.ads.widgets.InterstitialListener;
import app.ads.widgets.Preferences;
import app.ads.widgets.RewardListener;
import app.ads.widgets.RewardedAdManager;
import app.ads.widgets.UnityAdsManager;
import app.pay.ui.AdFragment;
import app.pay.ui.CloseOfferFragment;
import app.pay.ui.PayPage4Fragment;
import app.pay.ui.PromoFragment;
import app.pay.ui.RePayFragment;

import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.TimeUnit;

/**
 * Keeps all screen state in public fields. The offer pages are shown one at a time in
 * frame_container, and each one replaces whatever fragment was there.
 */
public class SonicDedustingActivity extends AppBaseActivity {

    // --- Flow Interfaces ---
    public interface DustFlowListener { void onAccepted(); void onDeclined(); }
    /**
     * Signalled once the water offer page is dismissed; it has no accept or decline outcome.
     */
    public interface WaterFlowListener { void onDone(); }
    public interface CleanupFlowListener { void onAccepted(); void onDeclined(); }
    /**
     * onSkipped, onReady and a successful reward after onAccepted all end in beginCleaning in the
     * start-button handler.
     */
    public interface PurchaseFlowListener { void onAccepted(); void onSkipped(); void onReady(); }
    /**
     * onSubscribed leads to the completion screen, while onFailed only shows a toast and leaves
     * the user on this screen.
     */
    public interface SubscriptionListener { void onFailed(); void onSubscribed(); }

    // --- UI Elements ---
    public FrameLayout parentLayout, cleanDustTab, cleanWaterTab, startButton, endButton, mainLayout, cleanDustProgressLayout, cleanWaterProgressLayout;
    public LinearLayout progressLayout, completeCleanUpLayout;
    public ImageView backButton, sonicDustProgress, sonicWaterProgress, closeButton;
    public TextView secondText, miliText, clean1Text, clean2Text;
    public RelativeLayout adContainer;
    public FrameLayout frameContainer;

    // --- Logic Variables ---
    public Vibrator vibrator;
    /**
     * startCountDown creates a new timer on each beginCleaning, so this field is null until the
     * first session starts.
     */
    public CountDownTimer countDownTimer;
    public Animation rotateAnimation;
    /**
     * Holds the last created player. Ending a session releases it without setting this field back
     * to null.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Becomes true only when playVoice runs on the first countdown tick, and false again when the
     * session finishes or is stopped. While it is true, tab clicks are ignored and onTick does not
     * restart the voice.
     */
    public boolean running = false;
    /**
     * 0 selects the dust mode and 1 the water mode. beginCleaning and startCountDown branch on 0
     * versus any other value.
     */
    public int selectedTab = 0;

    /**
     * Its "purchased" flag decides whether ads and offer pages are skipped in the exit, result and
     * start paths.
     */
    public Preferences preferenceStore;
    public InterstitialAdManager interstitialAdManager;
    public RewardedAdManager rewardedAdManager;
    /**
     * Fallback for banners, interstitials and rewarded videos whenever the primary managers report
     * an error or failure.
     */
    public UnityAdsManager unityAdsManager;

    /**
     * These hold the most recent fragment instances, and each flow method overwrites its field on
     * every call.
     */
    public PayPage4Fragment dustFragment;
    public CloseOfferFragment progressFragment;
    public PromoFragment promoFragment;
    public RePayFragment purchaseFragment;
    public AdFragment subscriptionFragment;

    /**
     * Builds the ad managers before setContentView and initViews, then attaches every click
     * handler. The banner call and the handlers read view fields, so initViews must run before any
     * of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceStore = new Preferences(this);
        interstitialAdManager = new InterstitialAdManager(this);
        rewardedAdManager = new RewardedAdManager(this);
        unityAdsManager = new UnityAdsManager(this);

        setContentView(R.layout.activity_sonic_dedusting);
        initViews();

        // Tries the primary banner in adContainer, and only its error callback asks Unity ads for
        // a banner in the same container.
        AdBanner.show(this, adContainer, new ErrorCallback() {
            @Override
            public void onError(String s) {
                unityAdsManager.showBanner(adContainer);
            }
        });

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Tab clicks are always logged, but the selection changes only while no session is
        // running, so the mode cannot switch mid-countdown.
        cleanDustTab.setOnClickListener(v -> {
            Analytics.logEvent(SonicDedustingActivity.this, "click", "dust_click");
            if (!running) {
                selectedTab = 0;
                // Passes the clicked view's id, which updateTabSelection compares with
                // clean_dust_tab.
                updateTabSelection(v.getId());
            }
        });

        cleanWaterTab.setOnClickListener(v -> {
            Analytics.logEvent(SonicDedustingActivity.this, "click", "water_click");
            if (!running) {
                selectedTab = 1;
                updateTabSelection(v.getId());
            }
        });

        // Purchased users leave at once. Others see an interstitial, and if it fails, a Unity
        // interstitial. Every ad outcome, a Unity error included, still finishes the activity.
        closeButton.setOnClickListener(v -> {
            if (preferenceStore.isFlagSet("purchased")) finish();
            else interstitialAdManager.show(new InterstitialListener() {
                @Override public void onClosed() { finish(); }

                @Override public void onFailed() {
                    unityAdsManager.showInterstitial(new UnityAdsManager.UnityAdCallback() {
                        @Override public void onSuccess() { finish(); }

                        @Override public void onError(String s) { finish(); }
                    });
                }
            });
        });

        // Same exit path as the close button, so the two handlers must be changed together.
        backButton.setOnClickListener(v -> {
            if (preferenceStore.isFlagSet("purchased")) finish();
            else interstitialAdManager.show(new InterstitialListener() {
                @Override public void onClosed() { finish(); }

                @Override public void onFailed() {
                    unityAdsManager.showInterstitial(new UnityAdsManager.UnityAdCallback() {
                        @Override public void onSuccess() { finish(); }

                        @Override public void onError(String s) { finish(); }
                    });
                }
            });
        });

        // Purchased users go straight to the completion screen. Otherwise the chain runs promo
        // page, then water offer, then dust offer, then subscription page. A payment success on
        // the promo page calls onDeclined and goes to the completion screen, while a payment
        // failure calls onAccepted and continues. On the dust page, onSuccess likewise maps to
        // onDeclined and onFailure to onAccepted.
        clean1Text.setOnClickListener(v -> {
            if (preferenceStore.isFlagSet("purchased")) {
                Intent intent = new Intent(SonicDedustingActivity.this, OptimizationCompletionActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing instance of the
                // target in the task, and finish then removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                showCleanupFragment(new CleanupFlowListener() {
                    @Override public void onAccepted() {
                        showWaterFragment(new WaterFlowListener() {
                            @Override public void onDone() {
                                showDustFragment(new DustFlowListener() {
                                    @Override public void onAccepted() {
                                        showSubscriptionFragment(new SubscriptionListener() {
                                            @Override public void onSubscribed() {
                                                Intent intent = new Intent(SonicDedustingActivity.this, OptimizationCompletionActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finish();
                                            }

                                            // The subscription page has already been removed by
                                            // this point, so the user stays on this screen with
                                            // only the toast.
                                            @Override public void onFailed() {
                                                Toast.makeText(SonicDedustingActivity.this, "Subscription Failed!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override public void onDeclined() {
                                        Intent intent = new Intent(SonicDedustingActivity.this, OptimizationCompletionActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                            }
                        });
                    }

                    @Override public void onDeclined() {
                        Intent intent = new Intent(SonicDedustingActivity.this, OptimizationCompletionActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

        // Opens CleanupActivity without a purchase check or an ad.
        clean2Text.setOnClickListener(v -> {
            Intent intent = new Intent(SonicDedustingActivity.this, CleanupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        // Without the purchase flag, the repay page decides the path. onSkipped and onReady start
        // cleaning at once, while onAccepted first plays a rewarded ad. A primary reward result of
        // false starts nothing, but the Unity fallback starts cleaning on both success and error.
        startButton.setOnClickListener(v -> {
            if (preferenceStore.isFlagSet("purchased")) {
                beginCleaning();
            } else {
                showPurchaseFragment(new PurchaseFlowListener() {
                    @Override public void onAccepted() {
                        rewardedAdManager.show(new RewardListener() {
                            @Override public void onRewardResult(boolean success) {
                                if (success) beginCleaning();
                            }

                            @Override public void onAdOpened() {
                            }

                            @Override public void onFailed() {
                                unityAdsManager.showRewardedVideo(new UnityAdsManager.UnityAdCallback() {
                                    @Override public void onSuccess() { beginCleaning(); }

                                    @Override public void onError(String s) { beginCleaning(); }
                                });
                            }
                        });
                    }

                    @Override public void onSkipped() { beginCleaning(); }

                    @Override public void onReady() { beginCleaning(); }
                });
            }
        });

        // Stops a session by hand: it cancels the timer and vibration, resets the display to 01
        // and 30, swaps the buttons back and clears both rotations. The completion panel then
        // opens only after a successful reward, or after the Unity video on either outcome once
        // the primary ad has failed.
        endButton.setOnClickListener(v -> {
            // Relies on a session having started, since countDownTimer is null before the first
            // beginCleaning.
            countDownTimer.cancel();
            vibrator.cancel();
            running = false;
            secondText.setText("01");
            miliText.setText("30");
            if (mediaPlayer != null) mediaPlayer.release();
            if (endButton.getVisibility() == View.VISIBLE) endButton.setVisibility(View.GONE);
            if (startButton.getVisibility() == View.GONE) startButton.setVisibility(View.VISIBLE);
            sonicDustProgress.setAnimation(null);
            sonicWaterProgress.setAnimation(null);
            rewardedAdManager.show(new RewardListener() {
                @Override public void onRewardResult(boolean success) {
                    if (success) animateLayoutHeight();
                }

                @Override public void onAdOpened() {
                }

                @Override public void onFailed() {
                    unityAdsManager.showRewardedVideo(new UnityAdsManager.UnityAdCallback() {
                        @Override public void onSuccess() { animateLayoutHeight(); }

                        @Override public void onError(String s) { animateLayoutHeight(); }
                    });
                }
            });
        });
    }

    // --- Flow Methods ---
    public void showDustFragment(final DustFlowListener dustFlowListener) {
        // Whichever callback fires, the dust page is removed by its tag before the listener runs,
        // so the next page is added only after this one is gone.
        dustFragment = PayPage4Fragment.newInstance(SonicDedustingActivity.this, new PayPage4Fragment.PayPage4Callback() {
            @Override public void onSuccess() {
                // The tag lookup and the null check skip the removal when the fragment is no
                // longer attached.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(PayPage4Fragment.TAG);
                if (fragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
                dustFlowListener.onDeclined();
            }

            @Override public void onFailure() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(PayPage4Fragment.TAG);
                if (fragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
                dustFlowListener.onAccepted();
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in frame_container, so only one offer page is ever
        // shown.
        ft.replace(R.id.frame_container, dustFragment, PayPage4Fragment.TAG);
        ft.commit();
    }

    public void showWaterFragment(final WaterFlowListener waterFlowListener) {
        // The water page has a single dismiss outcome, which removes the page and moves the chain
        // on to the dust page through onDone.
        progressFragment = CloseOfferFragment.newInstance(SonicDedustingActivity.this, new CloseOfferFragment.CloseOfferListener() {
            @Override public void onDismiss() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(CloseOfferFragment.TAG);
                if (fragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
                waterFlowListener.onDone();
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_container, progressFragment, CloseOfferFragment.TAG);
        ft.commit();
    }

    public void showCleanupFragment(final CleanupFlowListener cleanupFlowListener) {
        // A promo payment success resolves as onDeclined and a payment failure as onAccepted, each
        // after the page is removed.
        promoFragment = PromoFragment.newInstance(SonicDedustingActivity.this, new PromoFragment.PromoCallback() {
            @Override public void onPaymentSuccess() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(PromoFragment.TAG);
                if (fragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
                cleanupFlowListener.onDeclined();
            }

            @Override public void onPaymentFailed() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(PromoFragment.TAG);
                if (fragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
                cleanupFlowListener.onAccepted();
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_container, promoFragment, PromoFragment.TAG);
        ft.commit();
    }

    public void showSubscriptionFragment(final SubscriptionListener subscriptionListener) {
        // Unlike the other pages, success and failure here map straight to onSubscribed and
        // onFailed.
        subscriptionFragment = AdFragment.newInstance(SonicDedustingActivity.this, new AdFragment.AdCallback() {
            @Override public void onPaymentSuccess() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(AdFragment.TAG);
                if (fragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
                subscriptionListener.onSubscribed();
            }

            @Override public void onPaymentFailed() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(AdFragment.TAG);
                if (fragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
                subscriptionListener.onFailed();
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_container, subscriptionFragment, AdFragment.TAG);
        ft.commit();
    }

    public void showPurchaseFragment(final PurchaseFlowListener purchaseFlowListener) {
        // The repay page has three outcomes. onSuccess calls onSkipped, onFailure removes the page
        // and calls onAccepted, and onClose removes it and shows an interstitial before calling
        // onReady.
        purchaseFragment = RePayFragment.newInstance(SonicDedustingActivity.this, new RePayFragment.RePayCallback() {
            @Override public void onSuccess() { purchaseFlowListener.onSkipped(); }

            @Override public void onFailure() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(RePayFragment.TAG);
                if (fragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
                purchaseFlowListener.onAccepted();
            }

            @Override public void onClose() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(RePayFragment.TAG);
                if (fragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
                // The shown interstitial is used up, so a fresh manager is created afterwards
                interstitialAdManager.show(new InterstitialListener() {
                    @Override public void onClosed() {
                        // onReady is reached on every ad outcome, a Unity error included, so
                        // cleaning starts even when no ad was shown.
                        purchaseFlowListener.onReady();
                        interstitialAdManager = new InterstitialAdManager(SonicDedustingActivity.this);
                    }

                    @Override public void onFailed() {
                        unityAdsManager.showInterstitial(new UnityAdsManager.UnityAdCallback() {
                            @Override public void onSuccess() { purchaseFlowListener.onReady(); interstitialAdManager = new InterstitialAdManager(SonicDedustingActivity.this); }

                            @Override public void onError(String s) { purchaseFlowListener.onReady(); interstitialAdManager = new InterstitialAdManager(SonicDedustingActivity.this); }
                        });
                    }
                });
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_container, purchaseFragment, RePayFragment.TAG);
        ft.commit();
    }

    // --- Helper Methods ---
    public final void initViews() {
        // Looks up every view by id into the fields. The title bar, the tab bar and the
        // complete-clean-up image are read only into locals and not kept.
        parentLayout = findViewById(R.id.parent_layout);
        LinearLayout titleBarLayout = findViewById(R.id.title_bar_layout);
        backButton = findViewById(R.id.back_button);
        LinearLayout tabBarLayout = findViewById(R.id.tab_bar_layout);
        cleanDustTab = findViewById(R.id.clean_dust_tab);
        cleanWaterTab = findViewById(R.id.clean_water_tab);
        progressLayout = findViewById(R.id.progress_layout);
        cleanDustProgressLayout = findViewById(R.id.clean_dust_progress_layout);
        sonicDustProgress = findViewById(R.id.sonic_dust_progress);
        cleanWaterProgressLayout = findViewById(R.id.clean_water_progress_layout);
        sonicWaterProgress = findViewById(R.id.sonic_water_progress);
        startButton = findViewById(R.id.start_button);
        secondText = findViewById(R.id.second);
        miliText = findViewById(R.id.mili);
        endButton = findViewById(R.id.end_button);
        mainLayout = findViewById(R.id.main_layout);
        clean1Text = findViewById(R.id.clean_1);
        clean2Text = findViewById(R.id.clean_2);
        completeCleanUpLayout = findViewById(R.id.complete_clean_up_layout);
        closeButton = findViewById(R.id.close_button);
        ImageView completeCleanUp = findViewById(R.id.complete_clean_up);
        adContainer = findViewById(R.id.ad_container);
        frameContainer = findViewById(R.id.frame_container);
    }

    /**
     * Releases any previous player, then creates and starts a new one for rawId. running is set to
     * true before anything can throw, so a failed create still marks the session as running and
     * later ticks do not retry. Exceptions are only logged.
     */
    public void playVoice(int rawId) {
        try {
            running = true;
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(SonicDedustingActivity.this, rawId);
            mediaPlayer.start();
            // Looping is switched on from the completion listener, that is, only after the clip
            // has played through once.
            mediaPlayer.setOnCompletionListener(mediaPlayer -> mediaPlayer.setLooping(true));
        } catch (Exception e) {
            Log.e("SonicDedustingActivity", "Play Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Runs a 30-second countdown that ticks about every 100 ms. tab picks the voice clip: 0 gives
     * dust, any other value gives water.
     */
    public final void startCountDown(final int tab) {
        countDownTimer = new CountDownTimer(30000, 100) {
            @SuppressLint("SetTextI18n")
            @Override public void onTick(long millisUntilFinished) {
                // Shows the minutes part of the remaining time, which is whole minutes minus whole
                // hours. Within 30 seconds this is always "00"; for example, 29 850 ms gives 0
                // minutes and 0 hours.
                secondText.setText("" + String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))));
                // Shows the seconds within the current minute. For 29 850 ms, 29 whole seconds
                // minus 0 minutes times 60 gives "29".
                miliText.setText("" + String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                // Asks for a 500 ms vibration on each tick. Ticks come about every 100 ms, so a
                // new request arrives before the previous one has run out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                else vibrator.vibrate(500);
                // running is false only on the first tick, so the voice starts once, and playVoice
                // then sets it to true.
                if (!running) {
                    if (tab == 0) playVoice(R.raw.dust_voice);
                    else playVoice(R.raw.water_voice);
                }
            }

            // Puts the screen back into its idle state with the same reset the end button
            // performs. It then always opens the completion panel, since both branches below call
            // animateLayoutHeight.
            @Override public void onFinish() {
                vibrator.cancel();
                countDownTimer.cancel();
                running = false;
                secondText.setText("01");
                miliText.setText("30");
                if (mediaPlayer != null) mediaPlayer.release();
                startButton.setVisibility(View.VISIBLE);
                endButton.setVisibility(View.GONE);
                if (preferenceStore.isFlagSet("purchased")) animateLayoutHeight();
                else animateLayoutHeight();
            }
        }.start();
    }

    /**
     * Converts dp using the display density and truncates to int; at density 2.0, dpToPx(300)
     * gives 600.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public final void animateLayoutHeight() {
        // Animates mainLayout from its current pixel height to 300 dp over 400 ms. At density 3.0
        // with a current height of 1800 px, it runs from 1800 down to 900.
        ValueAnimator heightAnimator = ValueAnimator.ofInt(mainLayout.getHeight(), dpToPx(300));
        heightAnimator.setDuration(400);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                Integer animatedValue = (Integer) animation.getAnimatedValue();
                // Writes the animated value into the existing layout params and requests a layout
                // pass, so each frame is drawn at the new height.
                mainLayout.getLayoutParams().height = animatedValue;
                mainLayout.requestLayout();
                // The panel swap repeats on every frame. It takes effect on the first frame and
                // afterwards only keeps the same visibility states.
                progressLayout.setVisibility(View.GONE);
                completeCleanUpLayout.setVisibility(View.VISIBLE);
            }
        });
        heightAnimator.start();
    }

    /**
     * Stops whatever a session left running, so the timer, the vibration and the player end
     * together with the screen.
     */
    @Override public void onDestroy() {
        // These fields may still be null here. The timer and the player are created only when
        // cleaning starts, and onDestroy can run before that.
        if (countDownTimer != null) countDownTimer.cancel();
        if (vibrator != null) vibrator.cancel();
        if (mediaPlayer != null) mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Highlights the chosen tab and shows only its progress layout. Any id other than
     * clean_dust_tab is treated as the water tab, and background resource 0 clears the other tab's
     * highlight.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public final void updateTabSelection(int selectedTabId) {
        // Compared by id rather than by selectedTab, so callers must pass the clicked tab's own
        // view id.
        if (selectedTabId == R.id.clean_dust_tab) {
            cleanDustTab.setBackgroundResource(R.mipmap.ic_sonic_tab_selected_bg);
            cleanWaterTab.setBackgroundResource(0);
            cleanWaterProgressLayout.setVisibility(View.GONE);
            cleanDustProgressLayout.setVisibility(View.VISIBLE);
        } else {
            cleanWaterTab.setBackgroundResource(R.mipmap.ic_sonic_tab_selected_bg);
            cleanDustTab.setBackgroundResource(0);
            cleanDustProgressLayout.setVisibility(View.GONE);
            cleanWaterProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the start button for the end button and spins the progress image of selectedTab with a
     * rotation kept at its final frame through setFillAfter. It then starts the countdown for the
     * same tab. It is called from the purchased path and from each ad or offer outcome of the
     * start button.
     */
    public final void beginCleaning() {
        startButton.setVisibility(View.GONE);
        endButton.setVisibility(View.VISIBLE);
        // Both branches load the same rotate animation and differ only in which progress image
        // spins.
        if (selectedTab == 0) {
            rotateAnimation = AnimationUtils.loadAnimation(SonicDedustingActivity.this, R.anim.rotate);
            rotateAnimation.setFillAfter(true);
            sonicDustProgress.startAnimation(rotateAnimation);
            startCountDown(selectedTab);
        } else {
            rotateAnimation = AnimationUtils.loadAnimation(SonicDedustingActivity.this, R.anim.rotate);
            rotateAnimation.setFillAfter(true);
            sonicWaterProgress.startAnimation(rotateAnimation);
            startCountDown(selectedTab);
        }
    }
}
