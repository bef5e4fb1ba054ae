/*
 * Plays a video full screen from the "media" extra, which is either a stream address or a local
 * file path. The path is looked up in the download records to decide whether the ad stays
 * clickable. A click is stored against that download and hides the ad. A stream shows a loading
 * dialog until the player is prepared. The activity closes shortly after playback ends and closes
 * the record helper when destroyed.
 */
package me.quavato;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.admob.android.ads.AdView;

import me.quavato.download.DownloadData;
import me.quavato.download.DownloadDataHelper;

public class VideoPlayer extends Activity {
	private static final String TAG = "VideoPlayer";
	/**
	 * Extra key for the media location; onCreate reads the same key as the literal "media".
	 */
	public static final String MEDIA = "media";
	/**
	 * Dialog id passed to showDialog and removeDialog; onCreateDialog builds the same progress
	 * dialog whatever the id.
	 */
	private static final int LOADING = 1;
	/**
	 * Created on the UI thread, so the delayed runnable that hides the ad hint runs there too.
	 */
	private Handler handler = new Handler();
	private DownloadDataHelper mDataHelper;
	
	
   @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_player);
        
        AdView adView = (AdView) findViewById(R.id.ad);
        final TextView adText = (TextView) findViewById(R.id.ad_click_text);
        
        final View adLayout = findViewById(R.id.ad_layout);
        
        mDataHelper = new DownloadDataHelper(this);
        Intent i = getIntent();
        Bundle b = i.getExtras();
        String media = b.getString("media");
        boolean isStream = false;
        if (media.startsWith("http://") || media.startsWith("rtsp")) {
        	 isStream = true;
        }
        // The record is found by the media string, so the ad state is available only when that
        // exact path or address was stored with a download.
        final DownloadData download = mDataHelper.query(media);
        if ((media != null) && (download != null)) {
        	// The ad stays clickable only for a local file whose record is not AD_CLICKED. A click
        	// stores the click status and hides the ad.
        	if (!isStream && (download.props != DownloadDataHelper.AD_CLICKED)) {
        		adView.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				mDataHelper.updateAdClickStatus(download.downloadID);
        				adLayout.setVisibility(View.GONE);
        			}
        		});
        	} else {
        		// The ad area is hidden for streams and for downloads already marked AD_CLICKED.
        		adLayout.setVisibility(View.GONE);
        	}
        } else {
        	// With no matching record, both the ad and its hint text are hidden.
        	adText.setVisibility(View.GONE);
        	adLayout.setVisibility(View.GONE);
        }
        
        // The hint text below the ad is hidden after 15000 ms (15 seconds), whichever ad branch
        // ran.
        handler.postDelayed(new Runnable() {
            public void run() {
            	adText.setVisibility(View.GONE);
            }
        }, 15000);
        
        VideoView surface = (VideoView) findViewById(R.id.surface_view);
        if (isStream) {
            surface.setVideoURI(Uri.parse(media));
            // removeDialog, not dismissDialog, drops the dialog once the stream is prepared, so
            // onCreateDialog builds a new one next time.
            showDialog(LOADING);
            surface.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {					
					removeDialog(LOADING);
				}
			});
        } else {
        	surface.setVideoPath(media);
        }
        // Playback starts right away; for a stream, start is called before the prepared callback,
        // and playback begins once the player is ready.
        surface.setMediaController(new MediaController(VideoPlayer.this));
        surface.requestFocus();
        surface.start();
        
        surface.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				try {
					// The 1.5 second pause runs in the completion callback before finish, so the
					// last frame stays on screen briefly before the activity closes.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finish();
			}
		});
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	ProgressDialog progressDialog = new ProgressDialog(VideoPlayer.this);
		progressDialog.setMessage(getResources().getString(R.string.loading2));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		return progressDialog;
	}

    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	// mDataHelper can be null only if onCreate ended before it was created.
    	if (mDataHelper != null) {
    		mDataHelper.close();
    	}
    }
}
