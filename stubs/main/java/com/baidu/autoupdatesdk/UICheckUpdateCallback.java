package com.baidu.autoupdatesdk;

/**
 * Stand-in callback of the update-check service (see BDAutoUpdateSDK): told when a check ends.
 */
public interface UICheckUpdateCallback {

    void onCheckComplete();
}
