package com.melrevio.HearingAid;

import static com.garverio.DevObjSPP.KIND_DEVICE;
import static com.garverio.DevObjSPP.KIND_DSP;
import static com.garverio.DevObjSPP.KIND_HA;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.garverio.AutoConnectSPP;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import hearingaid.HearingAid;

/**
 * The host's part, for the tests and the start: pairs the stand-in hearing aid through
 * Robolectric's Bluetooth shadows and calls the registered plugins as Cordova's bridge does.
 */
public class Host {
    public static final int GRS_RIGHT = 0x41;
    public static final int STANDALONE_RIGHT = 0x01;
    public static final int STANDALONE_LEFT = 0x00;

    static {
        // AutoConnectSPP starts scanning when its class loads, before getConnectedAWHA gives it the
        // plugin to tell, and a scan that finds the aid in between brings the link up unreported.
        // The tests stop that first scan, so each link is found by the one getConnectedAWHA starts.
        AutoConnectSPP.getDefault().stopChecking();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static CordovaPlugin plugin(MainActivity activity, String service) {
        SystemWebView view = activity.findViewById(100);
        return view.getCordovaWebView().getPluginManager().getPlugin(service);
    }

    public static Answers call(CordovaPlugin plugin, String action, String args) throws Exception {
        Answers answers = new Answers();
        plugin.execute(action, args, answers);
        return answers;
    }

    /**
     * Pairs a connected aid with the adapter and joins the stand-in to the socket that the app
     * opens next.
     */
    public static HearingAid pairAid(int connStatus) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Awha One");
        shadowOf(device).setConnected(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return joinAid(device, connStatus);
    }

    /**
     * Robolectric hands out one socket for every RFCOMM request until ShadowBluetoothDevice.reset().
     */
    public static HearingAid joinAid(BluetoothDevice device, int connStatus) throws IOException {
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(null));
        HearingAid aid = new HearingAid(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        aid.hold(KIND_DEVICE, 0x07, bytes(1, 1));
        aid.hold(KIND_DEVICE, 0x04, bytes(connStatus));
        aid.hold(KIND_DEVICE, 0x01, bytes(1, 2, 3, 1, 2, 4));
        aid.hold(KIND_DEVICE, 0x05, bytes(81, 60));
        aid.hold(KIND_HA, 0x15, bytes(1));
        byte[] eqTable = new byte[36];
        eqTable[0] = 2;
        eqTable[18] = -2;
        aid.hold(KIND_HA, 0x0D, eqTable);
        aid.hold(KIND_HA, 0x0C, bytes(1));
        aid.hold(KIND_HA, 0x10, bytes(1, 0, 0, 0, 0, 0, 0, 0, 0));
        aid.hold(KIND_HA, HearingAid.LEVEL_MODE_COUNT, bytes(5, 4));
        aid.hold(KIND_HA, HearingAid.MODE_INDEX, bytes(1));
        aid.hold(KIND_HA, 0x09, bytes(0x75));
        aid.hold(KIND_HA, 0x0A, bytes(0x09));
        aid.hold(KIND_DSP, 0x06, bytes(1));
        aid.hold(KIND_DSP, 0x08, bytes(-3, 2));
        byte[] gains = new byte[20];
        gains[0] = 4;
        gains[19] = -4;
        aid.hold(KIND_DSP, 0x07, gains);
        return aid;
    }

    public static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /**
     * A callback context that keeps what the plugin answers.
     */
    public static class Answers extends CallbackContext {
        final List<String> messages = new CopyOnWriteArrayList<>();

        public Answers() {
            super("host", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            messages.add(result.getMessage());
        }

        /**
         * Runs the main looper until the n-th answer has come, for ten seconds at most.
         */
        public JSONObject await(int n) throws Exception {
            for (int i = 0; i < 500 && messages.size() < n; i++) {
                idle();
                Thread.sleep(20);
            }
            return new JSONObject(messages.get(n - 1));
        }
    }
}
