/*
 * Turns a trend name into an asset path by appending it to a fixed folder prefix. It then either
 * passes that path to the app's asset image loader, or copies the asset into an app file and asks
 * MainActivity to open it. Both methods do nothing when the activity yields no app object.
 */
package com.misalia.messefrankfurt.manager;

import android.app.Activity;
import android.widget.ImageView;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.io.File;

public class AssetTrendLoader implements TrendLoader
{
	private final String mTrendsPath;

	public AssetTrendLoader(String trendsPath)
	{
		mTrendsPath = trendsPath;
	}

	public String getTrendsPath()
	{
		return mTrendsPath;
	}

	@Override
	public void loadImageInto(Activity activity, String trendName, ImageView target)
	{
		MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(activity);
		if(app != null)
		{
			// This is plain string concatenation, so the stored path must end with its own
			// separator: "trends/" + "a.pdf" gives "trends/a.pdf".
			String assetTrendLocation = mTrendsPath + trendName;
			app.loadAssetImageInto(assetTrendLocation, target);
		}
	}

	@Override
	public void openFile(Activity activity, String trendName)
	{
		MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(activity);
		if(app != null && activity instanceof MainActivity)
		{
			File dest = app.createTrendsFile(trendName);
			String assetTrendLocation = mTrendsPath + trendName;
			// The file is opened only if the copy reports success, and only when the host is a
			// MainActivity.
			if(FileUtils.copyAssetToFile(activity, assetTrendLocation, dest))
				((MainActivity) activity).openFile(dest);
		}
	}
}
