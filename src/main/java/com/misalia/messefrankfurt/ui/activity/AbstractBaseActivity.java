/*
 * Base activity that gives subclasses theme colours from the fair configuration with resource
 * fallbacks, modal alert dialogs whose buttons take the highlight colour, soft keyboard helpers
 * and unit conversions. While resumed, it tracks how much of the window is hidden and reports soft
 * keyboard changes through onKeyboardChanged and isKeyboardOpen.
 */
package com.misalia.messefrankfurt.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.FairConfiguration;

public abstract class AbstractBaseActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface OnAdViewUpdatedListener {
		void onAdViewUpdated();
	}

	/**
	 * Changed only by onGlobalLayout, so it stays false until a layout pass after onResume shows a
	 * large enough hidden area.
	 */
	private boolean keyboardOpen;
	/**
	 * Starts at 0; a layout pass with the same difference as the previous one returns early.
	 */
	private int lastHeightDiff;

	public MesseFrankfurtApp getFairApp() {
		return MesseFrankfurtApp.fromActivity(this);
	}

	public FairConfiguration getFairConfiguration() {
		final MesseFrankfurtApp fairApp = getFairApp();
		return fairApp != null ? fairApp.getFairConfiguration() : null;
	}

	/**
	 * Each colour getter falls back to a resource colour when the app or its fair configuration is
	 * unavailable.
	 */
	public int getPrimaryColor() {
		final FairConfiguration fairConfiguration = getFairConfiguration();
		return fairConfiguration != null ? fairConfiguration.getPrimaryColor() :
				getResources().getColor(R.color.colorPrimary);
	}

	public int getPrimaryForeColor() {
		final FairConfiguration fairConfiguration = getFairConfiguration();
		return  fairConfiguration != null ? fairConfiguration.getPrimaryForeColor() :
				getResources().getColor(R.color.android_green);
	}

	public int getHighlightColor() {
		final FairConfiguration fairConfiguration = getFairConfiguration();
		return  fairConfiguration != null ? fairConfiguration.getHighlightColor() :
				getResources().getColor(R.color.colorPrimary);
	}

	protected void showSimpleAlertDialog(String title, String message,
										 @StringRes int neutralButtonText, DialogInterface.OnClickListener buttonListener) {
		AlertDialog dialog = new AlertDialog.Builder(this).
				setNeutralButton(neutralButtonText, buttonListener).
				setCancelable(false).setTitle(title).setMessage(message).create();
		showDialog(dialog);
	}

	/**
	 * Both buttons share buttonListener, which must tell them apart by its which argument; a
	 * titleId of 0 leaves the dialog untitled.
	 */
	protected void showSimpleQueryDialog(@StringRes int titleId, @StringRes int messageId,
										 @StringRes int positiveButtonTextId, DialogInterface.OnClickListener buttonListener) {

		AlertDialog dialog = new AlertDialog.Builder(this).
				setNegativeButton(android.R.string.cancel, buttonListener).
				setPositiveButton(positiveButtonTextId, buttonListener).
				setCancelable(false).setMessage(messageId).create();
		if(titleId != 0) {
			dialog.setTitle(titleId);
		}
		showDialog(dialog);
	}

	/**
	 * Nothing is shown once the activity is finishing. Colours are set in the show listener, after
	 * the buttons exist; only the positive and negative buttons are recoloured, so the neutral
	 * button keeps its default colour.
	 */
	private void showDialog(final AlertDialog dialog) {
		if (!isFinishing()) {
			dialog.setOnShowListener(dialogInterface -> {
				int color = getHighlightColor();
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
			});
			dialog.show();
		}
	}

	protected void removeOnAdViewUpdatedListener() {

	}

	protected void setOnAdViewUpdatedListener(AbstractBaseActivity.OnAdViewUpdatedListener listener) {

	}

	/**
	 * Registers for layout callbacks; onPause removes the same registration, so keyboard detection
	 * only runs while the activity is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		final View contentView = findViewById(android.R.id.content);
		if (contentView != null && contentView.getViewTreeObserver() != null) {
			contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		final View contentView = findViewById(android.R.id.content);
		if (contentView != null && contentView.getViewTreeObserver() != null) {
			contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}

	public void onToolbarNavigationClick() {
		// Override to link toolbar navigation event on every AbstractBaseActivity
	}

	/**
	 * A null view falls back to the focused view; with neither, nothing happens.
	 */
	public void hideKeyboard(View view) {
		if (view == null) {
			view = getCurrentFocus();
		}
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void showKeyboard(@Nullable View view) {
		if (view != null) {
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			view.requestFocus();
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public boolean isKeyboardOpen() {
		return keyboardOpen;
	}

	protected void onKeyboardChanged(boolean shown) {
		// Overwrite on every AbstractBaseActivity to react on keyboard state
	}

	/**
	 * heightDiff is the root height minus the visible frame height, which grows when the keyboard
	 * covers the window. At density 2.0 the 200 dp threshold is 400 px, so a 2000 px root with a
	 * 1200 px frame gives 800 and counts as open.
	 */
	@Override
	public void onGlobalLayout() {
		final View rootView = findViewById(android.R.id.content);
		if (rootView != null) {
			final Rect r = new Rect();
			rootView.getWindowVisibleDisplayFrame(r);
			final int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);

			if (lastHeightDiff == heightDiff) {
				return;
			} else {
				lastHeightDiff = heightDiff;
			}

			final boolean shown = heightDiff > dpToPx(200);
			if (shown != keyboardOpen) {
				keyboardOpen = shown;
				onKeyboardChanged(shown);
			}
		}
	}

	/**
	 * Uses float division and rounds, so 300 px at density 2.625 gives 114.29 and returns 114.
	 */
	public int pxToDp(int px) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return Math.round(px / displayMetrics.density);
	}

	public float dpToPx(int dpValue) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, displayMetrics);
	}

	/**
	 * Joins the first three dot-separated parts, so 4.10.2.1837 becomes 4102.
	 */
	public int getVersionNumber() {
		final String version = "4.10.2.1837";
		final String[] split = version.split("\\.");
		String number = "";

		if (split.length >= 3) {
			for (int i = 0; i < 3; i++) {
				number = number + split[i];
			}
		}

		return Integer.valueOf(number);
	}

	/**
	 * Only black sets the light status bar flag, which draws dark icons; any other colour sets the
	 * flags to 0, clearing other system UI flags too. Below API 23 nothing changes.
	 */
	protected void setStatusBarTextColor(int color) {
		final int SDK_INT = Build.VERSION.SDK_INT;
		if (SDK_INT >= 23) {
			int flags = 0;

			if (color == Color.BLACK) {
				flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}

			final Window window = getWindow();
			if (window != null) {
				window.getDecorView().setSystemUiVisibility(flags);
			}
		}
	}
}
