/*
 * Explains augmented reality and offers a button that opens the Play Store page of the external AR
 * app. The layout is inflated and an optional header text from the fragment arguments is set. The
 * icons, texts, divider and button are then tinted with the fair's highlight colour, and the title
 * comes from the fair configuration.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.RateManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

/**
 * Fragment to explain AR and let user download LAYAR AR App.
 */
public class LayarFragment extends AbstractBaseFragment implements View.OnClickListener {

    private TextView mHeaderText;
    private ImageView mFirstImage;
    private TextView mFirstText;
    private ImageView mSecondImage;
    private TextView mSecondText;
    private View mButtonDevider;
    private Button mPlayStoreButton;

    public static LayarFragment newInstance() {
        LayarFragment fragment = new LayarFragment();
        new Bundle();
        return fragment;
    }

    public LayarFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layar, container, false);

        String strText = null;
        // The "header_text" argument replaces the header only when it is present; otherwise the
        // layout's own text stays.
        if (getArguments() != null) {
            strText = getArguments().getString("header_text");
        }

        mHeaderText = (TextView) view.findViewById(R.id.headerText);
        if (strText != null)
            mHeaderText.setText(strText);

        mFirstImage = (ImageView) view.findViewById(R.id.firstImage);
        mFirstText = (TextView) view.findViewById(R.id.firstText);

        mSecondImage = (ImageView) view.findViewById(R.id.secondImage);
        mSecondText = (TextView) view.findViewById(R.id.secondText);

        mButtonDevider = view.findViewById(R.id.buttonDevider);

        mPlayStoreButton = (Button) view.findViewById(R.id.playStoreButton);
        mPlayStoreButton.setOnClickListener(this);

        // A highlight colour of 0 is treated as none, so every view keeps its layout colours.
        // Images are tinted through a colour filter, texts through their text colour.
        int color = getHighlightColor();
        if (color != 0) {
            mHeaderText.setTextColor(color);
            mFirstImage.setColorFilter(color);
            mFirstText.setTextColor(color);
            mSecondImage.setColorFilter(color);
            mSecondText.setTextColor(color);
            mButtonDevider.setBackgroundColor(color);
            mPlayStoreButton.setTextColor(color);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the Play Store button is handled, although this listener would accept clicks from
        // any view.
        if(v == mPlayStoreButton) {
            RateManager.showAppInPlayStore(getLifecycleActivity(), MesseFrankfurtApp.LAYAR_PACKAGE_NAME);
        }
    }

    @Override
    public String getTitle(MainActivity activity) {
        FairConfiguration fairConfig = activity.getFairConfiguration();
        if(fairConfig != null) {
            return fairConfig.getTitle("layar");
        }
        return null;
    }
}
