/*
 * Stand-in for the online update-check service, which no registry serves and which can't be
 * reached here: every check finds no update and reports itself complete through the callback.
 */
package com.baidu.autoupdatesdk;

import android.content.Context;

public class BDAutoUpdateSDK {

    public static void uiUpdateAction(Context context, UICheckUpdateCallback callback) {
        // no update found
        callback.onCheckComplete();
    }
}
