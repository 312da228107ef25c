/*
 * Turns a drawable name into its resource id at run time, searching the app's own package.
 */
package com.dranodex.clsdk.utils;

import android.content.Context;
import android.text.TextUtils;

public class ResourceUtil {

    /**
     * The id of the drawable of that name in the app's package, or 0 when there is none.
     */
    public static int getDrawableId(Context context, String name) {
        // Covers both null and the empty name.
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
