/*
 * Bridges a Cordova web layer to a hearing aid reached over a Bluetooth SPP link managed by
 * AutoConnectSPP. JavaScript calls enter through execute: getConnectedAWHA registers this object
 * as the connection listener and starts auto-checking, sendCmd turns one UI setting into a write
 * command, and getNotifiedCommand parks a callback for device notifications. When the link comes
 * up, connected() moves to the UI thread, and getAllParamsAfterConnected reads every setting into
 * the fields and reports them as one JSON object. The write commands rebuild their payloads from
 * those same fields, so the cached state from the read pass must be in place for untouched
 * settings to be resent unchanged.
 */
package com.veldetra.awha;

import android.app.Activity;
import android.util.Log;

import com.garverio.AutoConnectSPP;
import com.garverio.DevObjSPP;
import com.garverio.INotifyListener;
import com.garverio.ISPPConnect;
import com.garverio.Utils;
import com.melrevio.HearingAid.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the connection listener (ISPPConnect) and the notification listener
 * (INotifyListener). All device state lives in the fields below and is shared by the read pass,
 * the write commands and onNotify.
 */
public class AWHAControl extends CordovaPlugin implements ISPPConnect, INotifyListener {
    private static final String TAG = AWHAControl.class.getName();

    /**
     * Device handle captured in getAllParamsAfterConnected. The get* readers and onNotify go
     * through it, so they assume that method has already run.
     */
    DevObjSPP _dev;

    /**
     * User EQ tables, 18 signed values per ear. They are always sent together as one 36-byte
     * table, with left at offsets 0–17 and right at 18–35.
     */
    int[] _eq_l = new int[18];
    int[] _eq_r = new int[18];

    /**
     * Set true at the end of a completed read pass and false in onDisconnected. getConnectedAWHA
     * uses it to re-run the read pass when the link is already up.
     */
    boolean GRSConnected = false;

    /**
     * Filled from bit 0 (left) and bit 1 (right) of the Get_User_EQ_Switch reply.
     */
    boolean _User_EQ_Switch_L = false;
    boolean _User_EQ_Switch_R = false;

    boolean _is_grs = false;
    String _channel_setting = "";
    String _conn_status = "";
    String _fw_version_left = "";
    String _fw_version_right = "";
    /**
     * Kept as decimal strings and parsed back with Integer.valueOf when the report is built. Each
     * holds "0" until a battery read sets it.
     */
    String _battery_level_left = "0";
    String _battery_level_right = "0";
    String _customer_info_left = "";
    String _customer_info_right = "";

    boolean _is_ha_switch_on;

    boolean _is_a2dp_mix_on = false;

    boolean _is_switch_on = false;
    byte _global_gain_l = 0;
    byte _global_gain_r = 0;

    /**
     * Per-band gains, ten bands per ear. musicEq addresses them with 1-based indexes, so index 1
     * is element 0.
     */
    byte[] _eq_gain_l = new byte[10];
    byte[] _eq_gain_r = new byte[10];

    /**
     * Decoded from the low five bits of the mode table byte in getNR.
     */
    boolean _MFA_switch_L;
    boolean _MFA_switch_R;
    boolean _LowCut_switch_L;
    boolean _LowCut_switch_R;
    boolean _NR_switch;
    byte _NR_Level;

    /**
     * The two plain AFC switches are changed by the feedback command. The GR switches are only
     * read, but they are written back unchanged in every Set_AFC_Config payload.
     */
    boolean _AFC_switch_L;
    boolean _AFC_switch_R;
    boolean _AFC_GR_switch_L;
    boolean _AFC_GR_switch_R;

    int _level_count = 0;
    int _mode_count = 0;
    /**
     * Zero-based program index from the device. It is exposed to JavaScript as index + 1 and
     * converted back by the program command.
     */
    int _mode_index = 0;

    byte _B0 = 0;

