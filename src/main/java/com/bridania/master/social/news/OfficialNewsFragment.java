/*
 * Shows the news list for the news feed type id from the active app preferences, under a header
 * with a title and the current date. onResume asks ModelCore for the data set under TAG. load
 * keeps only News items whose feed id matches, sorted newest first. onReady hides the progress
 * bar, shows the empty layout when nothing matched, and binds a new NewsAdapter on each delivery,
 * pausing the old one first. Tapping an item opens NewsDetailActivity and records the item as read
 * in the NEWS_PREFS shared preferences.
 */
package com.bridania.master.social.news;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseListFragment;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.News;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.modelcore.dataset.DataSet;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.TimeUtils;
import com.bridania.master.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OfficialNewsFragment extends BaseListFragment implements DataSet.DataSetLoader {

    public static final String TAG = "OfficialNewsFragment";

    public final static String ARG_EXCLUDE_PUSH = "EXCLUDE_PUSH";

    public final static String PREFS_NAME = "NEWS_PREFS";
    public final static String PREFS_KEY = "news_id_";

    /**
     * Opened in onViewCreated. onListItemClick writes a true flag here under PREFS_KEY plus the
     * news id.
     */
    public SharedPreferences mPrefs;

    private NewsAdapter adapter;

    private View header;

    /**
     * Set by the first onReady, so a view recreated after that does not show the progress bar
     * again.
     */
    private boolean loaded = false;
    
    private LinearLayout emptyLayout;

    private ProgressBar progressBar;

    public OfficialNewsFragment() {
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent here and added to the list in onViewCreated.
        header = inflater.inflate(R.layout.news_header, null);
        return inflater.inflate(R.layout.news_activity, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        if(loaded == false){
            progressBar.setVisibility(View.VISIBLE);
        }

        mPrefs = getActivity().getSharedPreferences(PREFS_NAME, 0);
        
        // Any adapter kept from an earlier view is detached before addHeaderView and reattached
        // after it. ListView before API 19 throws when a header is added after an adapter is set.
        ListAdapter existingAdapter = null;
        if(getListAdapter() != null){
            existingAdapter = getListAdapter();
            setListAdapter(null);
        }
        
        String newsTitle = "";
        
        // Without custom overlay text, the year of the current festival time is placed between the
        // title and its postfix.
        if(!PreferencesFactory.getActiveAppPreferences().showCustomNewsOverlayText()){
            newsTitle =  getString(R.string.news_header_title) + " " + Utils.getYear(TimeUtils.getCurrentUserTimeAsFestivalTime()) + " " + getString(R.string.news_header_title_postfix);
        }
        else{
            newsTitle = getString(R.string.news_header_title);
        }
        
        // Utils.getNewsDate takes seconds, hence the division of the millisecond clock by 1000.
        String newsDate = Utils.getNewsDate(System.currentTimeMillis() / 1000);
        newsHeaderTitle = (TextView) getHeader().findViewById(R.id.header_title_text);
        newsHeaderTitle.setText(newsTitle);
        newsHeaderDetail = (TextView) getHeader().findViewById(R.id.header_detail_text);
        newsHeaderDetail.setText(newsDate);
        // The header is added as not selectable. The same title and date are then written into the
        // empty view so it matches the header when the list has no items.
        getListView().addHeaderView(getHeader(), null, false);
        newsHeaderTitle = (TextView) getListView().getEmptyView().findViewById(R.id.header_title_text);
        newsHeaderTitle.setText(newsTitle);
        newsHeaderDetail = (TextView) getListView().getEmptyView().findViewById(R.id.header_detail_text);
        newsHeaderDetail.setText(newsDate);
        
        if(existingAdapter != null){
            setListAdapter(existingAdapter);
        }
    }
    
    @Override
    public void onPause() {
        // Forwards the fragment's pause to the adapter, pairing with the onResume call made when
        // that adapter was bound.
        if (adapter != null) {
            adapter.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
        // Requested on every resume, so the list reloads each time the screen returns.
        ModelCore.getCore().requestDataSet(TAG, this);
        
        super.onResume();
        AnalyticsManagerVersion4.trackScreenView(getActivity(), "News & Social: News");
    }

    protected TextView newsHeaderTitle, newsHeaderDetail;

    protected View getHeader() {
        return header;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        // id is the adapter's item id, not the list position, which the header shifts by one.
        intent.putExtra("news_id", id);
        startActivity(intent);
        // For news id 42 this stores true under news_id_42, and commit writes it synchronously.
        mPrefs.edit().putBoolean(PREFS_KEY + id, true).commit();
    }

    /*
     * DataSetLoader
     */
    @Override
    public DataSet load() {
        ModelCore core = ModelCore.getCore();
        NewsAdapter.NewsDataSet dataSet = new NewsAdapter.NewsDataSet();
        List<Long> ids = ModelQueries.getAllNews();
        long newsFeedId = PreferencesFactory.getActiveAppPreferences().getNewsFeedTypeId();
        for (long id : ids) {
            try {            
                News news = (News) core.requestModel(Model.ModelType.NEWS, id);
                // The feed id is boxed to compare against the preference id. Items from other
                // feeds, and ids whose request throws, are left out.
                if(Long.valueOf(news.getFeedId()).equals(newsFeedId)){
                    dataSet.list.add(news);
                }
            } catch (Exception e) {}
        }
        Collections.sort(dataSet.list, new Comparator<News>() {

            @Override
            public int compare(News lhs, News rhs) {
                // Newest first.
                return Long.compare(rhs.getCreatedDate(), lhs.getCreatedDate());
            }
        });

        return dataSet;
    }

    @Override
    public DataSet reload(DataSet dataSet) {
        return load();
    }

    @Override
    public void onReady(DataSet dataSet) {

        // May be called after the fragment is detached from its activity
        if (getActivity() == null)
            return;
        
        progressBar.setVisibility(View.GONE);
        loaded = true;
        // Got data
        NewsAdapter.NewsDataSet newsDataSet = (NewsAdapter.NewsDataSet) dataSet;
        // The empty layout is shown when no items matched.
        if(newsDataSet.list.size() == 0){
            emptyLayout.setVisibility(View.VISIBLE);
        } 
        
        // The old adapter is paused before it is replaced and the new one is resumed, keeping each
        // adapter's onResume and onPause calls paired.
        if (adapter != null) {
            adapter.onPause();
        }

        adapter = new NewsAdapter(getActivity(), newsDataSet);
        adapter.onResume();
        setListAdapter(adapter);
    }

    @Override
    public void process(DataSet dataSet, Object value) {
    }

}
