/*
 * Displays a WebView with one of three things: an HTML document from the app's assets, HTML
 * supplied together with a base URL, or a plain URL. Every navigation the page attempts is handed
 * to an outside handler. onResume reads the arguments and loads the asset only if setContent or
 * setUrl has not already supplied something. It then replaces the link-colour placeholder with the
 * fair's highlight colour and calls showWebsite. The setters must be called before onResume to
 * take effect, and showWebsite needs the WebView created in onCreateView. Inside showWebsite,
 * mailto and tel links open the mail and dial actions, "tracking:" opens the tracking settings,
 * and anything else becomes an ACTION_VIEW intent.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;

public class WebViewFragment extends AbstractBaseFragment {
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_FRAGMENT_TYPE = "fragment_type";

	public static final String EXTRA_ASSET_FILE = "asset_file_name";
	/**
	 * Base URL for asset HTML, so relative references in the document resolve inside the app's
	 * assets.
	 */
	public static final String ASSET_BASE = "file:///android_asset/";

	private WebView mWebView;
	private String mAssetFile;
	private String mTitle;
	private String mBaseUrl;
	private String mContent;
	/**
	 * Stays TYPE_SUB unless the arguments carry a different type.
	 */
	private int mFragmentType = TYPE_SUB;

	public WebViewFragment() {
		super();
	}

	public static WebViewFragment newInstance() {
		return new WebViewFragment();
	}

	@Override
	public int getFragmentType() {
		return mFragmentType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_web_view, container, false);

		mWebView = (WebView) view.findViewById(R.id.webView);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		FairConfiguration config = getFairConfiguration();

		String documentsFolder = getString(R.string.asset_document_folder);
		String lang = getString(R.string.lang);

		Bundle args = getArguments();

		if (args != null) {
			// The current field value is the default, so a value set through a setter survives
			// when the argument is missing.
			mAssetFile = args.getString(EXTRA_ASSET_FILE, mAssetFile);
			mTitle = args.getString(EXTRA_TITLE, mTitle);
			mFragmentType = args.getInt(EXTRA_FRAGMENT_TYPE, mFragmentType);
		}

		// Loads the asset only once: later resumes find mContent set. If the load fails, mBaseUrl
		// stays null and the next resume tries again.
		if (mContent == null && mBaseUrl == null && mAssetFile != null) {
			mContent = loadFromAsset(mAssetFile, lang, documentsFolder);
			if (mContent != null) {
				mBaseUrl = ASSET_BASE;
			}
			// The colour substitution happens only here, so HTML passed through setContent keeps
			// its placeholder.
			setLinkColor(config);
		}

		showWebsite(mBaseUrl, mContent);
	}

	public void setAssetFileName(String assetFile) {
		mAssetFile = assetFile;
	}

	/**
	 * With no content set, showWebsite loads this value directly as the page URL.
	 */
	public void setUrl(String url) {
		mBaseUrl = url;
	}

	public void setContent(String baseUrl, String content) {
		mBaseUrl = baseUrl;
		mContent = content;
	}

	protected void showWebsite(String baseUrl, String content) {
		mWebView.setWebChromeClient(new WebChromeClient());

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every branch that reaches startIntent assigns an intent; the tracking branch
				// returns before it.
				Intent intent = null;
				if (url.startsWith("mailto:")) {
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					trackContacting(url);

				} else if (url.startsWith("tel:")) {
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					trackContacting(url);

				} else if (url.startsWith("tracking:")) {
					showTrackingSettings();

					return true;
				} else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				}

				startIntent(intent);

				// Returning true for every URL keeps all navigation out of this WebView, so even
				// ordinary web links leave the page.
				return true;
			}

		});

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Null content means baseUrl is the page itself; otherwise baseUrl only resolves relative
		// links inside the given HTML.
		if (content == null) {
			mWebView.loadUrl(baseUrl);
		} else {
			mWebView.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF8", null);
		}
	}

	/**
	 * Returns document contents from assets in string.
	 * 
	 * @param name
	 *        document file name.
	 * @param lang
	 *        language code.
	 * @param documentsFolder
	 *        document folder.
	 * @return string with document contents or NULL.
	 */
	protected String loadFromAsset(String name, String lang, String documentsFolder) {
		String contents = null;
		try {
			// An empty name returns null without opening anything, and an IOException is printed
			// and also yields null.
			if (!TextUtils.isEmpty(name)) {
				InputStream is =
						FileUtils.openAssetFile(getLifecycleActivity(), name, lang, documentsFolder);
				contents = FileUtils.getStringFromStream(is);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return contents;
	}

	@Override
	public String getTitle(MainActivity activity) {
		// Falls back to the base class title when no title argument or earlier value exists.
		if (mTitle != null) {
			return mTitle;

		} else {
			return super.getTitle(activity);
		}
	}

	private void setLinkColor(FairConfiguration conf) {
		String color = null;

		// The placeholder is replaced only when there is content and the configuration's style
		// gives a non-empty highlight colour; otherwise "${{URLCOLOR}}" stays in the HTML.
		if (!TextUtils.isEmpty(mContent)) {
			if (conf != null && conf.getStyle() != null) {
				color = conf.getStyle().getHighlightColor();
			}

			if (!TextUtils.isEmpty(color)) {
				mContent = mContent.replace("${{URLCOLOR}}", color);
			}
		}
	}

}
