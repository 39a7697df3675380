/*
 * Wraps a MainActivity so AppLog can post UI refreshes to it.
 */
package com.brarovan.wol;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
