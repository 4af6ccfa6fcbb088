package app.ads;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of every screen: a FragmentActivity, so the screens can show the paywall fragments.
 */
public class AppBaseActivity extends FragmentActivity {
}
