/*
 * Lets callers load an image path into an ImageView and open a local file, each through an
 * Activity.
 */
package com.misalia.messefrankfurt.manager;

import android.app.Activity;
import android.widget.ImageView;

public interface TrendLoader {

	void loadImageInto(Activity context, final String path, ImageView view);
	
	void openFile(Activity activity, final String localPath);
}
