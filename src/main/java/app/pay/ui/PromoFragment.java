/*
 * Shows a subscription offer over a muted, looping background video and starts a Play Billing
 * purchase from its subscribe button, reporting the result to a host through PromoCallback.
 * newInstance stores the activity and callback in static fields. onCreate builds Preferences and
 * BillingManager from that stored activity rather than the attached one, so newInstance must run
 * first. onCreateView binds views, shows the price and wires buttons in initViews, then calls
 * setupVideo. A completed purchase sets the "purchased" flag and calls onPaymentSuccess; closing
 * and failed purchases both call onPaymentFailed.
 */
package app.pay.ui;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import app.ads.widgets.Preferences;
import app.analytics.Analytics;
import app.billing.BillingManager;

import com.android.billingclient.api.Purchase;
import com.helper.cd.R;

import java.util.List;

public class PromoFragment extends Fragment implements PurchasesUpdatedListener {
    public FrameLayout parentLayout;
    public ImageView closeButton;
    public FrameLayout frameContainer;

    /**
     * Static and shared by all instances; onCreate, the video path and the click logging all read
     * it.
     */
    public static Activity activity;
    public VideoView videoView;
    public TextView priceText;
    public FrameLayout subscribeButton;
    public TextView policyText;
    public static String TAG = "PayPage1Fragment";
    /**
     * Static callback shared by all instances; every call site in this class checks it for null
     * first.
     */
    public static PromoCallback listener;
    public BillingManager billingManager;
    public Preferences preferences;
    /**
     * Reset to 0 each time the subscribe button starts a purchase flow.
     */
    public int purchaseState;

    public PromoFragment() {}

    public static VideoView getVideoView(PromoFragment promoFragment){
        return promoFragment.videoView;
    }

    public static Activity getStoredActivity(){
        return activity;
    }

    public static PromoCallback getListener() {
        return listener;
    }

    /**
     * Stores the activity and callback in static fields instead of fragment arguments, so every
     * PromoFragment uses whatever the last call passed.
     */
    public static PromoFragment newInstance(Activity act, PromoCallback promoCallback) {
        PromoFragment fragment = new PromoFragment();
        activity = act;
        listener = promoCallback;
        return fragment;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // An OK response counts as success only if some purchase is PURCHASED. Otherwise an OK
        // response still hands the purchases to BillingManager but reports failure, and any other
        // response code reports failure directly.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (hasCompletedPurchase(list)) {
                // The flag is set and the event logged before BillingManager handles the
                // purchases, and only then is the host told.
                preferences.setFlag("purchased", true);
                Analytics.logEvent(activity,"Paid Success","start_trial1");
                billingManager.handlePurchases(billingResult, list);
                if (listener != null) listener.onPaymentSuccess();
            } else {
                billingManager.handlePurchases(billingResult, list);
                if (listener != null) listener.onPaymentFailed();
            }
        } else {
            if (listener != null) listener.onPaymentFailed();
        }
    }

    /**
     * Returns true on the first non-null PURCHASED entry; a null or empty list, or one holding
     * only pending purchases, gives false.
     */
    private static boolean hasCompletedPurchase(@Nullable List<Purchase> list) {
        if (list == null) return false;
        for (Purchase purchase : list) {
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    /**
     * onPaymentFailed is also sent when the user closes the screen, so the host treats leaving and
     * failing alike.
     */
    public interface PromoCallback {
        void onPaymentSuccess();
        void onPaymentFailed();
    }

    /**
     * Uses billingManager for the price and the purchase flow, so it must run after onCreate has
     * created it.
     */
    public final void initViews(View view) {
        videoView = view.findViewById(R.id.video_view);
        priceText = view.findViewById(R.id.price_text);
        subscribeButton = view.findViewById(R.id.subscribe_now);
        policyText = view.findViewById(R.id.policy);
        policyText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The product id shown here is the same one bought on subscribe, so both strings must
        // change together.
        billingManager.showPrice("com.cleaner.month199", priceText);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getStoredActivity(),"click","start_trial1_click");
                purchaseState = 0;
                billingManager.launchPurchaseFlow("com.cleaner.month199");
            }
        });

        frameContainer = view.findViewById(R.id.frame_container);
        parentLayout = view.findViewById(R.id.parent_layout);
        closeButton = view.findViewById(R.id.close_button);

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.button_jump);
        subscribeButton.startAnimation(animation);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is reported through onPaymentFailed, the same callback as a failed
                // purchase.
                Analytics.logEvent(PromoFragment.getStoredActivity(),"click","pay_close1_click");
                if (getListener() != null)
                    getListener().onPaymentFailed();
            }
        });
    }

    /**
     * Needs the videoView bound in initViews; the video only starts once the player reports it is
     * prepared.
     */
    public final void setupVideo() {
        // Set the path of the video file
        String videoPath = "android.resource://" + activity.getPackageName() + "/" + R.raw.payment_screen;
        // The android.resource URI combines the package name with the raw resource id, so the
        // video is read from the app's own resources.
        videoView.setVideoURI(Uri.parse(videoPath));

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
            }
        });

        // Muting, looping and starting need a prepared MediaPlayer, so they happen in this
        // callback rather than right after setVideoURI.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Ensure the video is muted and looping
                mediaPlayer.setVolume(0, 0);
                mediaPlayer.setLooping(true);

                // Adjust the video scaling
                float videoWidth = mediaPlayer.getVideoWidth();
                float videoHeight = mediaPlayer.getVideoHeight();
                float videoProportion = videoWidth / videoHeight;
                float scale = videoProportion / (videoWidth / videoHeight);

                if (scale >= 1.0f) {
                    // Fit width scaling
                    getVideoView(PromoFragment.this).setScaleX(scale);
                } else {
                    // Fit height scaling
                    getVideoView(PromoFragment.this).setScaleY(1.0f / scale);
                }

                // Make the background transparent
                getVideoView(PromoFragment.this).setBackgroundColor(Color.TRANSPARENT);

                // Start playing the video
                getVideoView(PromoFragment.this).start();
            }
        });
    }

    // Lifecycle methods
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from the static activity set by newInstance, not getActivity(), and before
        // onCreateView needs billingManager.
        preferences = new Preferences(activity);
       billingManager = new BillingManager(activity, this);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_pay, container, false);
        initViews(view);
        // Called after initViews because it uses the videoView bound there.
        setupVideo();
        return view;
    }
}
