/*
 * Hosts a three-page swipeable intro with a position indicator and a Facebook login area whose
 * buttons follow the stored login state. updateLoginButtons switches between the skip and Facebook
 * login buttons and a single continue button; it runs once the views are bound, after a Facebook
 * login finishes, and whenever the fragment becomes visible to the user with a view present. When
 * the host activity is an OnboardingActivity, onAttach captures it as the OnboardingListener, and
 * both skip and continue log an analytics event and call onClickNext; in any other host those two
 * buttons get no click listener here.
 */
package com.bridania.master.livestory;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.facebook.FacebookFragment;
import com.bridania.master.onboarding.OnboardingActivity;
import com.bridania.master.onboarding.OnboardingListener;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.view.FestButton;

public class LiveStorySetupFragment extends Fragment {
    private static final String TAG = LiveStorySetupFragment.class.getSimpleName();

    private ImageView positionIndicator;
    private RelativeLayout facebookLoginButton;
    private TextView skipButton;
    private FestButton continueButton;

    /**
     * Set only in onAttach and only for an OnboardingActivity host; it stays null elsewhere, which
     * is why the skip and continue listeners that call it are installed only in that case.
     */
    private OnboardingListener listener;


    public LiveStorySetupFragment() {
        //empty constructor
    }

    public static LiveStorySetupFragment newInstance() {
        return new LiveStorySetupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container; the fragment framework adds the returned view
        // itself.
        View root = inflater.inflate(R.layout.livestory_welcome_layout, container, false);

        return root;
    }

    /**
     * Before the fragment is attached getActivity() is null, and instanceof on null yields false,
     * so this reports false then.
     */
    public boolean isOnboarding() {
        return getActivity() instanceof OnboardingActivity;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        facebookLoginButton = root.findViewById(R.id.facebook_login_btn);
        positionIndicator = root.findViewById(R.id.position_indicator);
        skipButton = root.findViewById(R.id.skip_button);
        continueButton = root.findViewById(R.id.continue_btn);

        ViewPager pager = root.findViewById(R.id.pager);
        pager.setAdapter(new OnboardingPagerAdapter());

        final FacebookFragment facebookFragment = FacebookFragment.getInstance(getFragmentManager());
        // Must run after the four button fields are bound above, since it changes their
        // visibility.
        updateLoginButtons();
        if (isOnboarding()) {
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsManagerVersion4.trackEvent(getContext(),
                            getString(R.string.analytics_category_livestory_onboarding_skip),
                            getString(R.string.analytics_action_livestory_onboarding_skip),
                            getString(R.string.analytics_label_livestory_onboarding_skip));
                    listener.onClickNext();
                }
            });
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsManagerVersion4.trackEvent(getContext(),
                            getString(R.string.analytics_category_livestory_onboarding_skip),
                            getString(R.string.analytics_action_livestory_onboarding_skip),
                            getString(R.string.analytics_label_livestory_onboarding_skip));
                    listener.onClickNext();
                }
            });
        }
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a finished login refreshes the buttons; a cancel or error leaves the
                // current visibility as it was.
                facebookFragment.loginWithCallback(new FacebookFragment.FacebookCallbackListener() {
                    @Override
                    public void onFinished() {
                        updateLoginButtons();
                    }

                    @Override
                    public void onCanceled() {
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled passes the index of the leftmost page currently shown, so while
                // dragging from page 0 to page 1 it keeps reporting 0 until page 1 settles,
                // whereas dragging back from 1 to 0 reports 0 at once. Only 0 to 2 occur because
                // the adapter has three pages.
                switch (position) {
                    case 0:
                        positionIndicator.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.progress_indicator_1, null));
                        break;
                    case 1:
                        positionIndicator.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.progress_indicator_2, null));
                        break;
                    case 2:
                        positionIndicator.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.progress_indicator_3, null));
                        break;
                    case 3:
                    default:
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Logged in: only continue shows. Not logged in: skip and the Facebook login button show and
     * continue hides. The flag is read from the active social preferences on each call, so each
     * call reflects the current stored state.
     */
    private void updateLoginButtons() {
        if (PreferencesFactory.getActiveSocialPreferences().isFacebookLoggedIn()) {
            continueButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.GONE);
            facebookLoginButton.setVisibility(View.GONE);
        } else {
            continueButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.VISIBLE);
            facebookLoginButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cast failure is rethrown with the activity's description, so an OnboardingActivity host
     * that is not an OnboardingListener fails at attach time rather than on a later click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (isOnboarding()) {
            try {
                listener = (OnboardingListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnboardingListener");
            }
        }
    }

    /**
     * The screen name reported depends on the host: the onboarding name inside OnboardingActivity,
     * the feature onboarding name anywhere else.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isOnboarding()) {
            AnalyticsManagerVersion4.trackScreenView(getActivity(), getString(R.string.livestory_onboarding));
        } else {
            AnalyticsManagerVersion4.trackScreenView(getActivity(), getString(R.string.livestory_feature_onboarding));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Recheck login state when the page becomes visible in a parent pager, since login may
        // have changed while it was off screen. Before the view exists, onViewCreated does it.
        if (isVisibleToUser && getView() != null) {
            updateLoginButtons();
        }
    }

    /**
     * Builds the three intro pages on demand: each page's view is inflated, added to the container
     * and returned as its own key, which is why isViewFromObject is a plain identity check and
     * destroyItem removes that same object as a view.
     */
    private final class OnboardingPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup root = null;
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // getCount returns 3, so only positions 0 to 2 arrive; any other position would leave
            // root null.
            switch (position) {
                case 0:
                    root = (ViewGroup) inflater.
                            inflate(R.layout.livestory_onboarding_screen_1_layout, container, false);

                    break;
                case 1:
                    root = (ViewGroup) inflater.
                            inflate(R.layout.livestory_onboarding_screen_2_layout, container, false);

                    break;
                case 2:
                    root = (ViewGroup) inflater.
                            inflate(R.layout.livestory_onboarding_screen_3_layout, container, false);

                    break;
            }

            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
