/*
 * Shows one ArticleDetailFragment, chosen by a news URI or a feed id, with a transparent action
 * bar whose share item opens a custom share chooser. onCreate adds the fragment under a tag on a
 * fresh start and looks it up by that tag after a restore. The share handler then reads the title,
 * last share intent and image URL from that fragment.
 */
package tv.revolt.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;

import com.dorvofen.sharecustom.android.ShareCustom;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.fragment.ArticleDetailFragment;

public class SingleArticleDetailActivity extends OverlayActionbarBaseActivity {

    private static final String TAG = "SingleArticleDetailActivity";

    private static final String TAG_ARTICLE_DETAIL_FRAG = "frag_article_detail";
    private static final String EXTRA_NEWS_URI = "news_uri";
    private static final String EXTRA_FEED_ID = "feed_id";

    /**
     * Opens the activity for an article addressed by its content URI.
     */
    public static Intent getIntent(Context caller, Uri newsUri) {
        Intent i = new Intent(caller, SingleArticleDetailActivity.class);
        i.putExtra(EXTRA_NEWS_URI, newsUri);
        return i;
    }

    /**
     * Opens the activity for an article known only by its feed id; onCreate uses it when no URI
     * extra is present.
     */
    public static Intent getIntent(Context caller, String newsFeedId) {
        Intent i = new Intent(caller, SingleArticleDetailActivity.class);
        i.putExtra(EXTRA_FEED_ID, newsFeedId);
        return i;
    }

    private Intent mCurrentShareIntent;
    private ShareActionProvider mShareActionProvider;
    private ArticleDetailFragment mArticleDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_article_detail);
        setupActionBar();
        toggleTransparentActionBar(true);

        Uri newsUri = getIntent().getParcelableExtra(EXTRA_NEWS_URI);
        String feedId = getIntent().getStringExtra(EXTRA_FEED_ID);

        if (savedInstanceState == null) {
            // A URI extra wins over a feed id when both are set.
            if (newsUri != null) {
                mArticleDetailFragment = ArticleDetailFragment.getInstance(newsUri, true);
            } else {
                mArticleDetailFragment = ArticleDetailFragment.getInstance(feedId, true);
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_placeholder, mArticleDetailFragment, TAG_ARTICLE_DETAIL_FRAG)
                    .commit();
        } else {
            // After a restore the fragment manager has already re-added the fragment, so it is
            // found by tag rather than created again.
            mArticleDetailFragment = (ArticleDetailFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAG_ARTICLE_DETAIL_FRAG);
        }
    }

    /**
     * Set up the action bar.
     */
    private void setupActionBar() {
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_item_share:
                // Until the article is loaded there is nothing to share.
                if (mArticleDetailFragment.getCurrentTitle() == null) {
                    return true;
                }
                // Tracking uses the fragment's current title, and then the intent the fragment
                // built last is wrapped in the chooser.
                ArticleDetailFragment.trackShare(mArticleDetailFragment.getCurrentTitle());
                mCurrentShareIntent = mArticleDetailFragment.getLastBuiltShareIntent();

                ShareCustom shareIntentCustom = new ShareCustom(this, mCurrentShareIntent,
                        getString(R.string.share_with));

                // When the fragment has an image URL, it is resolved through the application and
                // attached as an Instagram image.
                if (mArticleDetailFragment.getCurrentImageURL() != null) {
                    shareIntentCustom.withInstagramImage(
                            RevoltApplication.getInstance().getImageUrl(mArticleDetailFragment
                                    .getCurrentImageURL()));
                }
                startActivity(shareIntentCustom.build());
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_frag_article_details, menu);

        MenuItem item = menu.findItem(R.id.menu_item_share);
        // The provider is kept so later setShareIntent calls reach it, and an intent stored before
        // the menu existed is applied now.
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();
        if (mCurrentShareIntent != null) {
            setShareIntent(mCurrentShareIntent);
        }
        return true;
	}

    public void setShareIntent(Intent shareIntent) {
        // The provider is null until the menu is created, which then applies the intent kept here.
        mCurrentShareIntent = shareIntent;
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

}
