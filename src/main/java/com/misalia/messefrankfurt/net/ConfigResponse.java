/*
 * Holds the fair configurations of a config response and returns a new, filtered list of them on
 * request.
 */
package com.misalia.messefrankfurt.net;

import android.text.TextUtils;

import com.misalia.messefrankfurt.model.FairConfiguration;

import java.util.ArrayList;
import java.util.List;

public class ConfigResponse
{
	ArrayList<FairConfiguration> app_fairs = new ArrayList<FairConfiguration>();

	public List<FairConfiguration> getUsedConfigurations( String applicationFairId)
    {
        List<FairConfiguration> usedConfigurations = new ArrayList<FairConfiguration>();
        for( FairConfiguration fairConfiguration : app_fairs)
        {
            // A null or empty id returns every configuration, whether enabled or not; otherwise
            // only enabled ones whose id equals the given one are kept.
            if (TextUtils.isEmpty(applicationFairId) || (applicationFairId.equals( fairConfiguration.getApplicationFairId()) && (fairConfiguration.isFairEnabled())))
                usedConfigurations.add( fairConfiguration);
        }
        return usedConfigurations;
    }
}
