package com.dalvirio.sdk.services;

import android.app.Activity;

import com.dalvirio.sdk.activities.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service, which updates the ball's firmware; its notification opens NotificationActivity.
 */
public class DfuService extends DfuBaseService {
    /**
     * DfuBaseService asks this for the Activity that its progress notification opens.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
