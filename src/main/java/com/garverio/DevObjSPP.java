/*
 * One SPP link to a hearing aid: an RFCOMM socket to the serial-port UUID, opened by the
 * constructor, which throws when the aid can't be reached. Every frame, both ways, is
 * [kind, command id, body length, body...] with kind HA, DSP, device or notify. An HA body starts
 * with the set flag (1 Set, 0 Get), so HA data lies from byte 4; a DSP Set marks its id with
 * DSP_SET, and DSP and device data lie from byte 3. A reply repeats its request's kind and id. A
 * notify frame has its event in byte 1 and its value from byte 3. A reader thread hands each
 * reply to the send that waits for it and each notification to the INotifyListener; when reading
 * fails, it closes the link and calls ISPPConnect.disConnected().
 */
package com.garverio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DevObjSPP implements Runnable {

    static String TAG = "AW_HA";
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final byte KIND_HA = 0x01;
    public static final byte KIND_DSP = 0x02;
    public static final byte KIND_DEVICE = 0x03;
    public static final byte KIND_NOTIFY = 0x04;
    public static final byte DSP_SET = (byte) 0x80;
    /**
     * Notify event of the aid's hear-tuning MP test mode, value 1 when it turns on.
     */
    public static final byte EVENT_MP_TEST = 0x20;
    static final int REPLY_TIMEOUT_MS = 2000;

    private final BluetoothDevice _device;
    private final BluetoothSocket _socket;
    private final DataInputStream _in;
    private final OutputStream _out;
    private final ISPPConnect _sppc;
    private volatile INotifyListener _notifyListener;
    private final BlockingQueue<byte[]> _replies = new LinkedBlockingQueue<byte[]>();

    public DevObjSPP(BluetoothAdapter adapter, BluetoothDevice device, ISPPConnect sppc) throws IOException {
        _device = device;
        _sppc = sppc;
        adapter.cancelDiscovery();
        _socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            _socket.connect();
            _in = new DataInputStream(_socket.getInputStream());
            _out = _socket.getOutputStream();
        } catch (IOException ex) {
            _socket.close();
            throw ex;
        }
        new Thread(this).start();
        Log.i(TAG, "SPP connected " + device.getAddress());
        if (_sppc != null) _sppc.connected();
    }

    public BluetoothDevice getDevice() {
        return _device;
    }

    public void setINotifyListener(INotifyListener listener) {
        _notifyListener = listener;
    }

    public boolean isScoket() {
        return _socket.isConnected();
    }

    public void close() {
        try {
            _socket.close();
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    public boolean isHearTuningMPTestON(byte[] data) {
        return data.length >= 4 && data[0] == KIND_NOTIFY && data[1] == EVENT_MP_TEST && data[3] == 1;
    }

    public byte[] send_HA_HA_command(String name, boolean set, byte id) throws Exception {
        return send_HA_HA_command(name, set, id, new byte[0]);
    }

    public byte[] send_HA_HA_command(String name, boolean set, byte id, byte payload) throws Exception {
        return send_HA_HA_command(name, set, id, new byte[]{payload});
    }

    public byte[] send_HA_HA_command(String name, boolean set, byte id, byte[] payload) throws Exception {
        return send(name, KIND_HA, id, haBody(set, payload));
    }

    public byte[] send_HA_DSP_command(String name, boolean set, byte id) throws Exception {
        return send_HA_DSP_command(name, set, id, new byte[0]);
    }

    public byte[] send_HA_DSP_command(String name, boolean set, byte id, byte payload) throws Exception {
        return send_HA_DSP_command(name, set, id, new byte[]{payload});
    }

    public byte[] send_HA_DSP_command(String name, boolean set, byte id, byte[] payload) throws Exception {
        return send(name, KIND_DSP, set ? (byte) (id | DSP_SET) : id, payload);
    }

    public byte[] send_HA_Device_command(String name, byte id) throws Exception {
        return send(name, KIND_DEVICE, id, new byte[0]);
    }

    /**
     * Writes one frame and waits for its reply; one command is on the link at a time.
     */
    private synchronized byte[] send(String name, byte kind, byte id, byte[] body) throws Exception {
        byte[] frame = frame(kind, id, body);
        Log.i(TAG, name + " > " + Utils.toHexString(frame, -1));
        _replies.clear();
        _out.write(frame);
        _out.flush();
        byte[] reply = _replies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (reply == null) {
            throw new Exception(name + ": no reply");
        }
        return reply;
    }

    /**
     * Builds an HA body: the set flag (1 Set, 0 Get), then the data.
     */
    public static byte[] haBody(boolean set, byte[] data) {
        byte[] body = new byte[1 + data.length];
        body[0] = (byte) (set ? 1 : 0);
        System.arraycopy(data, 0, body, 1, data.length);
        return body;
    }

    /**
     * Builds one frame: [kind, id, body length, body...].
     */
    public static byte[] frame(byte kind, byte id, byte[] body) {
        byte[] frame = new byte[3 + body.length];
        frame[0] = kind;
        frame[1] = id;
        frame[2] = (byte) body.length;
        System.arraycopy(body, 0, frame, 3, body.length);
        return frame;
    }

    /**
     * Reads one whole frame: the three header bytes, then as many body bytes as the third gives.
     */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] frame = new byte[3];
        in.readFully(frame);
        frame = Arrays.copyOf(frame, 3 + (frame[2] & 0xFF));
        in.readFully(frame, 3, frame.length - 3);
        return frame;
    }

    public void run() {
        try {
            while (true) {
                byte[] frame = readFrame(_in);
                if (frame[0] != KIND_NOTIFY) {
                    _replies.offer(frame);
                } else if (_notifyListener != null) {
                    _notifyListener.onNotify(frame);
                }
            }
        } catch (IOException ex) {
            Log.i(TAG, "SPP read ended: " + ex.getMessage());
        }
        // A socket still up was lost by the link; one closed here was closed on purpose.
        if (isScoket()) {
            close();
            if (_sppc != null) _sppc.disConnected();
        }
    }
}
