/*
 * Stand-in for the hearing aid itself, a device that these machines lack. It speaks DevObjSPP's
 * frames over the two streams of an SPP socket: it stores each HA or DSP Set under its kind and
 * command id, and answers each Get and each device query from what it holds, which starts as
 * the values that it is given through hold(). It can also step its program and notify the
 * change, send its test-mode packet and drop the link.
 */
package hearingaid;

import static com.garverio.DevObjSPP.DSP_SET;
import static com.garverio.DevObjSPP.EVENT_MP_TEST;
import static com.garverio.DevObjSPP.KIND_DSP;
import static com.garverio.DevObjSPP.KIND_HA;
import static com.garverio.DevObjSPP.KIND_NOTIFY;
import static com.garverio.DevObjSPP.frame;
import static com.garverio.DevObjSPP.haBody;
import static com.garverio.DevObjSPP.readFrame;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HearingAid implements Runnable {
    public static final byte MODE_INDEX = 0x05;
    public static final byte MODE_UP = 0x06;
    public static final byte MODE_DOWN = 0x07;
    public static final byte LEVEL_MODE_COUNT = 0x08;

    private final Map<Integer, byte[]> held = new ConcurrentHashMap<>();
    private final DataInputStream fromApp;
    private final OutputStream toApp;

    /**
     * Listens on fromApp, the app's output, and answers on toApp, the app's input.
     */
    public HearingAid(InputStream fromApp, OutputStream toApp) {
        this.fromApp = new DataInputStream(fromApp);
        this.toApp = toApp;
        new Thread(this, "hearing aid").start();
    }

    public void hold(byte kind, int id, byte... data) {
        held.put(kind << 8 | id, data);
    }

    public byte[] held(byte kind, int id) {
        return held.getOrDefault(kind << 8 | id, new byte[0]);
    }

    public void run() {
        try {
            while (true) {
                byte[] frame = readFrame(fromApp);
                answer(frame[0], frame[1], Arrays.copyOfRange(frame, 3, frame.length));
            }
        } catch (IOException ex) {
            // the link is closed
        }
    }

    private void answer(byte kind, byte id, byte[] body) throws IOException {
        boolean set = kind == KIND_HA ? body[0] == 1 : kind == KIND_DSP && (id & DSP_SET) != 0;
        byte[] data = kind == KIND_HA ? Arrays.copyOfRange(body, 1, body.length) : body;
        int key = id & ~DSP_SET;
        if (set) {
            hold(kind, key, data);
        }
        byte[] value = held(kind, key);
        if (kind == KIND_HA) {
            value = haBody(set, value);
        }
        send(kind, id, value);
    }

    private synchronized void send(byte kind, byte id, byte... body) throws IOException {
        toApp.write(frame(kind, id, body));
        toApp.flush();
    }

    /**
     * Steps the program as the aid's button does, within the program count that it holds, and
     * notifies the new zero-based index.
     */
    public void stepProgram(boolean up) throws IOException {
        int count = held(KIND_HA, LEVEL_MODE_COUNT)[1];
        int index = (held(KIND_HA, MODE_INDEX)[0] + (up ? 1 : count - 1)) % count;
        hold(KIND_HA, MODE_INDEX, (byte) index);
        send(KIND_NOTIFY, up ? MODE_UP : MODE_DOWN, (byte) index);
    }

    public void enterTestMode() throws IOException {
        send(KIND_NOTIFY, EVENT_MP_TEST, (byte) 1);
    }

    public void dropLink() throws IOException {
        toApp.close();
    }
}
