/*
 * Subscription screen that shows a product price, starts a Play Billing purchase when the
 * subscribe button is tapped, and reports the outcome through a static callback. newInstance must
 * run first because it stores the host activity and the callback in static fields. The animation,
 * the analytics and the result handling all read those fields. onCreate builds the preferences and
 * a BillingManager that uses this fragment as its purchase listener. onCreateView then inflates
 * and binds the views, onViewCreated attaches the click handlers, and BillingManager later
 * delivers the result to onPurchasesUpdated.
 */
package app.pay.ui;

import android.app.Activity;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.ads.widgets.Preferences;
import app.analytics.Analytics;
import app.billing.BillingManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.billingclient.api.Purchase;
import com.helper.cd.R;

import java.util.List;

public class PayPage4Fragment extends Fragment implements PurchasesUpdatedListener {
    /**
     * Static, so every instance shares the activity from the latest newInstance call, including
     * instances the system recreates through the empty constructor.
     */
    public static Activity hostActivity;
    public FrameLayout subscribeButton;
    public TextView policyText, priceText;
    public String clickEvent;
    public BillingManager billingManager;
    public ImageView closeButton;
    public Preferences purchasePrefs;
    public static String TAG = "PayPage4Fragment";
    public static PayPage4Callback callback;
    public PayPage4Fragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the arguments in static fields, not in the fragment's arguments bundle, and returns a
     * new fragment.
     */
    public static PayPage4Fragment newInstance(Activity host, PayPage4Callback payPage4Callback) {
        hostActivity = host;
        callback = payPage4Callback;
        return new PayPage4Fragment();
    }




    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0) {
            purchasePrefs.setFlag("purchased", true);
            billingManager.handlePurchases(billingResult, purchases);
            Analytics.logEvent(hostActivity, "Paid Success", "start_trial2");
            Toast.makeText(getActivity(), "You are successfully Subscribed", Toast.LENGTH_SHORT).show();
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    /**
     * Expects the fragment_pay_page_4 layout and uses the static host activity as the context for
     * loading the jump animation.
     */
    public final void bindViews(View view) {
        closeButton = view.findViewById(R.id.close_button);
        priceText = view.findViewById(R.id.price_text);
        subscribeButton = view.findViewById(R.id.subscribe_now);
        policyText = view.findViewById(R.id.policy);
        policyText.setMovementMethod(ScrollingMovementMethod.getInstance());
        LinearLayout parentLayout = view.findViewById(R.id.parent_layout);
        Animation myAnimation = AnimationUtils.loadAnimation(hostActivity, R.anim.button_jump);
        subscribeButton.startAnimation(myAnimation);
        // The close button only appears after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted on the main looper, so the close button becomes visible 3000 ms after binding.
        // Until then it keeps the visibility the layout gives it.
        handler.postDelayed(new Runnable() {
            public void run() {
                closeButton.setVisibility(View.VISIBLE);
            }
        }, 3000);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so billingManager already exists when the price is
        // requested.
        purchasePrefs = new Preferences(getActivity());
        billingManager = new BillingManager(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_pay_page_4, container, false);
        bindViews(view);
        // Must come after bindViews, because priceText has to be found first. The same product ID
        // is passed to launchPurchaseFlow when the button is tapped.
        billingManager.showPrice("com.cleaner.month199", priceText);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickEvent is only stored on the fragment. The purchase result arrives later
                // through onPurchasesUpdated.
                clickEvent = "pay_page_subscribe_4_click";
                Analytics.logEvent(getHostActivity(),"click", "start_trial2_click");
                billingManager.launchPurchaseFlow("com.cleaner.month199");

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing reports onFailure, the same callback a failed purchase uses, so the host
                // cannot tell the two apart.
                Analytics.logEvent(getHostActivity(),"click", "pay_close2_click");
                if(getCallback() != null){
                    getCallback().onFailure();
                }
            }
        });
    }

    public static Activity getHostActivity() {
        return hostActivity;
    }

    public interface PayPage4Callback{
        public void onSuccess();
        public void onFailure();
    }
    public static String setClickEvent(PayPage4Fragment fragment, String event){
        fragment.clickEvent = event;
        return event;
    }

    public static BillingManager getBillingManager(PayPage4Fragment fragment){
        return fragment.billingManager;
    }

    /**
     * Returns the shared static callback, which is null if newInstance was never called.
     */
    public static PayPage4Callback getCallback(){ return callback;};
    public static ImageView getCloseButton(PayPage4Fragment fragment){
        return fragment.closeButton;
    }
}
