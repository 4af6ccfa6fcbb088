/*
 * Runs a subscription paywall. It plays a muted, looping background video, fills two labels with
 * the price of one monthly product, and starts that product's purchase flow from a pulsing button.
 * The close button appears after three seconds and leads through a chain of fragments in
 * frame_container: a close offer, then an offer page, then a subscription page. The chain ends at
 * DashboardActivity whatever each step reports. Purchase results arrive in onPurchasesUpdated,
 * which passes them to whichever of the two offer fragments is present and otherwise handles them
 * here.
 */
package com.helper.cd;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import app.ads.AppBaseActivity;
import app.billing.BillingManager;
import app.analytics.Analytics;
import app.ads.widgets.Preferences;
import app.pay.ui.AdFragment;
import app.pay.ui.CloseOfferFragment;
import app.pay.ui.PayPage4Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.billingclient.api.Purchase;

import sdk.AnalyticsEvent;

import java.util.List;

/**
 * The activity is passed to BillingManager as its own listener. The fragment fields are kept so
 * that purchase updates can be forwarded to them.
 */
public class PayActivity extends AppBaseActivity implements PurchasesUpdatedListener {
    public ImageView closeButton;
    public AdFragment subscriptionFragment;
    public CloseOfferFragment closeOfferFragment;
    public FrameLayout frameContainer;
    public BillingManager billingManager;
    public TextView policyText;
    public TextView priceText;
    public TextView priceView;
    public PayPage4Fragment offerFragment;
    public Preferences prefs;
    public int selectedPlan;
    public FrameLayout subscribeButton;
    public FrameLayout parentLayout;
    public VideoView videoView;

    /**
     * Each fragment step reports its outcome through one of these interfaces, which lets
     * navigateAfterOffers chain the next step.
     */
    public interface CloseOfferCallback {
        void onDismissed();
    }

    public interface TrialCallback {
        void onSuccess();

        void onFailure();
    }

