/*
 * Drives the AWHAControl plugin of a running MainActivity against the HearingAid from
 * Host.pairAid, which stores each Set and answers each Get from the values that Host.joinAid gave
 * it. Each test pairs the aid, then awaits the first getConnectedAWHA report before it sends
 * further commands. The assertions read the bytes the aid holds after each sendCmd and the JSON
 * answers the plugin sends back.
 */
package com.veldetra.awha;

import static com.garverio.DevObjSPP.KIND_DSP;
import static com.garverio.DevObjSPP.KIND_HA;
import static com.melrevio.HearingAid.Host.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garverio.AutoConnectSPP;
import com.melrevio.HearingAid.Host;
import com.melrevio.HearingAid.Host.Answers;
import com.melrevio.HearingAid.MainActivity;

import android.bluetooth.BluetoothAdapter;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import hearingaid.HearingAid;

@RunWith(RobolectricTestRunner.class)
public class AWHAControlTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity and plugin;
     * closeApp destroys the activity unless the test already did.
     */
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    CordovaPlugin awha = Host.plugin(app.get(), "AWHAControl");

    @After
    public void closeApp() {
        if (!app.get().isDestroyed()) app.destroy();
    }

    /**
     * Wraps one command object in the JSON array that execute takes as its arguments.
     */
    void sendCmd(String options) throws Exception {
        Host.call(awha, "sendCmd", "[" + options + "]");
    }

    @Test
    public void reportsWhatTheAidHoldsForBothEarsAndAgainWhileConnected() throws Exception {
        Host.pairAid(Host.GRS_RIGHT);
        // The device name "Awha One" comes back upper-cased, and the levels 81 and 60 held under
        // device id 0x05 go to the left and right ear, with 70 expected as the overall level.
        JSONObject report = Host.call(awha, "getConnectedAWHA", "[]").await(1);
        assertEquals("AWHA ONE", report.getString("name"));
        assertEquals("connected", report.getString("status"));
        assertTrue(report.getBoolean("powerOn"));
        assertEquals(81, report.getInt("leftBatteryLevel"));
        assertEquals(60, report.getInt("rightBatteryLevel"));
        assertEquals(70, report.getInt("batteryLevel"));
        JSONObject params = report.getJSONObject("params");
        // The aid holds the zero-based index 1 and, in the second byte of LEVEL_MODE_COUNT, the
        // count 4, so the report shows program 2 of 4.
        assertEquals(2, params.getInt("programIndex"));
        assertEquals(4, params.getInt("programNum"));
        // The 36-byte EQ table splits into halves: byte 0 gives eqsL[0] = 2 and byte 18 gives
        // eqsR[0] = -2; with 0x0C holding 1, only the left EQ reads as on.
        assertEquals(2, params.getJSONArray("eqsL").getInt(0));
        assertEquals(-2, params.getJSONArray("eqsR").getInt(0));
        assertTrue(params.getBoolean("eqOnL"));
        assertFalse(params.getBoolean("eqOnR"));
        assertTrue(params.getBoolean("nrOn"));
        assertEquals(4, params.getInt("nrVal"));
        // Each music EQ list has 11 entries: the ear's byte from DSP 0x08 (-3 left, 2 right), then
        // ten of the 20 DSP 0x07 gains, bytes 0 to 9 for left and 10 to 19 for right, which puts
        // gains[19] = -4 last on the right.
        assertEquals("[-3,4,0,0,0,0,0,0,0,0,0]", params.getJSONArray("mEqsL").toString());
        assertEquals("[2,0,0,0,0,0,0,0,0,0,-4]", params.getJSONArray("mEqsR").toString());
        assertTrue(params.getBoolean("mEqOn"));
        assertTrue(params.getBoolean("afcOnL"));
        assertFalse(params.getBoolean("afcOnR"));
        assertTrue(params.getBoolean("a2dpMixOn"));

        // A second request while the link is up still answers connected.
        assertEquals("connected", Host.call(awha, "getConnectedAWHA", "[]").await(1).getString("status"));
    }

    @Test
    public void reportsAStandaloneRightEarsBatteryOnTheRight() throws Exception {
        Host.pairAid(Host.STANDALONE_RIGHT);
        JSONObject report = Host.call(awha, "getConnectedAWHA", "[]").await(1);
        // With STANDALONE_RIGHT the 60 is reported on the right only, the left reads 0, and the
        // overall level is 60 instead of a value taken from both ears.
        assertEquals(0, report.getInt("leftBatteryLevel"));
        assertEquals(60, report.getInt("rightBatteryLevel"));
        assertEquals(60, report.getInt("batteryLevel"));
    }

    @Test
    public void aLostLinkOrTestModeAnswersDisconnectedAndTheAidIsFoundAgain() throws Exception {
        HearingAid aid = Host.pairAid(Host.GRS_RIGHT);
        Answers answers = Host.call(awha, "getConnectedAWHA", "[]");
        answers.await(1);
        // Closing the stream that feeds the app's socket ends its reads; the callback of the first
        // getConnectedAWHA then gets a second answer that holds only the status.
        aid.dropLink();
        assertEquals("{\"status\":\"disconnected\"}", answers.await(2).toString());

        // Robolectric hands out the old socket until reset, so the reset lets joinAid attach the
        // new aid to the socket that the next connection opens.
        ShadowBluetoothDevice.reset();
        aid = Host.joinAid(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next(), Host.STANDALONE_LEFT);
        answers = Host.call(awha, "getConnectedAWHA", "[]");
        JSONObject report = answers.await(1);
        assertEquals("connected", report.getString("status"));
        // Found again as a standalone left ear, so the right ear's level from before the drop is gone.
        assertEquals(0, report.getInt("rightBatteryLevel"));
        // The overall level now follows the left ear's 81 alone.
        assertEquals(81, report.getInt("batteryLevel"));
        // A notify frame of event EVENT_MP_TEST with value 1 is what isHearTuningMPTestON matches,
        // and the test expects it to end the report with disconnected, as a lost link does.
        aid.enterTestMode();
        assertEquals("{\"status\":\"disconnected\"}", answers.await(2).toString());
    }

    @Test
    public void aProgramChangeOnTheAidIsNotified() throws Exception {
        HearingAid aid = Host.pairAid(Host.GRS_RIGHT);
        Host.call(awha, "getConnectedAWHA", "[]").await(1);
        Answers notified = Host.call(awha, "getNotifiedCommand", "[]");
        // With 4 programs and index 1 held, a step up gives (1 + 1) % 4 = 2, reported one-based as
        // 3; a step down adds count - 1, so (2 + 3) % 4 = 1, reported as 2.
        aid.stepProgram(true);
        assertEquals("{\"action\":\"modeChanged\",\"programIndex\":3}", notified.await(1).toString());
        aid.stepProgram(false);
        assertEquals(2, notified.await(2).getInt("programIndex"));
    }

    @Test
    public void eachSettingChangesWhatTheAidHoldsAndItsNextReport() throws Exception {
        HearingAid aid = Host.pairAid(Host.GRS_RIGHT);
        Host.call(awha, "getConnectedAWHA", "[]").await(1);

        // Without a channel, haOn leaves the held 1 under HA 0x15; only the call with a channel
        // changes it to 0.
        sendCmd("{\"cmd\":\"haOn\",\"val\":0}");
        assertArrayEquals(bytes(1), aid.held(KIND_HA, 0x15));

        sendCmd("{\"cmd\":\"haOn\",\"channel\":\"left\",\"val\":0}");
        assertArrayEquals(bytes(0), aid.held(KIND_HA, 0x15));
        sendCmd("{\"cmd\":\"musicEqOn\",\"channel\":\"left\",\"val\":0}");
        assertArrayEquals(bytes(0), aid.held(KIND_DSP, 0x06));
        sendCmd("{\"cmd\":\"a2dpMixOn\",\"channel\":\"left\",\"val\":0}");
        assertArrayEquals(new byte[9], aid.held(KIND_HA, 0x10));
        // Program 4 from the web layer is held as the zero-based 3.
        sendCmd("{\"cmd\":\"program\",\"channel\":\"left\",\"val\":4}");
        assertArrayEquals(bytes(3), aid.held(KIND_HA, HearingAid.MODE_INDEX));
        // Turning right feedback on changes the held 0x09 into 0x0B, adding the 0x02 bit and
        // keeping the rest.
        sendCmd("{\"cmd\":\"feedback\",\"channel\":\"right\",\"val\":1}");
        assertArrayEquals(bytes(0x0B), aid.held(KIND_HA, 0x0A));
        // The right ear's overall music EQ is the second byte of DSP 0x08, and the left's -3
        // stays.
        sendCmd("{\"cmd\":\"musicOverallEq\",\"channel\":\"right\",\"val\":7}");
        assertArrayEquals(bytes(-3, 7), aid.held(KIND_DSP, 0x08));

        sendCmd("{\"cmd\":\"volume\",\"channel\":\"right\",\"val\":5}");
        // The band indexs 1 and 17 land on eqTable[1] and eqTable[17] in the left half, and the
        // right volume 5 lands on eqTable[18], the right half's first byte; eqTable[0] keeps 2,
        // and after both commands 0x0C holds 3.
        sendCmd("{\"cmd\":\"band\",\"channel\":\"left\",\"val\":6,\"indexs\":[1,17]}");
        byte[] eqTable = aid.held(KIND_HA, 0x0D);
        assertEquals(2, eqTable[0]);
        assertEquals(6, eqTable[1]);
        assertEquals(6, eqTable[17]);
        assertEquals(5, eqTable[18]);
        assertArrayEquals(bytes(3), aid.held(KIND_HA, 0x0C));

        // Right-ear music bands 1 and 10 land on gains[10] and gains[19] in the right half, so
        // gains[0] keeps 4.
        sendCmd("{\"cmd\":\"musicEq\",\"channel\":\"right\",\"val\":-5,\"indexs\":[1,10]}");
        byte[] gains = aid.held(KIND_DSP, 0x07);
        assertEquals(4, gains[0]);
        assertEquals(-5, gains[10]);
        assertEquals(-5, gains[19]);

        // The next report reads back what the Sets stored: power, music EQ and A2DP mix off,
        // program 4, right feedback and EQ on, eqsR[0] = 5, and the right music list with 7 first
        // and -5 last.
        JSONObject report = Host.call(awha, "getConnectedAWHA", "[]").await(1);
        JSONObject params = report.getJSONObject("params");
        assertFalse(report.getBoolean("powerOn"));
        assertFalse(params.getBoolean("mEqOn"));
        assertFalse(params.getBoolean("a2dpMixOn"));
        assertEquals(4, params.getInt("programIndex"));
        assertTrue(params.getBoolean("afcOnR"));
        assertTrue(params.getBoolean("eqOnR"));
        assertEquals(5, params.getJSONArray("eqsR").getInt(0));
        assertEquals(7, params.getJSONArray("mEqsR").getInt(0));
        assertEquals(-5, params.getJSONArray("mEqsR").getInt(10));
    }

    @Test
    public void destroyCommandAndClosingTheAppCloseTheLink() throws Exception {
        Host.pairAid(Host.GRS_RIGHT);
        Host.call(awha, "getConnectedAWHA", "[]").await(1);
        // After destroyCommand the link is down at once.
        Host.call(awha, "destroyCommand", "[]");
        assertFalse(AutoConnectSPP.isConnected());

        ShadowBluetoothDevice.reset();
        Host.joinAid(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next(), Host.GRS_RIGHT);
        // A new aid is ready on the socket, yet the link is still down a second later, so nothing
        // brings it back without a call from the web layer.
        Thread.sleep(1000);
        assertFalse(AutoConnectSPP.isConnected());
        // A getConnectedAWHA call still gets an answer, and destroying the activity afterwards
        // leaves the link down.
        Host.call(awha, "getConnectedAWHA", "[]").await(1);
        app.destroy();
        assertFalse(AutoConnectSPP.isConnected());
    }
}
