/* Stand-in for the QuickBlox chat UI kit's VideoPlayerActivity: plays the given uri full-screen in a VideoView. */
package com.quickblox.ui.kit.chatmessage.adapter.media.video.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * start passes the uri as intent data and adds FLAG_ACTIVITY_NEW_TASK for a non-Activity context;
 * onCreate plays the uri at once with a MediaController.
 */
public class VideoPlayerActivity extends Activity {

    public static void start(Context context, Uri videoUri) {
        Intent intent = new Intent(context, VideoPlayerActivity.class).setData(videoUri);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        VideoView videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(getIntent().getData());
        videoView.start();
    }
}