    /**
     * Stored callbacks, answered later with keepCallback set. getConnectedAWHA stores the same
     * context in both connection fields.
     */
    CallbackContext notifiyCallbackContext = null;
    CallbackContext getConnectedAWHACallbackContext = null;
    CallbackContext disconnectedCallbackContext = null;

    @Override
    protected void pluginInitialize() {

    }

    /**
     * Dispatches by action name and always returns true, even for unknown actions, so Cordova
     * never reports an invalid action. Only sendCmd reads data, taking its first element as the
     * options object. The other actions answer later through the stored contexts.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals("destroyCommand")) {
            this.destroy();
        } else if(action.equals("getConnectedAWHA")){
            LOG.i(TAG, "getConnectedAWHA!!!");
            getConnectedAWHACallbackContext = callbackContext;
            disconnectedCallbackContext = callbackContext;
            this.getConnectedAWHA();
        } else if(action.equals("sendCmd")) {
            JSONObject options = data.getJSONObject(0);
            this.processSendCmd(options, callbackContext);
        }else if(action.equals("getNotifiedCommand")){
            // Nothing is sent now. This context is answered each time onNotify sees a mode change.
            notifiyCallbackContext = callbackContext;
        }
        return true;
    }

    public void destroy() {
        onDestroy();
    }

    /**
     * Stops the auto-connect checking started in getConnectedAWHA and closes the SPP link when the
     * plugin is torn down.
     */
    @Override
    public void onDestroy() {
        // 停止自动搜索
        com.garverio.AutoConnectSPP.getDefault().stopChecking();
        com.garverio.AutoConnectSPP.closeSPP();
    }

