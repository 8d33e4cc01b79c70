/*
 * Binds a NewsAdapter.NewsDataSet list of News items to notification rows in a ListView. getView
 * reuses row views through a ViewHolder kept in the view tag and styles unread items bold. It
 * picks the icon and title bar by comparing each item's feed id with the on-site and GARMEVEL feed
 * type ids, which are read from the active app preferences at construction. It also attaches a
 * click handler that marks notifications read, repaints the list, and opens either
 * NewsDetailActivity or NotificationWebActivity. The owning fragment swaps data through setData
 * and then calls notifyDataSetChanged itself.
 */
package com.bridania.master.social.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.News;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.TimeUtils;
import com.bridania.master.util.Utils;
import com.bridania.master.view.FestImageView;
import com.bridania.master.web.NotificationWebActivity;

import java.util.Calendar;

public class NotificationsAdapter extends BaseAdapter{

    private Context context;
    private LayoutInflater inflater;
    private NewsAdapter.NewsDataSet dataSet;

    /**
     * These feed type ids are fetched once in the constructor, so a later change to the
     * preferences is only seen by a newly built adapter.
     */
    private long onSiteFeedTypeId;
    private long garmevelFeedTypeId;

    /**
     * Holds the on-site title bar of the row being bound. It is looked up from the row on every
     * getView call because the ViewHolder does not carry it.
     */
    private LinearLayout onsiteTitleLayout;
    
    public NotificationsAdapter(Context context, NewsAdapter.NewsDataSet dataSet) {
        inflater = LayoutInflater.from(context);
        this.dataSet = dataSet;
        onSiteFeedTypeId = PreferencesFactory.getActiveAppPreferences().getOnSiteFeedTypeId();
        garmevelFeedTypeId = PreferencesFactory.getActiveAppPreferences().getGarmevelFeedTypeId();
        this.context = context;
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
        return dataSet.list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            // Inflation happens only when no recycled view is offered, and the ViewHolder stored
            // as the tag avoids repeated findViewById calls on reuse.
            convertView = inflater.inflate(R.layout.notification_item, null);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        onsiteTitleLayout = (LinearLayout) convertView.findViewById(R.id.notification_onsite_title);

        
        final News news = dataSet.list.get(position);
        String date = Utils.getNewsArticleDate(news.getCreatedDate());
        
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(TimeUtils.convertServerTimeToUserTime(news.getCreatedDate()) * 1000L);

        vh.time.setText(date);
        // LinkMovementMethod lets links inside the message text respond to taps.
        vh.message.setMovementMethod(LinkMovementMethod.getInstance());
        vh.message.setText(Utils.stripHtml(news.getText()));
        vh.message.setLineSpacing(0, 1.1f);

        // Both branches set the color and typeface because a recycled row keeps the style of
        // whatever item it showed before.
        if(news.isRead() == false){
            vh.message.setTextColor(context.getResources().getColor(R.color.notification_unread_text));
            vh.message.setTypeface(null, Typeface.BOLD);
        } else {
            vh.message.setTextColor(context.getResources().getColor(R.color.notification_read_text));
            vh.message.setTypeface(null, Typeface.NORMAL);
        }

        // On-site alerts show their title in place of the text set above, with the on-site icon
        // and title bar visible. Any feed id that matches neither preference id falls to the last
        // branch.
        if(news.getFeedId() == onSiteFeedTypeId) {
            vh.icon.setImageResource(R.drawable.notifications_onsite_ic);
            vh.title.setText(R.string.on_site_alert_title);
            vh.message.setText(Utils.stripHtml(news.getTitle()));
            vh.icon.setVisibility(View.VISIBLE);
            vh.title.setVisibility(View.VISIBLE);
            onsiteTitleLayout.setVisibility(View.VISIBLE);

        } else if(news.getFeedId() == garmevelFeedTypeId) {
                // GARMEVEL rows leave the icon image as it is and only hide the icon, title and
                // title bar.
                vh.icon.setVisibility(View.GONE);
                vh.title.setVisibility(View.GONE);
                onsiteTitleLayout.setVisibility(View.GONE);

        } else {
            // The push icon is set but the view is hidden, so push rows look like GARMEVEL rows.
            vh.icon.setImageResource(R.drawable.notifications_push_ic);
            vh.icon.setVisibility(View.GONE);
            vh.title.setVisibility(View.GONE);
            onsiteTitleLayout.setVisibility(View.GONE);
        }

        final long newsId = news.getId();
        
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks all notifications read, not only this one. notifyDataSetChanged then
                // rebinds the visible rows so their unread styling can update.
                ModelQueries.setAllNotificationsToRead();
                notifyDataSetChanged();

                // A null URL opens the stored article by id with its title hidden. Otherwise the
                // URL and feed id go to the web screen.
                if(news.getUrl()==null){
                    Intent i = new Intent(v.getContext(), NewsDetailActivity.class);
                    i.putExtra("news_id", newsId);
                    i.putExtra("showTitle", false);
                    v.getContext().startActivity(i);

                } else {
                    Intent i = new Intent(v.getContext(), NotificationWebActivity.class);
                    i.putExtra("webview_url", news.getUrl());
                    i.putExtra("FEED_ID", news.getFeedId());
                    v.getContext().startActivity(i);
                }
            }
        };
        
        // The same listener goes on the row and on each child, so a tap anywhere on the row opens
        // the item, including on the link-enabled message text, which handles its own touches.
        convertView.setOnClickListener(click);
        vh.time.setOnClickListener(click);
        vh.message.setOnClickListener(click);
        vh.icon.setOnClickListener(click);
        vh.title.setOnClickListener(click);
        
        return convertView;
    }

    private final class ViewHolder {
        public final FestImageView icon;
        public final TextView title;
        public final TextView message;
        public final TextView time;

        public ViewHolder(View root) {
            this.icon = (FestImageView) root.findViewById(R.id.notifications_icon);
            this.title = (TextView) root.findViewById(R.id.notifications_title);
            this.message = (TextView) root.findViewById(R.id.notifications_msg);
            this.time = (TextView) root.findViewById(R.id.notifications_time);
        }
    }


    /**
     * Replaces the data only; the caller must call notifyDataSetChanged for the list to redraw.
     */
    public void setData(NewsAdapter.NewsDataSet dataSet) {
        this.dataSet = dataSet;

    }
}
