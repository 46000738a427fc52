package com.dalvirio.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalvirio.stubs.StandInBall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BallTest {
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private Ball ball;

    private final Ball.Listener listener = new Ball.Listener() {
        @Override public void onBounce(int bounceType, float sumG) { heard.add("bounce " + bounceType + " " + sumG); }
        @Override public void onShake(float gValue) { }
        @Override public void onFifoData(Ball.FifoDataHelper fifoData) { heard.add("fifo " + fifoData.FifoData.length); }
        @Override public void onConnectionStateChange(int state, String address) { heard.add(state + " " + address); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInBall.host(activity);
        ball = new Ball(activity, listener);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsTheServiceAndLetsItGo() {
        assertEquals(List.of(Ball.BLE_SERVICE_STARTING + " ", Ball.BLE_SERVICE_READY + " "), heard);
    }
}
