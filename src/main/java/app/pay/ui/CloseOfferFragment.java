/*
 * Shows a closing offer screen with no billing of its own, where every tap ends with
 * CloseOfferListener.onDismiss. newInstance stores the activity and listener in static fields
 * shared by all instances. initViews reads that activity to load the button animation, so
 * newInstance must run before the view is created. onCreateView inflates the layout and binds the
 * views, onViewCreated then attaches the click handlers, and the close button is revealed after
 * three seconds.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.analytics.Analytics;

import com.helper.cd.R;

public class CloseOfferFragment extends Fragment {
    public static String TAG = "PayPage3Fragment";
    /**
     * Static and shared by all instances; set by newInstance and read when loading the animation
     * and logging clicks.
     */
    public static Activity activity;
    public FrameLayout parentLayout;
    public FrameLayout subscribeButton, areaLayout;
    public ImageView closeButton;
    public TextView scratchArea, policyText;
    /**
     * Static listener; a null value is tolerated because every click handler checks it before
     * calling onDismiss.
     */
    public static CloseOfferListener listener;

    public CloseOfferFragment() {
    }

    public static Activity getStoredActivity(){
        return activity;
    }

    public static CloseOfferListener getListener(){
        return listener;
    }

    public static ImageView getCloseButton(CloseOfferFragment closeOfferFragment){
        return closeOfferFragment.closeButton;
    }

    /**
     * Keeps the activity and listener in static fields instead of fragment arguments, so the most
     * recent call decides them for every instance.
     */
    public static CloseOfferFragment newInstance(Activity act, CloseOfferListener scratchCallback) {
        CloseOfferFragment fragment = new CloseOfferFragment();
        activity = act;
        listener = scratchCallback;
        return fragment;
    }

    /**
     * onViewCreated attaches listeners to every clickable view found here, so it relies on this
     * having run first in onCreateView.
     */
    public final void initViews(View view) {
        closeButton = view.findViewById(R.id.close_button);
        subscribeButton = view.findViewById(R.id.subscribe_now);
        policyText = view.findViewById(R.id.policy);
        scratchArea = view.findViewById(R.id.scratch_area);
        policyText.setMovementMethod(ScrollingMovementMethod.getInstance());
        parentLayout = view.findViewById(R.id.parent_layout);

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.button_jump);
        subscribeButton.startAnimation(animation);

        areaLayout = view.findViewById(R.id.area);

        // Posted on the main looper so the visibility change runs on the UI thread after the
        // delay.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Show the close button
                getCloseButton(CloseOfferFragment.this).setVisibility(View.VISIBLE);
            }
        }, 3000); // Delay of 3000 milliseconds (3 seconds)
    }

    // Lifecycle methods
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pay_page_3, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The subscribe button, the area layout and the scratch text all log the same
        // "raffle_click" event and dismiss, so the three act as one tap target.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getStoredActivity(), "click", "raffle_click");
                if (getListener() != null) listener.onDismiss();
            }
        });

        areaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getStoredActivity(), "click", "raffle_click");
                if (getListener() != null) listener.onDismiss();
            }
        });

        scratchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getStoredActivity(), "click", "raffle_click");
                if (getListener() != null) listener.onDismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing dismisses without logging anything, the only path here with no analytics
                // event.
                if (getListener() != null) listener.onDismiss();
            }
        });
    }

    public interface CloseOfferListener {
        void onDismiss();
    }
}
