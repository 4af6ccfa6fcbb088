/*
 * Shows a timed subscription offer screen that starts a Play Billing purchase and reports the
 * outcome to a host through AdCallback. newInstance stores the activity and callback in static
 * fields shared by every instance, so it must run before the view is built, and the most recent
 * call wins. onCreate builds Preferences and BillingManager, onCreateView binds views and fills
 * the price, and onViewCreated wires the buttons and starts a 60-second countdown. A completed
 * purchase sets the "purchased" flag and calls onPaymentSuccess, while failed purchases, closing
 * and timer expiry all call onPaymentFailed.
 */
package app.pay.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.concurrent.TimeUnit;

public class AdFragment extends Fragment implements PurchasesUpdatedListener {
    public FrameLayout parentLayout;
    public ImageView closeButton;

    /**
     * Static, so it is shared by all instances; initViews and the click handlers read it, so
     * newInstance must have set it before the view is created.
     */
    public static Activity activity;
    public TextView minuteText, secondText, miliText;
    public TextView priceText;
    public FrameLayout subscribeButton;
    public TextView policyText;
    public static String TAG = "PayPage2Fragment";
    /**
     * Static callback shared by all instances; each newInstance call replaces it for every
     * AdFragment.
     */
    public static AdCallback listener;
    public BillingManager billingManager;
    public Preferences preferences;
    public String lastClickEvent;
    public CountDownTimer countDownTimer;
    public AdFragment() {
    }

    public static Activity getStoredActivity(){
        return activity;
    }

    public static BillingManager getBillingManager(AdFragment adFragment){
        return adFragment.billingManager;
    }

    public static AdCallback getListener() {
        return listener;
    }

    public static TextView getMinuteText(AdFragment adFragment){
        return adFragment.minuteText;
    }

    public static TextView getSecondText(AdFragment adFragment){
        return adFragment.secondText;
    }

    public static TextView getMiliText(AdFragment adFragment){
        return adFragment.miliText;
    }

    public static CountDownTimer getCountDownTimer(AdFragment adFragment){
        return adFragment.countDownTimer;
    }

    public static ImageView getCloseButton(AdFragment adFragment){
        return adFragment.closeButton;
    }

    /**
     * Stores the activity and callback in the static fields instead of fragment arguments, so
     * every AdFragment sees whichever values were passed last.
     */
    public static AdFragment newInstance(Activity act, AdCallback adCallback) {
        AdFragment fragment = new AdFragment();
        activity = act;
        listener = adCallback;
        return fragment;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // An OK response with at least one PURCHASED entry counts as success. An OK response with
        // only pending or no purchases still goes to handlePurchases but reports failure. Any
        // other response code, such as a user cancel, reports failure without handing the
        // purchases on.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (hasCompletedPurchase(list)) {
                // The "purchased" flag is set before BillingManager handles the purchases and
                // before the host is notified, so it is already set when onPaymentSuccess runs.
                preferences.setFlag("purchased", true);
                billingManager.handlePurchases(billingResult, list);
                Analytics.logEvent(activity,"Paid Success","start_trial3");
                Toast.makeText(getActivity(), "You are successfully Subscribed", Toast.LENGTH_SHORT).show();
                listener.onPaymentSuccess();
            } else {
                billingManager.handlePurchases(billingResult, list);
                listener.onPaymentFailed();
            }
        } else {
            listener.onPaymentFailed();
        }
    }

    /**
     * Returns true as soon as one non-null purchase is in PURCHASED state; a null or empty list,
     * or one holding only pending purchases, returns false.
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
     * onPaymentFailed also signals that the user closed the screen or the countdown ran out, so
     * hosts cannot tell those apart from a failed purchase.
     */
    public interface AdCallback {
        void onPaymentSuccess();
        void onPaymentFailed();
    }

    /**
     * Binds every view field that the click handlers and countdown use later, so onViewCreated
     * depends on this having run in onCreateView.
     */
    public final void initViews(View view) {
        minuteText = view.findViewById(R.id.minute);
        secondText = view.findViewById(R.id.second);
        miliText = view.findViewById(R.id.mili);
        closeButton = view.findViewById(R.id.close_button);
        priceText = view.findViewById(R.id.price_text);
        subscribeButton = view.findViewById(R.id.subscribe_now);
        policyText = view.findViewById(R.id.policy);
        // Lets the policy text scroll inside its own bounds rather than being cut off.
        policyText.setMovementMethod(ScrollingMovementMethod.getInstance());
        parentLayout = view.findViewById(R.id.parent_layout);

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.button_jump);
        subscribeButton.startAnimation(animation);

        // Posted on the main looper so the close button is made visible on the UI thread 3000 ms
        // after the views are bound.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Show the close button
                getCloseButton(AdFragment.this).setVisibility(View.VISIBLE);
            }
        }, 3000);
    }

    // Lifecycle methods
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are created here, before onCreateView, because onCreateView calls
        // billingManager.showPrice. The fragment passes itself as the purchase listener, so
        // results come back to onPurchasesUpdated.
        preferences = new Preferences(getActivity());
        billingManager = new BillingManager(getActivity(), this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pay_page_2, container, false);
        initViews(view);
        // Shows the price for the same product id that the subscribe button later buys.
        billingManager.showPrice("com.cleaner.month199", priceText);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastClickEvent = "pay_page_subscribe_2_click";
                // Only logs and launches the flow; the purchase outcome arrives later in
                // onPurchasesUpdated.
                Analytics.logEvent(getStoredActivity(),"click","start_trial3_click");
                billingManager.launchPurchaseFlow("com.cleaner.month199");
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getStoredActivity(),"click","pay_close3_click");
                // Closing reports onPaymentFailed, the same signal the host gets for a failed
                // purchase.
                if (getListener() != null) listener.onPaymentFailed();
            }
        });

        // Counts 60000 ms down in 100 ms ticks, refreshing minutes, seconds and hundredths on each
        // tick.
        countDownTimer = new CountDownTimer(60000, 100) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Each field subtracts the next larger unit to keep only its remainder, padded to
                // two digits. With 45678 ms left, minutes are 0 - 0 = 00, seconds 45 - 0 = 45, and
                // hundredths (45678 - 45000) / 10 = 67.
                getMinuteText(AdFragment.this).setText(String.format("" + "%1$02d", (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)))));
                getSecondText(AdFragment.this).setText(String.format("" + "%1$02d", (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))));
                getMiliText(AdFragment.this).setText(String.format("" + "%1$02d", ((TimeUnit.MILLISECONDS.toMillis(millisUntilFinished) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished))) / 10)));
            }

            @Override
            public void onFinish() {
                getCountDownTimer(AdFragment.this).cancel();
                // Running out of time is treated like closing the screen: the host gets
                // onPaymentFailed.
                if (getListener() != null) listener.onPaymentFailed();
            }
        }.start();
    }
}
