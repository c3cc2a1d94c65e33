// Stand-in for Play services' open-source licenses screen (com.google.android.gms.oss.licenses): shows the title only.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;

public class OssLicensesMenuActivity extends Activity {
    private static String title;

    /** Title of the screen; read when the screen is created. */
    public static void setActivityTitle(String activityTitle) {
        title = activityTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (title != null) {
            setTitle(title);
        }
    }
}
