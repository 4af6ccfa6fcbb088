/*
 * Re-offer subscription screen that shows the price, launches a Play Billing purchase on tap and
 * reports the result to a static RePayCallback. Unlike PayPage4Fragment, the callback has a
 * separate onClose for the close button, and the price is requested inside bindViews. The required
 * order is newInstance to set the static activity and callback, then onCreate to build the
 * preferences and BillingManager. After that, onCreateView inflates and binds the views, including
 * the price lookup, and onViewCreated wires the buttons. BillingManager calls onPurchasesUpdated
 * when the purchase flow ends.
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

public class RePayFragment extends Fragment implements PurchasesUpdatedListener {

    public FrameLayout subscribeButton, parentLayout;
    public TextView policyText, priceText;
    /**
     * Static and shared across all instances. It is set only by newInstance and is used as the
     * context for the animation and analytics.
     */
    public static Activity hostActivity;
    public String clickEvent;
    public BillingManager billingManager;
    public Preferences purchasePrefs;
    /**
     * Static as well. The close handler checks it for null, but onPurchasesUpdated does not.
     */
    public static RePayCallback callback;
    public static String TAG = "RePayFragment";
    public ImageView closeButton;
    public RePayFragment() {
        // Required empty public constructor
    }
    public static Activity getHostActivity(){
        return hostActivity;
    }
    /**
     * Creates the fragment first and then overwrites the shared static fields, so the most recent
     * call decides them for every instance.
     */
    public static RePayFragment newInstance(Activity activity, RePayCallback callbackListener) {
        RePayFragment fragment = new RePayFragment();
        hostActivity = activity;
        callback = callbackListener;
        return fragment;
    }




    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0) {
            purchasePrefs.setFlag("purchased", true);
            billingManager.handlePurchases(billingResult, purchases);
            Analytics.logEvent(hostActivity, "Paid Success", "start_trial4");
            Toast.makeText(getActivity(), "You are successfully Subscribed", Toast.LENGTH_SHORT).show();
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }


    /**
     * Needs billingManager to be non-null, which onCreate guarantees because it runs before
     * onCreateView. The views must come from the fragment_re_pay_page layout, where the price view
     * is tv_price.
     */
    public final void bindViews(View view) {
        parentLayout=view.findViewById(R.id.parent_layout);
        subscribeButton=view.findViewById(R.id.subscribe_now);
        closeButton=view.findViewById(R.id.close_button);
        policyText=view.findViewById(R.id.policy);
        priceText=view.findViewById(R.id.tv_price);
        policyText.setMovementMethod(ScrollingMovementMethod.getInstance());
        Animation myAnimation = AnimationUtils.loadAnimation(hostActivity, R.anim.button_jump);
        subscribeButton.startAnimation(myAnimation);
        // Placed after priceText is found, because showPrice writes the price into that view.
        billingManager.showPrice("com.cleaner.month199", priceText);
        // The close button only appears after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        // After 3000 ms on the main thread the close button is shown. Before that, its visibility
        // comes from the layout.
        handler.postDelayed(new Runnable() {
            public void run() {
                closeButton.setVisibility(View.VISIBLE);
            }
        }, 3000);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        purchasePrefs = new Preferences(getActivity());
        billingManager = new BillingManager(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_re_pay_page, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached here because onCreateView has already bound subscribeButton and closeButton.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getHostActivity(),"click", "start_trial4_click");
                // Only stored on the fragment. The static setClickEvent helper can overwrite it
                // from outside.
                clickEvent = "pay_page_5_red_click";
                billingManager.launchPurchaseFlow("com.cleaner.month199");
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getHostActivity(),"click", "pay_close4_click");
                if(getCallback() != null){
                    // Uses onClose, not onFailure, so the host can tell a dismissal apart from a
                    // failed purchase.
                    getCallback().onClose();
                }
            }
        });

    }

    public static String setClickEvent(RePayFragment fragment, String event){
        fragment.clickEvent = event;
        return event;
    }

    public static RePayCallback getCallback() {
        return  callback;
    }
    public static BillingManager getBillingManager(RePayFragment fragment){
        return fragment.billingManager;
    }

    public static ImageView getCloseButton(RePayFragment fragment){
        return fragment.closeButton;
    }

    public interface RePayCallback{
        public void onSuccess();
        public void onFailure();
        public void onClose();
    }
}
