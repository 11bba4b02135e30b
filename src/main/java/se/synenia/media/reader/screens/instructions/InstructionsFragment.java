/*
 * Shows the first-run introduction: a swipeable set of help pages with dot indicators, plus a
 * welcome panel that appears only until the user taps its start button. onCreateView inflates the
 * layout with the intro theme and keeps the root in the view field; onViewCreated then runs
 * setupContent, which wires the pager and decides between the welcome panel and the dismiss
 * button. Tapping the welcome button stores the started-before flag and fades the panel out and
 * the dismiss button in. Tapping the dismiss button asks a StartPageActivity host to remove this
 * fragment.
 */
package se.synenia.media.reader.screens.instructions;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.widget.DotIndicator;

public class InstructionsFragment extends Fragment {
    /**
     * Root view from onCreateView; every setup method looks up its children here, so setup must
     * not run before inflation.
     */
    private View view;

    public InstructionsFragment() {
        super();
    }

    private void setupContent() {
        setupViewPager();
        final Button dismissButton = view.findViewById(R.id.dismiss_button);
        final DotIndicator dotIndicator = view.findViewById(R.id.dot_indicator);

        // When the flag is not set, the welcome panel stays and the dismiss button waits for the
        // welcome button's fade-in.
        if (!Preferences.hasAppStartedBefore()) {
            setupWelcomeView();
        } else {
            // Not the first initialization, cancel introduction
            view.findViewById(R.id.welcome_view).setVisibility(View.GONE);
            dismissButton.setAlpha(1.0f);
            dismissButton.setVisibility(View.VISIBLE);
        }

        // Runs after setupViewPager has set the number of dots, so dot 0 is marked without
        // animation to match the pager's first page.
        dotIndicator.setCurrentDot(0, false);

        dismissButton.setTypeface(Font.LATO.getTypeface(getActivity().getApplicationContext(), FontWeight.REGULAR));
        dismissButton.setOnClickListener(v -> {
            // Other hosts get no reaction to the click.
            if (getActivity() instanceof StartPageActivity) {
                ((StartPageActivity)getActivity()).startRemoveInstructionsFragmentFlow();
            }
        });
    }

    private void setupViewPager() {
        // The child fragment manager owns the page fragments, so they belong to this fragment
        // rather than the activity.
        final OnBoardingPagerAdapter adapter = new OnBoardingPagerAdapter(getChildFragmentManager());
        final DotIndicator dotIndicator = view.findViewById(R.id.dot_indicator);

        ViewPager viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the highlighted dot in step with the pager, with animation, whether the
                // page changed by swipe or by code.
                dotIndicator.setCurrentDot(i, true);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // One dot per page, taken from the adapter, so adding a slide there adds a dot here.
        dotIndicator.setNumberOfDots(adapter.getCount());
    }

    private void setupWelcomeView() {
        final View welcomeView = view.findViewById(R.id.welcome_view);

        TextView explanationBodyText = welcomeView.findViewById(R.id.body_text_view);
        TextView explanationHeader = welcomeView.findViewById(R.id.header_text_view);
        Button welcomeViewDismissButton = welcomeView.findViewById(R.id.get_started_button);

        Typeface font = Font.LATO.getTypeface(getActivity().getApplicationContext(), FontWeight.REGULAR);
        explanationBodyText.setTypeface(font);
        explanationHeader.setTypeface(font);

        explanationHeader.setText(getString(R.string.welcome_view_welcome, getString(R.string.app_name)));

        welcomeViewDismissButton.setOnClickListener(v -> {
            // The flag is written between beginWriting and endWriting before any animation starts.
            Preferences.beginWriting();
            Preferences.setAppStartedBefore(true);
            Preferences.endWriting();

            final Button dismissButton = view.findViewById(R.id.dismiss_button);
            // The start action makes the button visible as the fade begins, so the fade from its
            // current alpha to 1 can be seen.
            dismissButton.animate().alpha(1.0f).withStartAction(() -> dismissButton.setVisibility(View.VISIBLE));
            // Hiding with GONE only after the fade ends keeps the panel visible during the
            // animation and then removes it from layout and touch handling.
            welcomeView.animate().alpha(0.0f).withEndAction(() -> welcomeView.setVisibility(View.GONE));
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout with the intro theme.
        layoutInflater = layoutInflater.cloneInContext(new ContextThemeWrapper(getActivity(),
                R.style.Theme_AppCompat_Light_NoActionBar_StartPage_Intro));
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = layoutInflater.inflate(R.layout.activity_instructions, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupContent uses the view field, which holds the same root that onCreateView returned
        // and that is passed in here.
        setupContent();
    }
}