    /**
     * Every command needs the "cmd" and "channel" keys. A missing key, a bad index or a send
     * failure throws and is only printed, and callbackContext is never answered. Each branch takes
     * the device from AutoConnectSPP rather than from _dev.
     */
    public void processSendCmd(JSONObject options, CallbackContext callbackContext) {
        try {
            String cmd = options.getString("cmd");
            String channel = options.getString("channel");

            // agreePolicy needs the host activity to be MainActivity. With any other activity the
            // cast throws, and the exception is swallowed below.
            if (cmd.equals(("agreePolicy"))) {
                MainActivity ma = (MainActivity) cordova.getActivity();
                ma.updateReadFlag(true);
            } else if (cmd.equals("haOn")) {
                // haOn, musicEqOn, a2dpMixOn and program act only when channel is "left". Any
                // other channel value sends nothing.
                if (channel.equals("left")) {
                    Integer val = options.getInt("val");
                    // 开关机
                    byte pay_load = (byte) (1 == val ? 1 : 0);
                    AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_HA_SWITCH", true, (byte) 0x15, pay_load);
                }
            } else if (cmd.equals("musicEqOn")) {
                if (channel.equals("left")) {
                    Integer val = options.getInt("val");
                    byte pay_load = (byte) (1 == val ? 1 : 0);
                    AutoConnectSPP.getDevObjSPP().send_HA_DSP_command("Set_DSP_EQ_STANDALONE_ONOFF", true, (byte) 0x06, pay_load);
                }
            } else if (cmd.equals("a2dpMixOn")) {
                if (channel.equals("left")) {
                    Integer val = options.getInt("val");
                    // Builds a nine-byte payload in three groups of three bytes. Only the first
                    // byte carries the setting (1 when val is 1); every other byte is zero.
                    List<Byte> listBuf = new ArrayList<Byte>();
                    Utils.append(listBuf, new byte[]{(byte) (1 == val ? 0x01 : 0x00), 0, 0});
                    Utils.append(listBuf, new byte[]{0, 0, 0});
                    Utils.append(listBuf, new byte[]{0, 0, 0});
                    byte[] pay_load = Utils.toArray(listBuf);
                    AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_HA_MIXMODE_TOTALSETTING", true, (byte) 0x10, pay_load);
                }
            } else if (cmd.equals("program")) {
                if (channel.equals("left")) {
                    Integer val = options.getInt("val");
                    // JavaScript programs are 1-based, so val 3 becomes mode index 2. This matches
                    // the +1 applied when programIndex is reported.
                    byte mode_index = (byte) (val - 1);
                    AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_Mode_Index", true, (byte) 0x05, mode_index);
                }
            } else if (cmd.equals("volume")) {
                // Changes only band 0 of one ear's EQ table, but the device receives both full
                // tables. The other ear's values therefore come from the cache loaded by
                // getEqVals, or are zeros if that read never succeeded.
                Integer val = options.getInt("val");

                // Switch byte 0x03 sets bit 0 (left) and bit 1 (right), turning the user EQ on for
                // both ears before the table is written.
                int param = 0;
                param |= 0x01; // for left
                param |= 0x02; // for right
                byte[] pay_load = new byte[1];
                pay_load[0] = (byte) param;
                AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_User_EQ_Switch", true, (byte) 0x0C, pay_load);

                if (channel.equals("left")) {
                    _eq_l[0] = val;
                } else {
                    _eq_r[0] = val;
                }

                // Example: channel "right" with val 5 sets _eq_r[0] to 5, which lands at
                // pay_load[18]. Each int is narrowed to a byte, so values outside -128..127 wrap.
                pay_load = new byte[36];
                for (int i = 0; i < _eq_l.length; i++) {
                    pay_load[i] = (byte) _eq_l[i];
                }
                for (int i = 0; i < _eq_r.length; i++) {
                    pay_load[_eq_l.length + i] = (byte) _eq_r[i];
                }

                AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_User_EQ_Table", true, (byte) 0x0D, pay_load);
            } else if (cmd.equals("feedback")) {
                // Updates one ear's AFC switch, then rebuilds the whole config byte from the
                // cached bits. Example: left on, right off, GR left off and GR right on give 0x01
                // | 0x08 = 0x09.
                Integer val = options.getInt("val");
                if (channel.equals("left")) {
                    _AFC_switch_L = 1 == val;
                } else {
                    _AFC_switch_R = 1 == val;
                }

                int param = 0;
                param |= _AFC_switch_L ? 0x01 : 0;
                param |= _AFC_switch_R ? 0x02 : 0;
                param |= _AFC_GR_switch_L ? 0x04 : 0;
                param |= _AFC_GR_switch_R ? 0x08 : 0;

                byte pay_load = (byte) param;
                AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_AFC_Config", true, (byte) 0x0A, pay_load);
            } else if (cmd.equals("musicOverallEq")) {
                // Global gain is one signed byte per ear. The payload is always [left, right], so
                // the untouched ear resends its cached value. A val of -3 is stored as 0xFD.
                Integer val = options.getInt("val");
                byte[] pay_load = new byte[2];
                if (channel.equals("left")) {
                    _global_gain_l = (byte) val.intValue();
                } else {
                    _global_gain_r = (byte) val.intValue();
                }
                pay_load[0] = _global_gain_l;
                pay_load[1] = _global_gain_r;
                AutoConnectSPP.getDevObjSPP().send_HA_DSP_command("Set_DSP_EQ_SA_GLOBAL_GAIN", true, (byte) 0x08, pay_load);
            } else if (cmd.equals("band")) {
                Integer val = options.getInt("val");
                JSONArray indexs = options.getJSONArray("indexs");

                int param = 0;
                param |= 0x01; // for left
                param |= 0x02; // for right
                byte[] pay_load = new byte[1];
                pay_load[0] = (byte) param;
                AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_User_EQ_Switch", true, (byte) 0x0C, pay_load);

                if (channel.equals("left")) {
                    for (int k = 0; k < indexs.length(); k++) {
                        _eq_l[indexs.getInt(k)] = val;
                    }
                } else {
                    for (int k = 0; k < indexs.length(); k++) {
                        _eq_r[indexs.getInt(k)] = val;
                    }
                }
                pay_load = new byte[36];
                for (int i = 0; i < _eq_l.length; i++) {
                    pay_load[i] = (byte) _eq_l[i];
                }
                for (int i = 0; i < _eq_r.length; i++) {
                    pay_load[_eq_l.length + i] = (byte) _eq_r[i];
                }

                AutoConnectSPP.getDevObjSPP().send_HA_HA_command("Set_User_EQ_Table", true, (byte) 0x0D, pay_load);
            } else if (cmd.equals("musicEq")) {
                Integer val = options.getInt("val");
                JSONArray indexs = options.getJSONArray("indexs");
                if (channel.equals("left")) {
                    for (int k = 0; k < indexs.length(); k++) {
                        _eq_gain_l[indexs.getInt(k)- 1] = (byte) val.intValue();
                    }
                } else {
                    for (int k = 0; k < indexs.length(); k++) {
                        _eq_gain_r[indexs.getInt(k)- 1] = (byte) val.intValue();
                    }
                }
                // The payload is 20 bytes, left gains then right gains. This is the same layout
                // getMusicEqVals reads from offsets 3 and 13.
                List<Byte> list = new ArrayList<Byte>();
                Utils.append(list, _eq_gain_l);
                Utils.append(list, _eq_gain_r);
                byte[] pay_load = Utils.toArray(list);
                AutoConnectSPP.getDevObjSPP().send_HA_DSP_command("Set_DSP_EQ_STANDALONE_GAIN", true, (byte) 0x07, pay_load);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this object for connect and disconnect events and starts checking. If a read pass
     * has completed with no disconnect since, it re-reads at once, so a caller that arrives after
     * the link is up still gets a report.
     */
    public void getConnectedAWHA() {
        AutoConnectSPP.getDefault().setISPPConnect(this);
        AutoConnectSPP.getDefault().startChecking();
        if (GRSConnected) {
            getAllParamsAfterConnected();
        }
    }

    /**
     * Called by AutoConnectSPP. The work is posted to the UI thread, and it is dropped if the
     * activity is gone.
     */
    @Override
    public void connected() {
        Log.i(TAG, "-------------------------AWHA.connected()-------------------------");
        Activity act = cordova.getActivity();
        if (act != null)
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getAllParamsAfterConnected();
                }
            });
    }

