/*
 * Runs a six-page intro tutorial in a ViewPager2 and routes the user onward when it ends. onCreate
 * picks one of three layouts by screen height, attaches the nested adapter, and wires the skip and
 * next controls to listeners that are given this activity. The adapter builds one fragment per
 * page from a heading drawable and an image drawable. routeAfterTutorial is the exit path: it
 * starts either LastThingActivity or ConnectActivity as a new, cleared task, and uses the
 * redirected flag so the first target is chosen at most once per instance.
 */
package com.obdator.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import app.prefs.VpnPref;
import app.ui.TutorialFragment;
import app.ui.TutorialNextClickListener;
import app.ui.TutorialSkipClickListener;

public class TutorialActivity extends FragmentActivity {

    public ViewPager2 pager;
    /**
     * A boxed Boolean that is read and set only inside routeAfterTutorial, while holding the
     * activity's lock.
     */
    public Boolean redirected = false;

    // ===============================================================================
    //
    // Start of adapter for pager
    //
    // ===============================================================================
    public static final class TutorialPagerAdapter extends FragmentStateAdapter {
        public TutorialPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        /**
         * Maps a page index to its heading and image drawables. Any index other than 1 to 5 falls
         * to the default case, which shows the intro page and passes position 0 to the fragment.
         */
        @Override
        public final Fragment createFragment(int position) {
            int headingRid;
            int imageRid;
            switch (position)
            {
                default:
                    headingRid = R.drawable.edu_intro_heading;
                    imageRid = R.drawable.speed_falcon;
                    position = 0;
                    break;
                case 1:
                    headingRid = R.drawable.edu_5g_heading;
                    imageRid = R.drawable.plaid_5g_falcon;
                    break;
                case 2:
                    headingRid = R.drawable.edu_roaming_heading;
                    imageRid = R.drawable.link_roaming;
                    break;
                case 3:
                    headingRid = R.drawable.edu_security_heading;
                    imageRid = R.drawable.ultimate_security;
                    break;
                case 4:
                    headingRid = R.drawable.edu_speedy_heading;
                    imageRid = R.drawable.flying_falcon;
                    break;
                case 5:
                    headingRid = R.drawable.edu_power_heading;
                    imageRid = R.drawable.happy_battery;
                    break;
            }
            return TutorialFragment.newInstance(headingRid, imageRid, position);
        }

        @Override
        public final int getItemCount() {
            // Keeps ViewPager2 positions within 0 to 5, which matches the cases in createFragment.
            return 6;
        }
    }
    // ===============================================================================
    //
    // End of TutorialPagerAdapter class
    //
    // ===============================================================================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /* Initialize the essential layout parts */
        try {
            int height = getResources().getConfiguration().screenHeightDp;

            // Three height bands choose the layout: for example, 600 dp uses tutorial_h620, 700 dp
            // uses tutorial_h720, and 800 dp uses the default tutorial layout.
            if (height <= 620) {
                setContentView(R.layout.tutorial_h620);
            } else if (height <= 720) {
                setContentView(R.layout.tutorial_h720);
            } else {
                setContentView(R.layout.tutorial);
            }
        } catch (Exception e) {
            VPNApplicationImpl.log.error(e, "Unable to initialize tutorial activity");
            // Returning here leaves pager null and attaches no button listeners.
            return;
        }

        this.pager = findViewById(R.id.tutorialPager);

        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(this);
        this.pager.setAdapter(pagerAdapter);
        // Passing false jumps straight to the first page without a scroll animation.
        pager.setCurrentItem(0, false);
        pager.setClipToPadding(true);

        TextView skipButton = this.findViewById(R.id.tutorialSkip);
        skipButton.setClickable(true);
        skipButton.setEnabled(true);
        skipButton.setOnClickListener(new TutorialSkipClickListener(this));

        Button nextButton = this.findViewById(R.id.tutorialNext);
        nextButton.setEnabled(true);
        nextButton.setOnClickListener(new TutorialNextClickListener(this));
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Synchronizing on the activity makes the check and the set of redirected one step, so two
     * overlapping calls cannot both take the LastThingActivity branch.
     */
    public static void routeAfterTutorial(TutorialActivity activity) {
        synchronized (activity) {
            Intent intent;
            // LastThingActivity is chosen only while PREPARED is false and no earlier call has
            // redirected. Any later call goes to ConnectActivity, even if PREPARED is still false.
            if (!activity.redirected && !VpnPref.PREPARED.getBoolean()) {
                activity.redirected = true;
                intent = new Intent(activity, LastThingActivity.class);
                // NEW_TASK combined with CLEAR_TASK clears the existing task before the new
                // activity starts, so the tutorial does not stay on the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            } else {
                intent = new Intent(activity, ConnectActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
        }
    }
}
