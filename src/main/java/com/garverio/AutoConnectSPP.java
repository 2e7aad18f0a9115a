/*
 * Keeps a Bluetooth SPP link alive in the background through one shared instance. A polling
 * thread, started when the instance is built, checks the static connection object. When that
 * object is missing or its socket is down, the thread scans bonded devices for one the system
 * reports connected and wraps it in a DevObjSPP. The static _devObjSpp is the shared state:
 * isConnected and getDevObjSPP read it, the scan replaces it, and closeSPP and startChecking clear
 * it. stopChecking clears the loop flag and interrupts the thread, after which startChecking can
 * start a fresh one.
 */
package com.garverio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

public class AutoConnectSPP  implements Runnable {

    static String TAG = "AW_HA";
    /**
     * Eager singleton: creating it at class load starts the polling thread, so loading the class
     * alone begins checking.
     */
    private static AutoConnectSPP _AutoConnectSPP = new AutoConnectSPP();
    private static DevObjSPP _devObjSpp;
    /**
     * Counts run() invocations so log lines from each polling thread can be told apart.
     */
    static int seq=0;

    public static AutoConnectSPP getDefault() {
        return _AutoConnectSPP;
    }

    /**
     * Instance field initializers run before this body, so _thread already holds a new thread over
     * this instance and _isChecking is true when it starts.
     */
    private AutoConnectSPP() {
        _thread.start();
        Log.i(TAG, "startChecking");
    }

    public  void stopChecking()
    {
        _isChecking=false;
        if (_thread!=null){
            try{
                _thread.interrupt();
                // Waits at most 3 seconds; the interrupt breaks a pending sleep in run(), and the
                // resulting InterruptedException ends the loop.
                _thread.join(3000);
                Log.i(TAG, "_thread_stop");
            }catch (Exception ex)
            {
                Log.e(TAG, ex.getMessage(),ex);
            }
        }
        _thread=null;
        Log.i(TAG, "stopChecking");
    }
    public void startChecking()
    {
        try {
            // A live link needs no restart; otherwise the stale connection object is closed and
            // cleared so the next scan creates a new one.
            if(isConnected())
            {
                Log.i(TAG, "SPP already connected");
                return;
            }
            if (_devObjSpp != null) {
                _devObjSpp.close();
            }
            _devObjSpp=null;
        }catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage(),ex);
        }


        // A loop still flagged as running is not duplicated; a new thread is started only after
        // stopChecking has cleared the flag.
        if (_isChecking) return;
        _isChecking=true;
        _thread = new Thread(this);
        _thread.start();
        Log.i(TAG, "re_startChecking");
    }

    public static DevObjSPP getDevObjSPP() throws Exception {
        if (_devObjSpp==null)
        {
            throw new Exception("SPP disconnected");
        }
        return _devObjSpp;
    }
    public static boolean isConnected()
    {
        if (_devObjSpp==null) return false;
        // Connected only when the object exists and isScoket() reports true.
        if (_devObjSpp.isScoket()) return true;
        return false;
    }
    public static void closeSPP()
    {
        try {
            if (_devObjSpp!=null) {
                _devObjSpp.close();
                Log.i(TAG, "closeSPP");
            }
            _devObjSpp=null;
        }catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    public void setISPPConnect(ISPPConnect sppc)
    {
        _sppc=sppc;
    }

    private BluetoothAdapter _adapter;
    ISPPConnect _sppc;

    public void run() {
        // Zero while connected, otherwise the count of consecutive failed checks. It picks the
        // sleep: 2000 ms when connected, 500 ms while searching, so after a drop the scan repeats
        // twice a second.
        int bt_state=0;
        ++seq;
        try {
            while (_isChecking) {
                if (isConnected()) {
                    bt_state = 0;
                } else {
                    ++bt_state;
                    Log.d(TAG, "check_BT_state(" + seq + ")=" + bt_state);
                    findConnectedDevice();
                }
                if (bt_state == 0) {
                    Thread.sleep(2000);
                } else {
                    Thread.sleep(500);
                }
            }
            Log.i(TAG, "exit check connection loop");
        }catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage(),ex);
        }
    }


    private void findConnectedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter.isEnabled() == false) {
                Log.i(TAG, "adapter.isEnabled()=" + adapter.isEnabled());
            } else if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                Set<BluetoothDevice> devices = adapter.getBondedDevices();
                // Takes the first bonded device that is connected and accepts a DevObjSPP; a
                // device whose constructor throws is skipped so the next can be tried.
                for (BluetoothDevice device : devices) {
                    // BluetoothDevice.isConnected() is hidden, so it is called by reflection
                    Method method = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                    Boolean connected = (Boolean) method.invoke(device, (Object[]) null);
                    if (connected) {
                        String name = device.getName().toLowerCase();
                        Log.i(TAG, "device_connected=" + device.getName() + "," + device.getAddress());
                        try {
                            // Once this object's socket reports up, isConnected() turns true on
                            // the loop's next pass, switching it back to the slow poll.
                            _devObjSpp = new DevObjSPP(adapter, device,_sppc);
                            return;
                        } catch (Exception ex) {
                            // try the next connected device
                        }

                    }
                }
            } else {
                Log.i(TAG, "adapter.getState()=" + adapter.getState());
            }


        } catch (Exception ex) {
            // Any failure in the scan, including from the adapter or reflection, is logged and the
            // loop retries after its next sleep.
            Log.e(TAG, ex.getMessage(),ex);
        }
    }
    /**
     * Created at field initialization and replaced by startChecking; stopChecking leaves it null.
     */
    Thread _thread = new Thread(this);
    private boolean _isChecking=true;


}
