/*
 * Shows either a video from a URL or an HTML snippet, read from the arguments "url", "value" and
 * "title". When a URL is given and the layout has a VideoView, the web view is hidden and dropped
 * so later lifecycle and full screen steps act on the video alone; otherwise the content is loaded
 * into the web view. The window goes full screen in landscape, both at creation and on each
 * orientation change, and leaves it on pause. Playback starts once the video is prepared and again
 * on resume, and is paused on pause.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

/**
 * Fragment to show either a video or plain web content
 */
public class VideoFragment extends AbstractBaseFragment {

	private MediaController mMediaController;
	private WebView mWebView;
	private VideoView mVideoView;
	private String mVideoTitle;

	/**
	 * @return new instance of VideoFragment
	 */
	public static VideoFragment newInstance() {
		VideoFragment fragment = new VideoFragment();
		Bundle args = new Bundle();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Arguments are read here, so they must be set before the view is created.
		String id = getArguments().getString("id");
		String url = getArguments().getString("url");
		String content = getArguments().getString("value");
		mVideoTitle = getArguments().getString("title");

		View rootView = inflater.inflate(R.layout.fragment_video, container, false);

		mVideoView = (VideoView)rootView.findViewById(R.id.videoView);
		mWebView = (WebView)rootView.findViewById(R.id.webView);

		if ((!TextUtils.isEmpty(url)) && (mVideoView != null)) {
			mWebView.setVisibility(View.GONE);
			// Nulling the field switches web mode off; onResume, onPause and both full screen
			// methods check it for null.
			mWebView = null;
			setupVideoView(url);
		} else {
			setupWebView(content);
		}

		// Check initial orientation
		Configuration configuration = getLifecycleActivity().getResources().getConfiguration();
		// onConfigurationChanged only covers later rotations, so landscape at creation is handled
		// here.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			enterFullScreen();
		}

		MesseFrankfurtApp app = getFairApp();
		// The notice appears only when the network is reported unavailable and the host is
		// MainActivity; the 500 ms delay gives the VideoView a moment first.
		if ((app != null) && (!app.isNetworkAvailable()) && (getLifecycleActivity() instanceof MainActivity)) {
			// Show info that no network is there (after short delay) if VideoView
			// is not able to load media
			mVideoView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The screen may have been left in the meantime.
					if (isAdded()) {
						((MainActivity)getLifecycleActivity()).showNotification(getString(R.string.no_network));
					}
				}
			}, 500);
		}

		return rootView;
	}

	@Override
	public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
        if (mVideoView != null) {
            // Resuming starts playback again; before the video is prepared, the prepared listener
            // also calls start.
            if (!mVideoView.isPlaying()) {
                mVideoView.start();
            }
        }
	}

    @Override
    public void onPause() {
        // Full screen is left on pause so the action bar and status bar come back when this screen
        // is left.
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
        if (mVideoView != null) {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }

        // Exit fullscreen if activated
        exitFullScreen();
    }

	private void setupWebView(String content) {

		String mimeType = "text/html";
		String encoding = "UTF-8";
		// The zero margin and padding on the body keep the content against the view edges.
		String html = "<html><body style='margin:0 auto;padding:0 auto;'>"
				+ content
				+ "</body></html>";

		mWebView.setWebViewClient(new WebViewClient());
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// loadData would read the content as URL-encoded; '%' and '#' are plain text here.
		mWebView.loadDataWithBaseURL(null, html, mimeType, encoding, null);

	}

	private void setupVideoView(String url) {
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.setVideoURI(Uri.parse(url));
		mMediaController = new MediaController(getLifecycleActivity());
		mVideoView.setMediaController(mMediaController);
		mVideoView.setKeepScreenOn(true); // Keeps the screen from dimming while video is playing
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mVideoView.start(); // Starts the video playback as soon as the file is ready
			}
		});
	}

	/**
	 * Called when the orientation has changed
	 * @param newConfig new configuration
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Portrait leaves and landscape enters full screen; any other orientation value changes
		// nothing.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			exitFullScreen();
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			enterFullScreen();
		}

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Enter the fullscreen mode
	 */
	private void enterFullScreen() {
		// Outside MainActivity nothing changes, since only that host can hide its action bar here.
		Activity activity = getLifecycleActivity();
		if (activity instanceof MainActivity) {
			// Remove action bar and status bar
			((MainActivity) activity).showActionBar(false);
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (mWebView != null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				mWebView.setLayoutParams(params);
			}
		}
	}

	/**
	 * Leave the fullscreen mode
	 */
	private void exitFullScreen() {

		// Reverses enterFullScreen by showing the action bar and clearing the window flag; like
		// it, does nothing outside MainActivity.
		Activity activity = getLifecycleActivity();
		if (activity instanceof MainActivity) {
			((MainActivity) activity).showActionBar(true);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (mWebView != null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				mWebView.setLayoutParams(params);
			}
		}
	}

    /**
     * @return video title
     */
    public String getVideoTitle() {
        return mVideoTitle;
    }

	@Override
	public String getTitle(MainActivity activity) {
		return activity.getString(R.string.common_video);
	}

	@Override
	public int getFragmentType() {
		// Always reported as a sub screen.
		return TYPE_SUB;
	}
}
