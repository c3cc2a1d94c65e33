/*
 * Shows a one-off tutorial message in a bottom sheet, with its text and its two colours taken from
 * the fragment arguments. onCreateView reads the arguments, paints the background and tints the
 * close icon. It formats the text through FairTextUtils and closes the sheet at once when there
 * are no arguments or the formatted text is null. A click on the close icon dismisses the sheet,
 * and onDismiss then notifies the listener set through setOnTutorialDismissListener, if one was
 * set.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.utils.FairTextUtils;
import com.misalia.messefrankfurt.utils.TintUtils;

public class TutorialBottomSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    public static final String TAG = "tutorial_dialog_fragment";

    public static final String TUTORIAL_TEXT = "tutorial_text";
    public static final String TUTORIAL_TEXT_COLOR = "tutorial_text_color";
    public static final String TUTORIAL_BACK_COLOR = "tutorial_back_color";

    private TextView mDescription;
    private LinearLayout mBackground;
    private ImageView mCloseButton;

    private OnTutorialDismissListener mDismissListener;

    public static TutorialBottomSheetFragment newInstance() {
        return new TutorialBottomSheetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style has to be set before super.onCreateDialog builds the dialog, or the bottom
        // sheet theme would not apply to it.
        setStyle(BottomSheetDialogFragment.STYLE_NO_TITLE, R.style.AppBottomSheetDialogTheme);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_tutorial_fragment, container, false);

        mBackground = (LinearLayout) view.findViewById(R.id.tutorial_background);
        mCloseButton = (ImageView) view.findViewById(R.id.tutorial_close);
        mCloseButton.setOnClickListener(this);

        mDescription = (TextView) view.findViewById(R.id.tutorial_text);

        // A missing colour key reads as 0, so a caller that supplies only the text gets a fully
        // transparent background and close-icon tint.
        Bundle args = getArguments();
        if (args != null) {
            String text = args.getString(TUTORIAL_TEXT);
            int textColor = args.getInt(TUTORIAL_TEXT_COLOR);
            int backgroundColor = args.getInt(TUTORIAL_BACK_COLOR);

            mBackground.setBackgroundColor(backgroundColor);
            TintUtils.tintImage(mCloseButton, textColor);

            CharSequence spannedText = FairTextUtils.formatTutorialText(text);
            if (spannedText != null) {
                mDescription.setTextColor(textColor);
                mDescription.setText(spannedText);
            } else {
                // The view is hidden so that no empty text shows while the dismissal is still
                // pending.
                mDescription.setVisibility(View.INVISIBLE);
                dismiss();
            }
        } else {
            dismiss();
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view == mCloseButton) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The superclass runs first, so the listener is only called once the sheet's own dismissal
        // has been handled.
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    /**
     * The listener is held directly and may be null, in which case onDismiss only dismisses.
     */
    public void setOnTutorialDismissListener(OnTutorialDismissListener dismissListener) {
        mDismissListener = dismissListener;
    }

    public interface OnTutorialDismissListener {
        void onDismiss();
    }
}
