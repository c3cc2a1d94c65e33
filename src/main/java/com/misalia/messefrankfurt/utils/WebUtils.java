/*
 * Opens a URL in a Custom Tab when any installed browser supports Custom Tabs, and otherwise falls
 * back to a plain VIEW intent. getCustomTabsPackages finds the supporting packages. openWebBrowser
 * then builds a tab with the given toolbar colour, slide animations, a tinted close icon and a
 * tinted share action button, using TintUtils to turn drawables into tinted bitmaps. It returns
 * true when it started an activity and false when nothing could handle the URL.
 */
package com.misalia.messefrankfurt.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

import java.util.ArrayList;
import java.util.List;

public class WebUtils {

    private static final String CHROME_PACKAGE_NAME = "com.android.chrome";

    public static boolean openWebBrowser(
            Context context,
            String urlString,
            int toolbarColor,
            int toolbarIconColor
    ) {
        List<String> customTabsPackages = getCustomTabsPackages(context);
        // An empty list means no browser can host a Custom Tab, so the plain-intent branch runs.
        if (customTabsPackages.size() > 0) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // Set toolbar colors
            builder.setToolbarColor(toolbarColor);
            builder.setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(context, R.anim.slide_in_left, R.anim.slide_out_right);

            // Adds default share functionality to the Chrome Custom Tabs
            builder.addDefaultShareMenuItem();
            builder.setShowTitle(true);

            Drawable drawableBack = context.getResources().getDrawable(R.drawable.ic_navbar_back);
            Bitmap imgBackDrawable = TintUtils.drawableToBitmap(drawableBack);

            imgBackDrawable = TintUtils.drawableToBitmap(drawableBack);
            // tintBitmap draws a new ARGB_8888 copy filled with the colour via SRC_IN, and returns
            // null when the colour is NO_TINT_COLOR (0) or the bitmap is null.
            imgBackDrawable = TintUtils.tintBitmap(imgBackDrawable, toolbarIconColor);
            builder.setCloseButtonIcon(imgBackDrawable);

            Bitmap imgDrawable =
                    TintUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_navbar_share_android));
            imgDrawable = TintUtils.tintBitmap(imgDrawable, toolbarIconColor);

            // Set the title and drawable of the action button through the builder
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, urlString);
            // The share action sends the URL as text/plain; FLAG_UPDATE_CURRENT replaces the
            // extras of a matching pending intent, so the current URL is the one shared.
            PendingIntent shareIntentPending = PendingIntent.getActivity(
                    context, 123,
                    shareIntent, PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.setActionButton(
                    imgDrawable, context.getString(R.string.share), shareIntentPending);

            CustomTabsIntent customTabsIntent = builder.build();
            // Pins the intent to that package only when it is among the supporting ones; otherwise
            // the system resolves which browser opens the tab.
            if (customTabsPackages.contains(CHROME_PACKAGE_NAME)) {
                customTabsIntent.intent.setPackage(CHROME_PACKAGE_NAME);
            }
            customTabsIntent.launchUrl(context, Uri.parse(urlString));
            // The close icon is recycled after launchUrl has been called; the null check covers
            // tintBitmap returning null.
            if (imgBackDrawable != null && !imgBackDrawable.isRecycled()) {
                imgBackDrawable.recycle();
            }
            return true;
        }
        else {
            // Fallback when no Custom Tabs browser exists: it returns true only if some activity
            // resolves the VIEW intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            if (MesseFrankfurtApp.isIntentAvailable(context, intent)) {
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the package name list of the installed browsers which support CustomTabs.
     * @param context A context to use for fetching if the browser supports CustomTabs.
     * @return Collection of the names of the supported packages.
     */
    private static List<String> getCustomTabsPackages(Context context) {
        // Finds every activity that handles an http VIEW intent, then keeps the packages that also
        // resolve the Custom Tabs service action.
        final PackageManager pm = context.getPackageManager();

        // Get default VIEW intent handler.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList =
                pm.queryIntentActivities(activityIntent, 0);

        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            String packageName = info.activityInfo.packageName;
            serviceIntent.setPackage(packageName);
            // Check if this package also resolves the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(packageName);
            }
        }
        return packagesSupportingCustomTabs;
    }

}
