/*
 * Loads every notification and feed through ModelQueries and ModelCore, sorts the notifications
 * newest first, and shows them through a NotificationsAdapter. onResume asks ModelCore for the
 * data set under TAG with this fragment as loader. load and reload build a fresh
 * NewsAdapter.NewsDataSet, and onReady binds it, creating the adapter once and swapping data on
 * later calls. Once the list is bound, all notifications are marked read.
 */
package com.bridania.master.social.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridania.master.R;
import com.bridania.master.base.BaseListFragment;
import com.bridania.master.model.Feed;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.News;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.modelcore.dataset.DataSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationsFragment extends BaseListFragment implements DataSet.DataSetLoader {

    public static final String TAG = "NotificationsFragment";

    private NotificationsAdapter adapter;

    public NotificationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notifications_fragment, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        ModelCore.getCore().requestDataSet(TAG, this);

    }

    public void process(DataSet dataSet, Object value) {

    }

    @Override
    public DataSet load() {

        ModelCore.purgeCache();
        ModelCore core = ModelCore.getCore();
        NewsAdapter.NewsDataSet dataSet = new NewsAdapter.NewsDataSet();
        List<Long> ids = ModelQueries.getAllNotifications();
        List<Long> feedIds = ModelQueries.getAllFeeds();
        // Any id whose model request throws is skipped, so the list can hold fewer items than
        // there are ids.
        for (long id : ids) {
            try {            
                News news = (News) core.requestModel(Model.ModelType.NEWS, id);
                dataSet.list.add(news);
            } catch (Exception e) {}
        }
        // Sorted by created date, descending: items created at 300 and 500 end up with the 500
        // item first.
        Collections.sort(dataSet.list, new Comparator<News>() {

            @Override
            public int compare(News lhs, News rhs) {
                // Newest first.
                return Long.compare(rhs.getCreatedDate(), lhs.getCreatedDate());
            }
        });

        for (long id : feedIds) {
            Feed feed;
            try {
                feed = (Feed) core.requestModel(Model.ModelType.FEED, id);
            } catch (Exception e) { continue; }
            String dispName = feed.getName();
            // Only a feed named Push gets a different label, BREAKING NEWS. Every other name,
            // including News, maps to News, and feeds that fail to load get no entry in feedNames.
            if(dispName.equals("News")){
                dispName = "News";
            }else if(dispName.equals("Push")){
                dispName = "BREAKING NEWS";
            }else{
                dispName = "News";
            }
            dataSet.feedNames.put(feed.getId(), dispName);
        }

        return dataSet;
    }

    @Override
    public DataSet reload(DataSet dataSet) {

        // Reloading ignores the previous data set and rebuilds everything from the queries.
        return load();
    }

    @Override
    public void onReady(DataSet dataSet) {
        // May be called after the fragment is detached from its activity
        if (getActivity() == null)
            return;

        // Got data
        NewsAdapter.NewsDataSet newsDataSet = (NewsAdapter.NewsDataSet) dataSet;

        // The adapter is created only on the first delivery. Later loads swap its data and redraw.
        if (adapter == null) {
            adapter = new NotificationsAdapter(getActivity(), newsDataSet);
            setListAdapter(adapter);

        } else {
            adapter.setData(newsDataSet);
            adapter.notifyDataSetChanged();
        }
        
        // Runs after each delivered load is bound, so every notification present at that point is
        // marked read.
        ModelQueries.setAllNotificationsToRead();
    }

}
