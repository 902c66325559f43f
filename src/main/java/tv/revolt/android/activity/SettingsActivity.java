/*
 * Hosts SettingsFragment in the placeholder view, under an action bar with Up enabled and a
 * custom-font title. The fragment is added only on a fresh start, since a restored activity
 * already has it. Up pops the fragment back stack while it has entries and otherwise navigates up
 * to the parent, and each time the back stack empties the action bar is set up again.
 */
package tv.revolt.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;

import tv.revolt.android.R;
import tv.revolt.android.fragment.SettingsFragment;
import tv.revolt.android.util.CustomFont;

public class SettingsActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

    private static final String TAG_FRAG_SETTINGS = "frag_settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setupActionBar();

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_placeholder, SettingsFragment.getInstance(),
                            TAG_FRAG_SETTINGS)
                    .commit();
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this screen adds no menu items.
        return true;
    }

    /**
     * Set up the action bar.
     */
    private void setupActionBar() {
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        SpannableString title = new SpannableString("SETTINGS");
        // The font span covers the whole title, from index 0 to its length.
        title.setSpan(new CustomFont(this), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(title);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackStackChanged() {
        // Re-draw the action bar once we're back at the root.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setupActionBar();
        }
    }

}
