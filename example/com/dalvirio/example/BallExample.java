package com.dalvirio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListAdapter;

import com.dalvirio.sdk.Ball;
import com.dalvirio.sdk.models.BluetoothDeviceExtra;
import com.dalvirio.stubs.StandInBall;
import com.dalvirio.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The example: plays the game app that embeds the SDK, on an Activity under Robolectric, with two
 * stand-in balls and the update-server stand-in. Start: mvn -q test -Dtest=BallExample
 */
@RunWith(RobolectricTestRunner.class)
public class BallExample {
    /**
     * The listener uses each state code directly as an index, so this order must follow the codes
     * Ball reports.
     */
    private static final String[] STATES = {"", "BLE_SERVICE_STARTING", "BLE_SERVICE_READY", "DISCONNECTING",
            "DISCONNECTED", "CONNECTING", "CONNECTED", "START_SCANNING", "END_SCANNING", "CONNECTION_FAILED", "ABORT_SCANNING"};
    /**
     * Indexed by bounceType, which BallTest shows taking the values 0, 1 and 2.
     */
    private static final String[] BOUNCES = {"soft", "normal", "hard"};
    /**
     * Counts reported bounces; the bounce loop compares it with its value from before each bounce
     * to see that a new one arrived.
     */
    private int bounces;

    /**
     * Runs every task that is due now on the main looper, where dialogs, broadcasts and timed
     * posts are handled under Robolectric.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsASessionWithTheBall() throws Exception {
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));  // Robolectric's log of each broadcast
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInBall.host(activity);
        StandInBall red = new StandInBall(activity, "Ball-Red", "C0:FF:EE:00:00:01", -48, "1.0", 92);
        StandInBall blue = new StandInBall(activity, "Ball-Blue", "C0:FF:EE:00:00:02", -71, "1.0", 64);
        UpdateServer server = new UpdateServer(Files.createTempDirectory("firmware").toFile(), "1.0", "ball-1.0.zip");

        Ball ball = new Ball(activity, new Ball.Listener() {
            @Override public void onBounce(int bounceType, float sumG) {
                System.out.println("bounce: " + BOUNCES[bounceType] + ", " + sumG + " g");
                bounces++;
            }
            @Override public void onShake(float gValue) { System.out.println("shake: " + gValue + " g"); }
            @Override public void onFifoData(Ball.FifoDataHelper fifoData) {
                System.out.println("samples: " + fifoData.FifoData.length);
            }
            @Override public void onConnectionStateChange(int state, String address) {
                System.out.println("state: " + STATES[state] + (address.isEmpty() ? "" : " " + address));
            }
        });
        // Given before any connection, because connecting makes Ball ask this server for
        // version.html.
        ball.setUpdateServerUrl(server.url());
        idle();

        ball.scanForDevices();
        idle();
        // The balls advertise only after the scan has started, so the scan callback lists them;
        // red advertises first and so takes row 0, which the click below picks.
        red.advertise(activity);
        blue.advertise(activity);
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter found = picker.getListView().getAdapter();
        for (int i = 0; i < found.getCount(); i++) {
            BluetoothDeviceExtra device = (BluetoothDeviceExtra) found.getItem(i);
            System.out.println("picker: " + device.bluetoothDevice.getName() + " RSSI " + device.rssi);
        }
        System.out.println("the player picks Ball-Red");
        shadowOf(picker).clickOnItem(0);
        idle();
        // Lets one second of looper time pass, so the first RSSI poll (posted one RSSI_PERIOD
        // after the link comes up) has set the RSSI printed below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("ball: " + ball.getDeviceName() + " " + ball.getDeviceAddress() + ", battery "
                + ball.getBatteryLevel() + "%, RSSI " + ball.getRssiLevel());

        // Each row is one bounce; its samples sum to 24, 45 and 75 g.
        float[][] samples = {{8, 9, 7}, {15, 20, 10}, {30, 25, 20}};
        for (float[] bounce : samples) {
            int before = bounces;
            red.bounce(bounce);
            // The report arrives asynchronously, so this sleeps and drains the main looper until
            // the counter moves. It gives up after 400 rounds of 5 ms, about 2 s, and goes on to
            // the next bounce.
            for (int i = 0; i < 400 && bounces == before; i++) {
                Thread.sleep(5);
                idle();
            }
        }
        // The disconnect is run through the looper before destroy, so its state changes are still
        // printed; the server stops last.
        ball.disconnectDevice();
        idle();
        ball.destroy();
        server.stop();
    }
}
