package com.mivorio.dev27966.app202621;

import android.content.Context;

/** The names the app goes by. */
public final class AppNames {

    private AppNames() {
    }

    /** The id of the app's own name. */
    public static int getDefaultId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
