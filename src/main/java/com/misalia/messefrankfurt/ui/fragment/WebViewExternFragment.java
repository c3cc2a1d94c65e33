/*
 * Shows a web page, given by the "url" argument, inside a WebView, and hides the WebView when
 * there is no network, no URL or a load error. onCreate copies the arguments into fields, and
 * onCreateView then inflates the layout, installs the clients and calls loadUrl. The anonymous
 * WebViewClient keeps three flags across its callbacks: after a first page finishes without a
 * pending redirect, links whose path is not part of the original URL go to openLink instead of
 * staying in the WebView. The loading indicator is shown on page start and hidden at full
 * progress, on pause and on destroy.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

public class WebViewExternFragment extends AbstractBaseFragment {
	/**
	 * Argument keys: the URL is loaded in onCreateView, and the title is returned by getTitle.
	 */
	public static final String URL = "url";
	public static final String TITLE = "title";

	private WebView mWebView;
	private String mUrl;
	private String mTitle;

	private LinearLayout mPlaceholder;
	private TextView mPlaceholderText;

	public WebViewExternFragment() {
		super();
	}

	public static WebViewExternFragment newInstance() {
		return new WebViewExternFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_details, container, false);

		mPlaceholder = (LinearLayout) view.findViewById(R.id.placeholderLayout);
		mPlaceholderText = (TextView) view.findViewById(R.id.placeholderText);
		mPlaceholderText.setTextColor(getHighlightColor());

		mWebView = (WebView) view.findViewById(R.id.webView);
		MesseFrankfurtApp app = getFairApp();

		// Without an app or a network, the page is never loaded and the WebView stays hidden; the
		// placeholder views are left as the layout inflates them.
		if (app != null && app.isNetworkAvailable()) {
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			mWebView.setWebViewClient(new WebViewClient() {
				// redirect marks a navigation that started before the page settled;
				// loadingFinished is false from page start to page finish; openExternal becomes
				// true after the first finished load that was not such a redirect.
				private boolean redirect;
				private boolean loadingFinished;
				private boolean openExternal = false;

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Uri uri = Uri.parse(url);
					String currentUrl = mWebView.getOriginalUrl();
					// Leaves the WebView when openExternal is set, the page has finished and the
					// new path is null or not contained in the original URL (for example, path
					// "/fair" under an original URL ending in "/fair/news" stays inside). It also
					// leaves whenever the hit test names a touched element, that is, any type
					// other than UNKNOWN_TYPE (0).
					if ((openExternal && loadingFinished
							&& (uri.getPath() == null || !currentUrl.contains(uri.getPath())))
							|| view.getHitTestResult().getType() > 0) {
						openLink(url, null);
						return true;
					} else {
						// Otherwise the URL stays in this WebView. A navigation while loading, or
						// after openExternal is set, is flagged as a redirect, so the page it
						// produces does not turn openExternal on.
						if (!openExternal && loadingFinished) {
							redirect = false;
							view.loadUrl(url);

						} else {
							redirect = true;
							view.loadUrl(url);
						}

						// Returning true in both branches means the load started by hand is the
						// only load for this URL.
						return true;
					}
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Resetting here makes a navigation that arrives before the next
					// onPageFinished count as a redirect.
					loadingFinished = false;
					showLoadingProgress();
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					loadingFinished = true;
					// Only a page that was not reached by a redirect enables external opening for
					// later links.
					if (!redirect) {
						openExternal = true;
					}
				}

				@Override
				public void onReceivedError(WebView view, WebResourceRequest request,
						WebResourceError error) {
					// Any reported resource error hides the whole WebView.
					mWebView.setVisibility(View.GONE);
					super.onReceivedError(view, request, error);
				}
			});

			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// The indicator is hidden only at 100, so a load that stalls leaves it visible
					// until onPause or onDestroy.
					if (newProgress == 100) {
						hideLoadingProgress();
					}
				}

			});

			loadUrl();

		} else {
			mWebView.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// Fields that are already set are kept, so a repeated onCreate on the same instance
			// does not overwrite them.
			if (mUrl == null) {
				mUrl = args.getString(URL);
			}

			if (mTitle == null) {
				mTitle = args.getString(TITLE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// mWebView is null until onCreateView has run.
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hideLoadingProgress();

		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideLoadingProgress();
	}

	private void loadUrl() {
		// A null or empty URL hides the WebView instead of loading anything.
		if (mUrl != null && !mUrl.isEmpty()) {

			mWebView.loadUrl(mUrl);

		} else {
			mWebView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getFragmentType() {
		return TYPE_SUB;
	}

	@Override
	public String getTitle(MainActivity activity) {
		return mTitle;
	}
}
