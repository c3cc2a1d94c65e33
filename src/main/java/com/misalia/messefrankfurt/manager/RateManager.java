/*
 * Drives an app-rating prompt from counters and a deadline kept in SettingsManager. checkRateState
 * reports the prompt as due when no deadline is stored, the app-start counter exceeds 1 and the
 * dashboard counter exceeds 3. showRatingPopUp shows the dialog and onClick handles its three
 * buttons. Rating now or declining stores a deadline, and timeToShow clears a passed deadline and
 * resets both counters so the prompt can become due again.
 */
package com.misalia.messefrankfurt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

public class RateManager implements View.OnClickListener {

    /**
     * Text color for the three buttons; the title and message stay black.
     */
    private int mHighlightColor = 0;
    private final Activity mActivity;
    private AlertDialog alertDialog = null;
    /**
     * Looked up once from the activity in the constructor and used by the button handlers.
     */
    private SettingsManager mSettings = null;

    public RateManager(Activity activity, int highlightColor) {
        mActivity = activity;
        mHighlightColor = highlightColor;
        mSettings = MesseFrankfurtApp.getSettingsManager(activity);
    }

    public void showRatingPopUp() {
        if (null == mActivity) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_rate, null);

        TextView title   = dialogView.findViewById(R.id.rate_title);
        TextView message = dialogView.findViewById(R.id.rate_message);

        TextView yes   = dialogView.findViewById(R.id.rate_now);
        TextView later = dialogView.findViewById(R.id.rate_later);
        TextView no    = dialogView.findViewById(R.id.rate_no);

        title.setText(mActivity.getString(R.string.rate_thank_you));
        message.setText(mActivity.getString(R.string.rate_text));

        yes.setText(mActivity.getString(R.string.rate_now));
        later.setText(mActivity.getString(R.string.rate_later));
        no.setText(mActivity.getString(R.string.rate_no));

        title.setTextColor(Color.BLACK);
        message.setTextColor(Color.BLACK);

        yes.setTextColor(mHighlightColor);
        later.setTextColor(mHighlightColor);
        no.setTextColor(mHighlightColor);

        yes.setOnClickListener(this);
        later.setOnClickListener(this);
        no.setOnClickListener(this);

        alertDialogBuilder.setView(dialogView);

        alertDialog = alertDialogBuilder.create();
        // Only the buttons close the dialog; a touch outside it does not.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void setCountdown() {
        // The long literal keeps the product out of int range: 90 days is 7,776,000,000 ms, beyond
        // an int's maximum of about 2.1 billion.
        long expiryTime = System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 90); // 90 days from now
        // While this value is non-zero, checkRateState returns false, until timeToShow clears it.
        mSettings.storeLongValue("next_rate_time", expiryTime);
    }

    /**
     * Returns true only when no deadline is stored. A passed deadline is reset to 0 together with
     * both counters, yet that call still returns false; the next call returns true.
     */
    public static boolean timeToShow(SettingsManager settings) {
        // Expired once? otherwise return true
        long nextRateTime = settings.getLongValue("next_rate_time");
        long currentTime = System.currentTimeMillis();

        // No given next rate time yet. Return true to expire immediately.
        if (0 == nextRateTime) {
            return true;
        }

        // Expired and reset counters
        if (currentTime > nextRateTime) {
            settings.storeLongValue("next_rate_time", 0L);
            setDbCounter(0, settings);
            setStartCounter(0, settings);
        }

        return false;
    }

    public static boolean checkRateState(SettingsManager settings) {
        boolean result = false;

        if (null != settings) {
            long nextRateTime = settings.getLongValue("next_rate_time");
            if (0 == nextRateTime) {
                int appStart = settings.getIntValue("rate_app_start");
                int dbStart  = settings.getIntValue("rate_dashboard_start");

                // Both limits must be exceeded: an app-start count of 2 with a dashboard count of
                // 4 gives true, while 2 and 3 do not.
                if (appStart > 1 && dbStart > 3) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Declining and rating now both start the 90-day deadline; only the later button leaves
        // the prompt without a deadline.
        if (id == R.id.rate_no) {
            setCountdown();
            if (null != alertDialog) {
                alertDialog.dismiss();
            }
        } else if (id == R.id.rate_now) {
            setCountdown();

            if (null != mActivity) {
                showAppInPlayStore(mActivity, mActivity.getPackageName());
            }

            if (null != alertDialog) {
                alertDialog.dismiss();
            }
        } else if (id == R.id.rate_later) {
            onRateLater();

            if (null != alertDialog) {
                alertDialog.dismiss();
            }
        }
    }

    /**
     * Setting app starts to -1 means that counter must gain 3 before it exceeds 1. The dashboard
     * counter restarts from 0, so the prompt waits for more use without any deadline.
     */
    private void onRateLater() {
        if (null != mSettings) {
            setDbCounter(0, mSettings);
            mSettings.storeIntValue("rate_app_start", -1);
        }
    }

    public static void showAppInPlayStore(Activity activity, String myPackageName) {
        // Create intend and URI
        Uri uri = Uri.parse("market://details?id=" + myPackageName);
        // These flags open the store in a separate task that is not kept in the history stack.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;

        // Set intend flag's
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(flags);

        // The market scheme needs a store app to handle it; without one, the web store address is
        // opened instead.
        try {
            // try to open the play store app first
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // no play store app installed -> open browser with link
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + myPackageName)));
        }
    }

    /**
     * Zero resets the counter and any other value is added; for example, a stored 2 plus 1 stores
     * 3, and -1 after rate later plus 1 stores 0.
     */
    public static void setStartCounter(int value, SettingsManager settings) {
        if (0 == value) {
            settings.storeIntValue("rate_app_start",value);
        } else {
            int currentValue = settings.getIntValue("rate_app_start");
            settings.storeIntValue("rate_app_start",currentValue + value);
        }
    }

    /**
     * Same rule for the dashboard counter: 0 resets it, and any other value is added to the stored
     * count.
     */
    public static void setDbCounter(int value, SettingsManager settings) {
        if (0 == value) {
            settings.storeIntValue("rate_dashboard_start",value);
        } else {
            int currentValue = settings.getIntValue("rate_dashboard_start");
            settings.storeIntValue("rate_dashboard_start",currentValue + value);
        }
    }
}
