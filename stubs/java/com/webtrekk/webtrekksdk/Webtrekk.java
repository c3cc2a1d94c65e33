// Stand-in for the Webtrekk analytics SDK (com.webtrekk.webtrekksdk, not available here): keeps what it is given and sends nothing.
package com.webtrekk.webtrekksdk;

import android.app.Application;

public class Webtrekk {
    private static Webtrekk instance;
    private String customPageName;
    private TrackingParameter lastTracked;

    public static Webtrekk getInstance() {
        if (instance == null) {
            instance = new Webtrekk();
        }
        return instance;
    }

    public void initWebtrekk(Application app, int configResourceId) {
    }

    public void setCustomPageName(String pageName) {
        customPageName = pageName;
    }

    public void track(TrackingParameter parameter) {
        lastTracked = parameter;
    }

    public String getCustomPageName() {
        return customPageName;
    }

    public TrackingParameter getLastTracked() {
        return lastTracked;
    }
}
