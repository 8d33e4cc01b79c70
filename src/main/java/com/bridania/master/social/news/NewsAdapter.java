/*
 * Adapts a NewsDataSet's list to list rows. Each row inflates the notification item layout with
 * its icon hidden and fills in the title, a formatted date and HTML-stripped text. Whether a row
 * counts as read is looked up per row in the SharedPreferences file that OfficialNewsFragment
 * writes, and that sets the text colors and the message's weight.
 */
package com.bridania.master.social.news;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.adapter.LifeCycleAdapter;
import com.bridania.master.model.News;
import com.bridania.master.modelcore.dataset.DataSet;
import com.bridania.master.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The official-news rows: title, date and text, bold until the item was opened from the list.
 */
public class NewsAdapter extends LifeCycleAdapter {

    private final Activity activity;
    /**
     * Read on every call rather than copied, so the count and the items follow whatever the list
     * holds at that moment.
     */
    private final NewsDataSet dataSet;

    public NewsAdapter(Activity activity, NewsDataSet dataSet) {
        this.activity = activity;
        this.dataSet = dataSet;
    }

    @Override
    public int getCount() {
        return dataSet.list.size();
    }

    @Override
    public News getItem(int position) {
        return dataSet.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the news id, so list click callbacks receive the news id directly.
        return dataSet.list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A layout is inflated only when no recycled row is offered. The icon is hidden once here
        // because recycled rows come from this adapter with it already gone.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.notification_item, parent, false);
            convertView.findViewById(R.id.notifications_icon).setVisibility(View.GONE);
        }
        News news = getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.notifications_title);
        TextView message = (TextView) convertView.findViewById(R.id.notifications_msg);
        title.setText(news.getTitle());
        ((TextView) convertView.findViewById(R.id.notifications_time)).setText(Utils.getNewsArticleDate(news.getCreatedDate()));
        message.setText(Utils.stripHtml(news.getText()));

        // Rows opened from the list are recorded by OfficialNewsFragment.
        SharedPreferences prefs = activity.getSharedPreferences(OfficialNewsFragment.PREFS_NAME, 0);
        // The key is PREFS_KEY with the id appended, so news id 42 looks up PREFS_KEY followed by
        // "42". A missing key means unread.
        boolean read = prefs.getBoolean(OfficialNewsFragment.PREFS_KEY + news.getId(), false);
        int color = activity.getResources().getColor(read ? R.color.notification_read_text : R.color.notification_unread_text);
        title.setTextColor(color);
        message.setTextColor(color);
        // Only the message changes weight; the title changes color only. A null typeface with a
        // style derives from the default typeface.
        message.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
        return convertView;
    }

    public static class NewsDataSet implements DataSet {
        public List<News> list = new ArrayList<>();
        public Map<Long, String> feedNames = new HashMap<>();
    }
}
