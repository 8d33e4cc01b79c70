package com.bridania.master.social.news;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.bridania.master.R;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.model.News;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.util.Utils;
import com.bridania.master.view.FestButton;
import com.bridania.master.view.FestImageView;
import com.bridania.master.view.FestTextView;
import com.bridania.master.web.WebActivity;

/**
 * Fragment shows the garmevel content of a news model: its date, title and text, plus
 * a video, an image or a web button depending on the garmevel content type.
 * <p/>
 * For video it uses VideoView.
 * For images it uses FestImageView.
 * A click on the web button opens WebActivity with the garmevel content url.
 */
public class GarmevelNewsDetailFragment extends BaseFragment {

    public static final String EXTRA_GARMEVEL_CONTENT_TYPE = "garmevel_content_type";
    public static final String EXTRA_GARMEVEL_CONTENT_URL  = "garmevel_content_url";
    public static final String TAG = "GarmevelNewsDetailFragment";

    private News news;
    private long newsId;

    public GarmevelNewsDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.garmevel_news_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The id is read under NewsDetailActivity.NEWS_ID, so callers must use that key.
        newsId = getArguments().getLong(NewsDetailActivity.NEWS_ID);
        try {
            news = (News) ModelCore.getCore().requestModel(Model.ModelType.NEWS, newsId);
        } catch (Exception e) { }

        // Check if model exists, if not return
        if (news == null) {
            return;
        }

        long createdDate                     = news.getCreatedDate();
        final String title                   = news.getTitle();
        final String text                    = news.getText();
        final String garmevelContentType        = news.getGarmevelContentType();
        final String garmevelContentUrl         = news.getGarmevelContentUrl();

        FestTextView dateTextView = (FestTextView) getView().findViewById(R.id.garmevel_news_detail_date_created_view);
        dateTextView.setText(Utils.getDayOfWeek(createdDate) + " " + Utils.getMonthDay(createdDate));

        FestTextView titleTextView = (FestTextView) getView().findViewById(R.id.garmevel_news_detail_title_view);
        titleTextView.setText(title);

        FestTextView detailTextView = (FestTextView) getView().findViewById(R.id.garmevel_news_detail_message_view);
        detailTextView.setText(text);

        // Only "video", "image" and "web" show extra content; any other type shows date, title and
        // text only. A null content type throws here.
        if (garmevelContentType.equals("video")) {
            final FrameLayout videoViewFrameLayout = (FrameLayout) getView().findViewById(R.id.garmevel_news_detail_video_view_frame_layout);
            final VideoView videoView = (VideoView) getView().findViewById(R.id.garmevel_news_detail_video_view);
                            videoView.setVisibility(View.VISIBLE);
            final ProgressBar progressBar = (ProgressBar) videoViewFrameLayout.findViewById(R.id.garmevel_news_detail_progress_spinner);
                            progressBar.setVisibility(View.VISIBLE);
            final MediaController mediaController = new MediaController(getActivity());
                                   mediaController.setAnchorView(videoView);
                            videoView.setMediaController(mediaController);
                            // The spinner stays visible until the player is prepared; playback
                            // starts on its own once ready.
                            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    videoView.requestFocus();
                                    progressBar.setVisibility(View.GONE);
                                    videoView.start();
                                }
                            });
                            // The URI is set after the listener so the prepared callback cannot be
                            // missed.
                            videoView.setVideoURI(Uri.parse(garmevelContentUrl));

        } else if (garmevelContentType.equals("image")) {
            FestImageView festImageView = (FestImageView) getView().findViewById(R.id.garmevel_news_detail_image_view);

            // The file name is keyed on the creation time, so two items with the same timestamp
            // share one file name.
            String fileName = "garmevel_image" + createdDate;
            Utils.DownloadImageFromUrl downloadImageFromUrl = new Utils.DownloadImageFromUrl(garmevelContentUrl, fileName, festImageView);
            // The download runs asynchronously and fills festImageView when done.
            Utils.executeSafely(downloadImageFromUrl);

            festImageView.setVisibility(View.VISIBLE);

        } else if (garmevelContentType.equals("web")) {
            FestButton button = (FestButton) getView().findViewById(R.id.garmevel_news_detail_web_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GarmevelNewsDetailFragment.this.getContext(), WebActivity.class);
                    // WebActivity reads the address from the "webview_url" extra.
                    intent.putExtra("webview_url", garmevelContentUrl);
                    startActivity(intent);

                }
            });
            button.setVisibility(View.VISIBLE);
        }
    }
}
