package com.bridania.master.social.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.model.News;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;

/**
 * This activity hosts the NewsDetailFragment, whose WebView shows news data.
 */
public class NewsDetailActivity extends BaseActivity {

    public static final String TAG      = "NewsDetailActivity";
    public static final String NEWS_ID  = "news_id";

    public static final String SHOW_TITLE = "showTitle";

    public static final String EXTRA_GARMEVEL_CONTENT_TYPE = "garmevel_content_type";
    public static final String EXTRA_GARMEVEL_CONTENT_URL  = "garmevel_content_url";

    public static Intent createIntent(Context context, long newsItemId) {
        Intent intent = new Intent(context, NewsDetailActivity.class);
        intent.putExtra(NEWS_ID, newsItemId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDrawerAllEnabled(false);

        Intent launchingIntent = getIntent();
        // A missing id falls back to 0.
        long newsId = launchingIntent.getLongExtra(NEWS_ID, 0);

        try {
            // The fragment is added only when the model exists; otherwise, or on an exception, the
            // screen stays empty. A recreated activity gets its fragment back from the manager.
            News news = (News) ModelCore.getCore().requestModel(Model.ModelType.NEWS, newsId);
            if(news != null && savedInstanceState == null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The fragment looks the news item up again by id.
                if (launchingIntent.hasExtra(EXTRA_GARMEVEL_CONTENT_TYPE)) {
                    GarmevelNewsDetailFragment garmevelFragment = new GarmevelNewsDetailFragment();
                    garmevelFragment.setArguments(launchingIntent.getExtras());
                    transaction.add(R.id.content_frame, garmevelFragment);
                } else {
                    NewsDetailFragment newsDetailFragment = NewsDetailFragment.newInstance(newsId);
                    transaction.add(R.id.content_frame, newsDetailFragment);
                }
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
