/*
 * Shows the two tutorial pages in a ViewPager with one button. The button moves to the next page,
 * or on the last page calls done. updateButton relabels it from the current page, both at start
 * and on every page change.
 */
package lt.lanlelin.luminor.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.ActivitySplash;
import lt.lanlelin.luminor.adapters.FragmentListAdapter;

/**
 * The tutorial's two pages: the steps to start and the security notes. Finished from the first
 * start ("StartNewActivity", default true) it marks the tutorials seen and hands back to the
 * splash; opened from the drawer it just closes.
 */
public class ActivityTutorial extends FragmentActivity {

    private ViewPager pager;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Page order follows the order of the addFragment calls.
        FragmentListAdapter adapter = new FragmentListAdapter(getSupportFragmentManager());
        adapter.addFragment(new TutorialListFragment());
        adapter.addFragment(new TutorialInfoFragment());
        pager = findViewById(R.id.tutorial_pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton();
            }
        });

        nextButton = findViewById(R.id.tutorial_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two pages, page 0 advances to page 1 and page 1 ends the tutorial.
                if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    done();
                }
            }
        });
        // Sets the first label, because onPageSelected does not fire for the initial page.
        updateButton();
    }

    private void updateButton() {
        boolean last = pager.getCurrentItem() == pager.getAdapter().getCount() - 1;
        nextButton.setText(AppContext.getInstance().getLocalizedText(last ? R.string.tutorial_done : R.string.tutorial_next));
    }

    private void done() {
        // A missing extra counts as true, so only an intent that sets it to false skips the
        // marking and the splash.
        if (getIntent().getBooleanExtra("StartNewActivity", true)) {
            AppUserSettings.getInstance().setTutorialSeen(true);
            AppUserSettings.getInstance().setWalletsTutorialSeen(true);
            startActivity(new Intent(this, ActivitySplash.class));
        }
        // Runs in both cases and removes the tutorial from the back stack.
        finish();
    }
}
