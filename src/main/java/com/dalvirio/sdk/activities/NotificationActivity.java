/*
 * Finishes as soon as it is created, logging first when it is its task's root, so starting it
 * shows no screen.
 */
package com.dalvirio.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTaskRoot()) {
            Log.i("DFU", "isTaskRoot");
        }
        this.finish();
    }
}
