/*
 * Stand-in for the app update service's listener. Status 0: an update, 1: none.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
