/*
 * Onboarding screen that shows one OnboardingFragment per entry of pageColors in a ViewPager with
 * a dots indicator. Each page change records the page, colors the status bar from that page's
 * entry, and shows the done button only on the last page and the skip button on the others. Done
 * stores ONBOARD_DONE in the PREFERENCES_FILE preferences and then finishes with RESULT_OK, while
 * skip finishes with RESULT_OK without storing it. The back button is ignored.
 */
package kr.co.obbelix.udlink.activity.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.onboarding.OnboardingFragment;
import kr.co.obbelix.udlink.util.Utils;

public class OnBoardActivity extends AppCompatActivity {
    private ViewPager viewPager;
    OnBoardPagerAdapter pagerAdapter;

    /**
     * Index of the page last reported by onPageSelected.
     */
    int currentPage;

    Button skipButton;
    Button doneButton;

    /**
     * Color resource ids, one per page; the array's length sets the page count and the last-page
     * index.
     */
    int[] pageColors = {R.color.onboarding_1, R.color.onboarding_2, R.color.onboarding_3, R.color.onboarding_4};

    public class OnBoardPagerAdapter extends FragmentPagerAdapter {

        public OnBoardPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter reuses fragments already added to the manager, so a new
            // instance is built only for a page that has none yet.
            return OnboardingFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return pageColors.length;
        }
    }

    @Override
    public void onBackPressed() {

    }


    /**
     * Takes a color resource id, not a color value, and resolves it through the resources.
     */
    public void applyStatusBarColor(int color) {
        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.setStatusBarColor(getResources().getColor(color));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);

        try {
            // The bool resource chooses a sensor-driven portrait or landscape lock; any failure,
            // such as a missing resource, goes to HLDS.onError and leaves the default orientation.
            boolean isPortrait = getResources().getBoolean(R.bool.portrait_mode);
            if (isPortrait) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        catch(Exception ex) {
            HLDS.onError(ex);
        }

        // The first page's color is applied directly, before any page change is reported.
        applyStatusBarColor(pageColors[0]);

        pagerAdapter = new OnBoardPagerAdapter(getSupportFragmentManager());
        skipButton = findViewById(R.id.intro_btn_skip);
        doneButton = findViewById(R.id.btnOnboardingDone);

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Change status bar color to suit current page
                currentPage = position;

                // With four colors the last index is 3, so done shows only at position 3 and skip
                // at positions 0 to 2, and focus moves to done on arrival.
                doneButton.setVisibility(Utils.toVisibility(position ==pageColors.length - 1));
                skipButton.setVisibility(Utils.toVisibility(position != pageColors.length - 1));

                if (position == pageColors.length - 1) {
                    doneButton.requestFocus();
                }

                applyStatusBarColor(pageColors[position]);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // apply writes the preference in the background, so the flag may still be pending
                // when finish runs.
                SharedPreferences pref = getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE);
                pref.edit().putBoolean("ONBOARD_DONE", true).apply();

                setResult(RESULT_OK);
                finish();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        // The indicator follows the same pager and shows one dot per page.
        DotsIndicator dotsIndicator = findViewById(R.id.dots_indicator);
        dotsIndicator.setViewPager(viewPager);


    }
}
