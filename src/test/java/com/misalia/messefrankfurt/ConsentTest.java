package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.utils.UserCentricsUtils;
import com.usercentrics.sdk.UCServiceConsentStatus;
import com.usercentrics.sdk.UsercentricsActivity;
import com.webtrekk.webtrekksdk.TrackingParameter;
import com.webtrekk.webtrekksdk.Webtrekk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Consent (Usercentrics, offline here) gating tracking, ads and crash collection for a fair that uses it. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private static final String ADFORM = "H1dDqVjOjWX";
    private static final String WEBTREKK = "rJOZc4jOiWQ";
    private static final String CRASHLYTICS = "8K4QDDTlf";

    @Test
    public void storedConsentsAndTheConsentScreensResultGateServices() {
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        FairConfiguration fair = new Gson().fromJson("{\"api_fair_id\":\"musikmesse\",\"usercentrics\":true}", FairConfiguration.class);
        app.getSettingsManager().setUsercentricsConsents(new HashSet<>(Arrays.asList(ADFORM, WEBTREKK, CRASHLYTICS)));
        UserCentricsUtils consent = new UserCentricsUtils(app, fair);
        boolean[] continued = {false};
        consent.initialize(() -> continued[0] = true);
        // the consent server is out of reach: the app goes on, no first layer; only ads count stored consents
        assertTrue(continued[0]);
        assertFalse(consent.isInitialized());
        assertFalse(consent.isFirstLayer());
        assertTrue(consent.isAdformEnabled());
        assertFalse(consent.isWebtrekkEnabled());
        assertFalse(consent.isCrashlyticsEnabled());
        TrackingManager tracking = new TrackingManager(app, fair);
        TrackingParameter before = Webtrekk.getInstance().getLastTracked();
        tracking.trackPage("news");
        assertSame(before, Webtrekk.getInstance().getLastTracked());

        // the consent screen's answer: cancelled, another request or an empty list keep the consents
        Intent declined = result(new UCServiceConsentStatus(ADFORM, false), new UCServiceConsentStatus(WEBTREKK, true));
        consent.onActivityResult(UsercentricsActivity.REQUEST_CODE, Activity.RESULT_CANCELED, declined);
        consent.onActivityResult(1, Activity.RESULT_OK, declined);
        consent.onActivityResult(UsercentricsActivity.REQUEST_CODE, Activity.RESULT_OK, result());
        assertTrue(consent.isAdformEnabled());
        // a given list replaces the whole set and is stored
        consent.onActivityResult(UsercentricsActivity.REQUEST_CODE, Activity.RESULT_OK, declined);
        assertFalse(consent.isAdformEnabled());
        assertEquals(Collections.singleton(WEBTREKK), app.getSettingsManager().getUsercentricsConsents());
        assertFalse(new UserCentricsUtils(app, fair).isAdformEnabled());
    }

    private static Intent result(UCServiceConsentStatus... consents) {
        return new Intent().putExtra(UsercentricsActivity.EXTRA_RESULT, new ArrayList<>(Arrays.asList(consents)));
    }
}