    @Override
    public void disConnected() {
        Log.i(TAG, "-------------------------AWHA.disconnected()-------------------------");
        Activity act = cordova.getActivity();
        if (act != null)
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDisconnected();
                }
            });
    }

    /**
     * Clears GRSConnected so that the next getConnectedAWHA waits for a fresh connected() instead
     * of re-reading. It then sends {"status":"disconnected"} on the kept context, which stays open
     * for later events.
     */
    public void onDisconnected() {
        GRSConnected = false;
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", "disconnected");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
        pluginResult.setKeepCallback(true);
        disconnectedCallbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Does nothing unless AutoConnectSPP reports a live link. The readers run in a fixed order and
     * each swallows its own failure. The report is therefore built from whatever fields were
     * updated, plus cached or default values for the rest.
     */
    public void getAllParamsAfterConnected() {
        String name = "";
        if (com.garverio.AutoConnectSPP.isConnected()) {
            try {
                // Pauses 100 ms before the first query. The pause runs on the caller's thread,
                // which is the UI thread when this is reached through connected().
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // _dev must be set before the readers below, because they all go through it.
                // Registering as the notify listener here routes later device notifications to
                // onNotify.
                _dev = com.garverio.AutoConnectSPP.getDevObjSPP();
                name = (_dev.getDevice().getName() + " (" + _dev.getDevice().getAddress() + ")");
                Log.e(TAG, name);
                _dev.setINotifyListener(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // getHAInfo must run first, because it sets _conn_status and the battery strings that
            // the report needs.
            getHAInfo();
            getEqVals();
            getMusicEqVals();
            getA2dpMixMode();
            getModeInfo();
            getNR();
            getAFC();

            JSONObject obj = new JSONObject();
            JSONObject params = new JSONObject();

            try {
                obj.put("name", _dev.getDevice().getName().toUpperCase());
                obj.put("status", "connected"); // awha 连接正常
                obj.put("channel", "awha");
                obj.put("powerOn", _is_ha_switch_on);

                obj.put("leftBatteryLevel", Integer.valueOf(_battery_level_left));
                obj.put("rightBatteryLevel", Integer.valueOf(_battery_level_right));

                // 如果有一个单耳连接，也需要设置
                if (_conn_status.equals("Standalone_Right")) {
                    // When only the right ear is connected, getHAInfo stored its battery level in
                    // the left field. That value is moved to the right key here, and left is
                    // reported as 0.
                    obj.put("leftBatteryLevel", 0);
                    obj.put("rightBatteryLevel", Integer.valueOf(_battery_level_left));
                }
                // With both ears the average uses both strings with integer division; for example,
                // 81 and 60 give 70. A standalone ear's level, held in the left string, stands alone.
                Integer batteryLevel = (Integer.valueOf(_battery_level_left) + Integer.valueOf(_battery_level_right)) / 2;
                if (!_is_grs) batteryLevel = Integer.valueOf(_battery_level_left);
                obj.put("batteryLevel", batteryLevel);

                JSONArray eqsL = new JSONArray();
                JSONArray eqsR = new JSONArray();
                JSONArray mEqsL = new JSONArray();
                JSONArray mEqsR = new JSONArray();

                for (int i = 0; i < _eq_l.length; i++) {
                    eqsL.put(_eq_l[i]);
                }

                for (int i = 0; i < _eq_r.length; i++) {
                    eqsR.put(_eq_r[i]);
                }

                // Each music EQ array starts with the global gain, followed by the ten band gains,
                // giving eleven entries per ear.
                mEqsL.put(_global_gain_l);
                for (int i = 0; i < _eq_gain_l.length; i++) {
                    mEqsL.put(_eq_gain_l[i]);
                }

                mEqsR.put(_global_gain_r);
                for (int i = 0; i < _eq_gain_r.length; i++) {
                    mEqsR.put(_eq_gain_r[i]);
                }

                params.put("programIndex", (_mode_index +1)); // 助听器参数-双耳当前programIndex
                params.put("programNum", _mode_count); // 助听器参数-program总数
                params.put("eqsL", eqsL); // 助听器参数-助听左耳均衡频带
                params.put("eqsR", eqsR); // 助听器参数-助听右耳均衡频带
                params.put("eqOnL", _User_EQ_Switch_L); // 助听器参数-左耳是否频带均衡
                params.put("eqOnR", _User_EQ_Switch_R); // 助听器参数-右耳是否频带均衡
                params.put("nrOn", _NR_switch); // 助听器参数-是否开启降噪
                // The level is a 3-bit field, so the reported value runs from 1 to 8.
                params.put("nrVal", _NR_Level + 1); // 助听器参数-降噪级别
                params.put("mEqsL", mEqsL); // 助听器参数-助听左耳连续均衡频带
                params.put("mEqsR", mEqsR); // 助听器参数-助听右耳连续均衡频带
                params.put("mEqOn", _is_switch_on); // 助听器参数-是否频带连续均衡
                params.put("afcOnL", _AFC_switch_L); // 助听器参数-左耳是否开启反馈
                params.put("afcOnR", _AFC_switch_R); // 助听器参数-右耳是否开启反馈
                params.put("a2dpMixOn", _is_a2dp_mix_on); // 助听器参数-是否开启蓝牙混合

                obj.put("params", params);
                Log.e(TAG, String.valueOf(obj));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The connected result goes out once per stored context. Because the context is
            // cleared afterwards, later connections are reported only after JavaScript calls
            // getConnectedAWHA again.
            GRSConnected = true;
            if(getConnectedAWHACallbackContext != null){
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
                pluginResult.setKeepCallback(true);
                getConnectedAWHACallbackContext.sendPluginResult(pluginResult);

                getConnectedAWHACallbackContext = null;
            }

            Log.e(TAG, "-----end--------------");
        }
    }

    /**
     * Needs a reply of at least 40 bytes: left values come from offsets 4–21 and right values from
     * 22–39, widened from signed bytes. A short reply throws before the switch read, which leaves
     * the switch flags unchanged.
     */
    public void getEqVals() {
        try {
            byte[] result = _dev.send_HA_HA_command("Get_User_EQ_Table", false, (byte) 13);
            Log.i(TAG, "Get_User_EQ_Table=" + Utils.toHexString(result, -1));
            Log.i(TAG, "Get_User_EQ_Table_length=" + result.length);
            if (result.length >= 40) {
                StringBuilder sbl = new StringBuilder();
                sbl.append("_eq_l=");
                for (int i = 0; i < _eq_l.length; i++) {
                    _eq_l[i] = result[i + 4];
                    sbl.append(_eq_l[i]).append(",");
                }

                StringBuilder sbr = new StringBuilder();
                sbr.append("_eq_r=");
                for (int i = 0; i < _eq_r.length; i++) {
                    _eq_r[i] = result[i + 18 + 4];
                    sbr.append(_eq_r[i]).append(",");
                }
                Log.i(TAG, sbl.toString());
                Log.i(TAG, sbr.toString());
            } else {
                throw new Exception("Response Data Error");
            }

            //read_user_eq_switch
            result = _dev.send_HA_HA_command("Get_User_EQ_Switch", false, (byte) 12);
            // Bit 0 of byte 4 is the left switch and bit 1 the right. This mirrors the 0x03
            // payload written by volume and band.
            _User_EQ_Switch_L = (result[4] & 1) > 0;
            _User_EQ_Switch_R = (result[4] & 2) > 0;

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            ex.getMessage();
        }
    }

    /**
     * Reads the on/off byte, the two global gains and the twenty band gains. Offsets start at 3 in
     * these DSP replies, while the HA replies start at 4. A failure stops the remaining reads and
     * keeps the earlier values.
     */
    public void getMusicEqVals() {
        try {
            byte[] result = _dev.send_HA_DSP_command("Get_DSP_EQ_STANDALONE_ONOFF", false, (byte) 0x06);
            _is_switch_on = (result[3] == 1);

            result = _dev.send_HA_DSP_command("Get_DSP_EQ_SA_GLOBAL_GAIN", false, (byte) 0x08);
            _global_gain_l = result[3];
            _global_gain_r = result[4];

            result = _dev.send_HA_DSP_command("Get_DSP_EQ_STANDALONE_GAIN", false, (byte) 0x07);
            System.arraycopy(result, 3, _eq_gain_l, 0, _eq_gain_l.length);
            System.arraycopy(result, 13, _eq_gain_r, 0, _eq_gain_r.length);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            ex.getMessage();
        }
    }

    /**
     * Only bit 0 of byte 4 is decoded, which matches the first byte written by a2dpMixOn.
     */
    public void getA2dpMixMode() {
        try {
            byte[] result = _dev.send_HA_HA_command("Get_HA_MIXMODE_TOTALSETTING", false, (byte) 0x10);
            _is_a2dp_mix_on = ((result[4] & 1) > 0);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            ex.getMessage();
        }
    }

    /**
     * Byte 4 of the first reply is the level count and byte 5 is the program count. The current
     * index comes from a second query.
     */
    void getModeInfo() {
        try {
            byte[] result = _dev.send_HA_HA_command("Get_Level_Mode_Count", false, (byte) 8);
            Log.i(TAG, "Get_Level_Mode_Count=" + Utils.toHexString(result, -1));
            _level_count = result[4];
            _mode_count = result[5];

            result = _dev.send_HA_HA_command("Get_Mode_Index", false, (byte) 5);
            Log.i(TAG, "Get_Mode_Index=" + Utils.toHexString(result, -1));
            _mode_index = result[4];

            Log.i(TAG, "_level_count=" + _level_count);
            Log.i(TAG, "_mode_count=" + _mode_count);
            Log.i(TAG, "_mode_index=" + _mode_index);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Reads the table for mode index 0 only and decodes byte 4 bit by bit. Example: 0x75 turns on
     * MFA left, LowCut left and NR, with level (0x75 >> 5) & 7 = 3. The mask also removes the sign
     * bits when byte 4 is negative.
     */
    void getNR() {
        try {
            byte mode_index = 0x00;
            byte[] result = _dev.send_HA_HA_command("Get_Specific_Mode_Table", false, (byte) 0x09, mode_index);
            Log.i(TAG, "Get_Specific_Mode_Table=" + Utils.toHexString(result, -1));
            if (result.length >= 5) {
                byte B0 = result[4];
                _MFA_switch_L = (B0 & 1) > 0;
                _MFA_switch_R = (B0 & (1 << 1)) > 0;
                _LowCut_switch_L = (B0 & (1 << 2)) > 0;
                _LowCut_switch_R = (B0 & (1 << 3)) > 0;
                _NR_switch = (B0 & (1 << 4)) > 0;
                _NR_Level = (byte) ((B0 >> 5) & (0x07));
                _B0 = B0;
                Log.i(TAG, "_MFA_switch_L=" + _MFA_switch_L);
                Log.i(TAG, "_MFA_switch_R=" + _MFA_switch_R);
                Log.i(TAG, "_LowCut_switch_L=" + _LowCut_switch_L);
                Log.i(TAG, "_LowCut_switch_R=" + _LowCut_switch_R);
                Log.i(TAG, "_NR_switch=" + _NR_switch);
                Log.i(TAG, "_NR_Level=" + _NR_Level);
            } else {
                throw new Exception("Response Data Error");
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            ex.getMessage();
        }
    }

    /**
     * Decodes the same four bits that feedback writes. A reply shorter than five bytes keeps the
     * old values.
     */
    void getAFC() {
        try {
            byte[] result = _dev.send_HA_HA_command("Get_AFC_Config", false, (byte) 0x0A);
            Log.i(TAG, "Get_AFC_Config=" + Utils.toHexString(result, -1));

            if (result.length >= 5) {
                byte afc = result[4];
                _AFC_switch_L = (afc & 0x01) > 0;
                _AFC_switch_R = (afc & 0x02) > 0;
                _AFC_GR_switch_L = (afc & 0x04) > 0;
                _AFC_GR_switch_R = (afc & 0x08) > 0;
                Log.i(TAG, "_AFC_switch_L=" + _AFC_switch_L);
                Log.i(TAG, "_AFC_switch_R=" + _AFC_switch_R);
                Log.i(TAG, "_AFC_GR_switch_L=" + _AFC_GR_switch_L);
                Log.i(TAG, "_AFC_GR_switch_R=" + _AFC_GR_switch_R);
            } else {
                throw new Exception("Response Data Error");
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            ex.getMessage();
        }
    }

    /**
     * Uses the device from AutoConnectSPP for the device queries but _dev for the switch read, so
     * _dev must already be set. Values for a standalone right ear are stored in the left fields,
     * and getAllParamsAfterConnected later moves the battery level.
     */
    public void getHAInfo() {
        try {
            DevObjSPP dev = com.garverio.AutoConnectSPP.getDevObjSPP();
            byte[] result = dev.send_HA_Device_command("GET_DEVICE_CHANNEL_SETTINGS", (byte) 0x07);
            // Byte 3 equal to 1 gives "GRS_" plus Right or Left, chosen by byte 4. Any other value
            // gives "Stereo".
            _channel_setting = result[3] == 1 ? ("GRS_") : ("Stereo");
            if (result[3] == 1) _channel_setting += (result[4] == 1 ? "Right" : "Left");
            Log.i(TAG, "channel_setting=" + _channel_setting);

            result = dev.send_HA_Device_command("GET_DEVICE_CONN_STATUS", (byte) 0x04);
            // Bit 6 of byte 3 marks a GRS link and bit 0 marks a right ear. For example, 0x41
            // gives "GRS_Right" and 0x01 gives "Standalone_Right".
            _is_grs = ((result[3] >> 6) & 0x01) > 0;
            boolean is_right = (result[3] & 0x01) > 0;
            _conn_status = (_is_grs ? ("GRS_") : ("Standalone_")) + (is_right ? "Right" : "Left");
            Log.i(TAG, "conn_status=" + _conn_status);

            result = dev.send_HA_Device_command("GET_DEVICE_FW_VERSION", (byte) 0x01);
            byte[] version = new byte[3];
            // Version bytes 3–5 describe one ear and bytes 6–8 the other. For a standalone right
            // ear, the version from bytes 6–8 goes into the left field.
            System.arraycopy(result, 3, version, 0, version.length);
            _fw_version_left = Utils.toVersionText(version);
            Log.i(TAG, "fw_version_left=" + _fw_version_left);

            if (_is_grs) {
                System.arraycopy(result, 6, version, 0, version.length);
                _fw_version_right = Utils.toVersionText(version);
                Log.i(TAG, "fw_version_left=" + _fw_version_right);
            } else {
                if (is_right) {
                    System.arraycopy(result, 6, version, 0, version.length);
                    _fw_version_left = Utils.toVersionText(version);
                }
            }

            result = dev.send_HA_Device_command("GET_DEVICE_BATTERY_LEVEL", (byte) 0x05);
            // Battery byte 3 is the first ear and byte 4 the second, following the same left-field
            // rule as the version. A standalone read sets the right string back to "0".
            _battery_level_left = String.valueOf(result[3]);
            if (_is_grs) {
                _battery_level_right = String.valueOf(result[4]);
            } else {
                _battery_level_right = "0";
                if (is_right) _battery_level_left = String.valueOf(result[4]);
            }
            Log.i(TAG, "battery_level_left=" + _battery_level_left);
            Log.i(TAG, "battery_level_right=" + _battery_level_right);

            result = _dev.send_HA_HA_command("Get_HA_SWITCH", false, (byte) 0x15);
            Log.i(TAG, "Get_HA_SWITCH=" + Utils.toHexString(result, -1));
            byte haSwitch = result[4];
            // Any positive byte counts as on; zero or a negative byte counts as off.
            _is_ha_switch_on = (haSwitch > 0);

            // The reply is not stored, so the customer info fields keep their values.
            dev.send_HA_HA_command("GET_HA_CUSTOMER_INFO", false, (byte) 0x16);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Runs for each notification from _dev, and a test-mode packet is treated as a disconnect.
     * Packets of at least four bytes with byte 1 equal to 0x06 or 0x07 carry the new zero-based
     * program index in byte 3, which is forwarded to JavaScript as programIndex + 1. Other packets
     * are dropped.
     */
    @Override
    public void onNotify(byte[] data) {
        try {
            if (_dev.isHearTuningMPTestON(data)) {
                disConnected();
            }
            else if (data != null) {
                if (data.length >= 4) {
                    if (data[1] == 0x07 || data[1] == 0x06) {
                        _mode_index = data[3];
                        Log.i(TAG, "onNotify_mode_index=" + _mode_index);
                        if(notifiyCallbackContext != null) {
                            JSONObject res = new JSONObject();
                            res.put("action", "modeChanged");
                            res.put("programIndex", _mode_index +1);
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
                            pluginResult.setKeepCallback(true);
                            notifiyCallbackContext.sendPluginResult(pluginResult);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }
}
