package com.misalia.messefrankfurt.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.misalia.messefrankfurt.R;

// the purpose of this helper class is to map a hall id to the string id
// of its name
public class HallMapper {

    public static String getHallName(Context context, String hallId) {

        return getHallName(context, hallId, false);
    }


    /**
     * A null context, an empty id or "." returns the id unchanged.
     */
    public  static String getHallName(Context context, String hallId, boolean useAlias) {

        String hallName = hallId;

        // exclude special case (maybe we should not set hall id to this case ?)
        if (context != null && !TextUtils.isEmpty(hallId) && !hallId.equals(".")) {

            // Resource keys are lowercase with dots turned into underscores, so hall id "4.1"
            // looks up hall_4_1.
            String key = hallId.toLowerCase().replace(".", "_");
            Resources resources = context.getResources();
            if (null != resources) {
                int resId = resources.getIdentifier(String.format("hall_%s", key), "string", context.getPackageName());
                if (resId != 0) {
                    // if found, get associated hall string
                    hallName = context.getString(resId);
                } else {
                    // if not found, try alias key
                    if (false == useAlias) {
                        // An id_ entry names another hall id, which is resolved once more with
                        // useAlias true. Aliases are therefore followed at most one step and
                        // cannot loop.
                        resId = resources.getIdentifier(String.format("id_%s", key), "string", context.getPackageName());
                        if (resId != 0) {
                            // if found, use it as key
                            hallName = context.getString(resId);
                            // use alias name now for key
                            hallName = HallMapper.getHallName(context, hallName, true);
                        }
                        else {
                            // rebuild original value (without underscore)
                            hallName = String.format("%s %s", context.getString(R.string.hall), hallId);
                        }
                    }
                    else {
                        // rebuild original value (without underscore)
                        hallName = String.format("%s %s", context.getString(R.string.hall), hallId);
                    }
                }
            } else {
                // The fallback is the hall label plus the id as given, with dots kept.
                hallName = String.format("%s %s", context.getString(R.string.hall), hallId);
            }
        }

        return hallName;
    }

    public static String getHallId(Context context, String hallName) {

        String hallId = hallName;

        // exclude special case (maybe we should not set hall id to this case ?)
        if (context != null && !TextUtils.isEmpty(hallName) && !hallName.equals(".")) {

            Resources resources = context.getResources();
            if (null != resources) {
                // Unlike getHallName, the name is not lowercased or dot-replaced, so it must
                // already be in key form. Without a match it is returned unchanged.
                int resId = resources.getIdentifier(String.format("id_%s", hallName), "string", context.getPackageName());
                if (resId != 0) {
                    // if found, get associated hall string
                    hallId = context.getString(resId);
                }
            }
        }

        return hallId;
    }
}
