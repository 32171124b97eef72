/*
 * Stand-in callback of the update-check service (see BDAutoUpdateSDK): told when a check ends.
 */
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {

    void onCheckComplete();
}