    public interface SubscriptionCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * billingManager must already exist, since it fills the price labels; onCreate creates it
     * before calling this method.
     */
    public final void initViews() {
        AnalyticsEvent event = new AnalyticsEvent("pay_page_1_view");
        event.addParam("type", "pay_page_1_view");
        event.send(this);
        videoView = findViewById(R.id.video_view);
        priceText = findViewById(R.id.price_text);
        priceView = findViewById(R.id.tv_price);
        subscribeButton = findViewById(R.id.subscribe_now);
        policyText = findViewById(R.id.policy);
        policyText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Both labels show the price of the same product that the button later buys.
        billingManager.showPrice("com.cleaner.month199", priceText);
        billingManager.showPrice("com.cleaner.month199", priceView);
        subscribeButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_jump));
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedPlan is set to 0 before the purchase sheet opens. The outcome comes back
                // through onPurchasesUpdated.
                Analytics.logEvent(PayActivity.this, "click", "start_trial1_click");
                selectedPlan = 0;
                billingManager.launchPurchaseFlow("com.cleaner.month199");
            }
        });
        frameContainer = findViewById(R.id.frame_container);
        parentLayout = findViewById(R.id.parent_layout);
        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(PayActivity.this, "click", "pay_close1_click");
                // Starts the offer chain instead of finishing the activity.
                navigateAfterOffers();
            }
        });
        // The close button only appears after a delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                closeButton.setVisibility(View.VISIBLE);
            }
        }, 3000);
    }

    /**
     * Replaces whatever fills frame_container with the offer page under PayPage4Fragment.TAG, the
     * tag onPurchasesUpdated uses to find it. On either outcome the fragment is removed before the
     * caller's callback runs, so the next step does not share the container with it.
     */
    public void showOfferFragment(final TrialCallback callback) {
        offerFragment = PayPage4Fragment.newInstance(this, new PayPage4Fragment.PayPage4Callback() {
            @Override
            public void onSuccess() {
                Fragment fragment = PayActivity.this.getSupportFragmentManager().findFragmentByTag(PayPage4Fragment.TAG);
                if (fragment != null) {
                    FragmentTransaction transaction = PayActivity.this.getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                Fragment fragment = PayActivity.this.getSupportFragmentManager().findFragmentByTag(PayPage4Fragment.TAG);
                if (fragment != null) {
                    FragmentTransaction transaction = PayActivity.this.getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                callback.onFailure();
            }
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, offerFragment, PayPage4Fragment.TAG);
        transaction.commit();
    }

    /**
     * Pauses the background video and then shows the close offer in frame_container. Nothing in
     * this activity resumes the video afterward.
     */
    public void showCloseOfferFragment(final CloseOfferCallback callback) {
        videoView.pause();
        closeOfferFragment = CloseOfferFragment.newInstance(this, new CloseOfferFragment.CloseOfferListener() {
            @Override
            public void onDismiss() {
                Fragment fragment = PayActivity.this.getSupportFragmentManager().findFragmentByTag(CloseOfferFragment.TAG);
                if (fragment != null) {
                    FragmentTransaction transaction = PayActivity.this.getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                callback.onDismissed();
            }
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, closeOfferFragment, CloseOfferFragment.TAG);
        transaction.commit();
    }

    /**
     * Unlike the other two steps, this one leaves its fragment in place and only forwards the
     * payment result; the caller then finishes the activity either way.
     */
    public void showSubscriptionFragment(final SubscriptionCallback callback) {
        subscriptionFragment = AdFragment.newInstance(this, new AdFragment.AdCallback() {
            @Override
            public void onPaymentSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onPaymentFailed() {
                callback.onFailure();
            }
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, subscriptionFragment, AdFragment.TAG);
        transaction.commit();
    }

    /**
     * Loads the raw payment_screen resource through an android.resource URI; playback starts only
     * once onPrepared fires.
     */
    public final void playVideo() {
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.payment_screen));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Muted and looped, so the video acts as a silent background for as long as the
                // page is open.
                mp.setVolume(0.0f, 0.0f);
                mp.setLooping(true);
                float videoRatio = ((float) mp.getVideoWidth()) / ((float) mp.getVideoHeight());
                float uiRatio = ((float) mp.getVideoWidth()) / ((float) mp.getVideoHeight());
                float scale = videoRatio / uiRatio;
                // A scale of 1 or more stretches the view horizontally by that factor; otherwise
                // it is stretched vertically by the inverse, so 0.5 gives setScaleY(2).
                if (scale >= 1.0f) {
                    videoView.setScaleX(scale);
                } else {
                    videoView.setScaleY(1.0f / scale);
                }
                videoView.setBackgroundColor(Color.TRANSPARENT);
                videoView.start();
            }
        });
    }

    /**
     * Every outcome of the offer and subscription steps opens DashboardActivity with CLEAR_TOP and
     * finishes this activity, so only dismissing the close offer gates progress.
     */
    public final void navigateAfterOffers() {
        showCloseOfferFragment(new CloseOfferCallback() {
            @Override
            public void onDismissed() {
                PayActivity.this.showOfferFragment(new TrialCallback() {
                    @Override
                    public void onSuccess() {
                        PayActivity.this.showSubscriptionFragment(new SubscriptionCallback() {
                            @Override
                            public void onSuccess() {
                                Intent intent = new Intent(PayActivity.this, DashboardActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PayActivity.this.startActivity(intent);
                                PayActivity.this.finish();
                            }

                            @Override
                            public void onFailure() {
                                Intent intent = new Intent(PayActivity.this, DashboardActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PayActivity.this.startActivity(intent);
                                PayActivity.this.finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        Intent intent = new Intent(PayActivity.this, DashboardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PayActivity.this.startActivity(intent);
                        PayActivity.this.finish();
                    }
                });
            }
        });
    }

    /**
     * Routing order matters: an AdFragment that is present takes the result first, then a
     * PayPage4Fragment. Only when neither is showing does the activity handle the main button's
     * purchase itself.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (getSupportFragmentManager().findFragmentByTag(AdFragment.TAG) != null) {
            subscriptionFragment.onPurchasesUpdated(result, purchases);
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag(PayPage4Fragment.TAG) != null) {
            offerFragment.onPurchasesUpdated(result, purchases);
        } else if (result.getResponseCode() == 0) {
            prefs.setFlag("purchased", true);
            Analytics.logEvent(this, "Paid Success", "start_trial1");
            billingManager.handlePurchases(result, purchases);
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            Toast.makeText(getApplicationContext(), "You are successfully Subscribed", Toast.LENGTH_SHORT).show();
        } else {
            // Any other code, including a purchase the user cancels, sends the user into the offer
            // chain.
            navigateAfterOffers();
        }
    }

    /**
     * billingManager must be created before initViews, which asks it for prices and wires up the
     * purchase button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Preferences(this);
        setContentView(R.layout.activity_pay);
        billingManager = new BillingManager(this, this);
        initViews();
        playVideo();
    }

    /**
     * Left empty, so the back button does nothing; the page can be left only through the close
     * chain or a purchase.
     */
    @Override
    public void onBackPressed() {
    }
}
