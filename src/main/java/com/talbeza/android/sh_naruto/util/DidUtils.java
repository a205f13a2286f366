/*
 * Builds a device identifier string from device data, picking the source by a DidType taken from
 * SLIM_CONFIG. getDid always uses the primary type; getFilteredDid uses the secondary type, or on
 * API levels above P falls back to a hashed form of a previously saved device id. generateDid
 * switches on the type and has private append helpers write into a StringBuilder. The hashed types
 * pass their source text through SHA-256 and append uppercase hex plus a fixed suffix. The IMEI is
 * cached in the SharedPreferences file "KEY_DEVICE_ID" on first success, and the hardware serial
 * is the last fallback, which throws IllegalStateException when unavailable.
 */
package com.talbeza.android.sh_naruto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.util.MDUtils;

import java.security.NoSuchAlgorithmException;

public class DidUtils {

    public enum DidType {
        DID_BASE_UDID,
        DID_BASE_MACADD_PASS_FILTER,
        DID_BASE_UDID_PASS_FILTER,
        DID_BASE_SSAID,
        DID_BASE_ANDROIDID_PASS_FILTER,
        DID_EXTEND
    }

    /**
     * 端末情報からdidを生成して、そのdidを戻り値として返します。
     * @param context コンテキスト。
     * @return 取得したDID。失敗した場合はエラーになります。
     */
    public static String getDid(@SuppressWarnings("NullableProblems") Context context) {
        return generateDid(context, SLIM_CONFIG.primaryDidType);
    }

    /**
     * 端末情報からdidを生成して、そのdidを戻り値として返します。
     * @param context コンテキスト。
     * @return 取得したDID。非対応環境またはIMEI番号が取得できない場合にnullを返します。
     */
    public static String getFilteredDid(@SuppressWarnings("NullableProblems") Context context) {
        // A configured secondary type always wins; the saved-id branch is reached only when
        // secondaryDidType is null.
        if (SLIM_CONFIG.secondaryDidType != null) {
            return generateDid(context, SLIM_CONFIG.secondaryDidType);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // 保存済みのUDIDがある場合のみ使う
            SharedPreferences pref = context.getSharedPreferences("KEY_DEVICE_ID", Context.MODE_PRIVATE);
            String udid = pref.getString("KEY_DEVICE_ID",null);
            // The stored value is reused because appendUdid reads the same preference before
            // anything else, so this path hashes the saved id rather than querying telephony or
            // the serial again.
            if(udid!=null){
                return generateDid(context, DidType.DID_BASE_UDID_PASS_FILTER);
            }
        }
        // Reached when there is no secondary type and either the API level is P or lower or no id
        // has been saved yet.
        return null;
    }
    
    /**
     * 指定されたコンテキスト、DID_TYPEからdidを生成して、文字列から返します。
     * 内部処理でエラーになった時にはエラーになります。
     * @param context コンテキスト。
     * @param type DID作成時の元となる情報。
     * @return 生成されたdid
     */
    private static String generateDid(Context context, @SuppressWarnings("NullableProblems") DidType type){
        StringBuilder didStringBuilder = new StringBuilder();
        // A null type makes this enum switch throw NullPointerException before any case runs.
        switch(type){
            case DID_BASE_UDID:
                appendUdid(context, didStringBuilder);
                break;
            case DID_BASE_UDID_PASS_FILTER: {
                // The raw id is gathered in a separate builder so that only its hashed form
                // reaches the returned string.
                StringBuilder hashSrcStringBuilder = new StringBuilder();
                appendUdid(context, hashSrcStringBuilder);
                appendHashedDid(hashSrcStringBuilder.toString(), didStringBuilder);
            }
            break;
            case DID_BASE_MACADD_PASS_FILTER: {
                StringBuilder hashSrcStringBuilder = new StringBuilder();
                appendMacAddress(context, hashSrcStringBuilder);
                appendHashedDid(hashSrcStringBuilder.toString(), didStringBuilder);
            }
            break;
            case DID_BASE_SSAID:
                // The empty-string prefix turns a null ANDROID_ID into the text "null", which is
                // then hashed like any other value.
                String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                appendHashedDid(androidId, didStringBuilder);
                break;
            case DID_BASE_ANDROIDID_PASS_FILTER:
                break;
            case DID_EXTEND:
                new ExtendDidGenerator();
                break;
            default:
                throw new IllegalStateException("Unknown DID_TYPE");
        }
        return didStringBuilder.toString();
    }

    /**
     * Appends, in order of preference, the saved device id, a freshly read IMEI (which is then
     * saved), or the hardware serial.
     */
    private static void appendUdid(Context context, StringBuilder didStringBuilder){

        //SharedPreferenceに保存済みの端末UIDを優先する
        String udid = null;
        SharedPreferences pref = context.getSharedPreferences("KEY_DEVICE_ID", Context.MODE_PRIVATE);
        udid = pref.getString("KEY_DEVICE_ID",null);

        // The telephony service is only consulted when nothing is saved yet, so after one
        // successful read the stored value keeps being used.
        if(udid==null) {
            try {
                // TelephonyManagerの取得に失敗、SecurityExceptionが発生することがある
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String imeiNo = null;
                try {
                    // Without the phone-state permission this throws SecurityException; imeiNo
                    // then stays null and the serial fallback is taken.
                    imeiNo = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                // Null, empty and "unknown" (in any letter case) are all rejected and are never
                // stored.
                if (imeiNo != null &&
                        (!(imeiNo.equalsIgnoreCase("unknown"))) &&
                        imeiNo.length() != 0) {
                    udid = imeiNo;

                    //端末UIDを保存しておく
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("KEY_DEVICE_ID", udid);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a later getString in this process already sees the id.
                    editor.apply();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(null == udid){
            // The serial is not cached, so this fallback is re-read on every call.
            appendSerial(didStringBuilder);
        }else{
            didStringBuilder.append(udid);
        }
    }

    /**
     * 端末のMACAddressを取得し、文字列バッファに加えます。
     * 失敗した場合、例外が発生します。
     * @param context コンテキスト。
     * @param didStringBuilder 結果を追加する文字列バッファ。
     */
    private static void appendMacAddress(Context context, StringBuilder didStringBuilder){
        WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String mac = info.getMacAddress();
        if(null != mac){
            didStringBuilder.append(mac);
        }else{
            appendSerial(didStringBuilder);
        }
    }

    /**
     * 端末のSerialを取得し、文字列バッファに加えます。
     * 失敗した場合、例外が発生します。
     * @param didStringBuilder 結果を追加する文字列バッファ。
     */
    private static void appendSerial(StringBuilder didStringBuilder){
        String serial = null;
        // Below API 26 the static Build.SERIAL field is read; from 26 on Build.getSerial is
        // required, and it may throw SecurityException without permission.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serial = Build.SERIAL;
        } else {
            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        // A null, empty or "unknown" serial ends the whole DID generation with
        // IllegalStateException, which the public getters let propagate.
        if(null == serial || 0 == serial.length() || serial.equalsIgnoreCase("unknown")) {
            throw new IllegalStateException("serial isn't available");
        }else{
            didStringBuilder.append(serial);
        }
    }

    /**
     * Appends the uppercase hex SHA-256 digest of source followed by a fixed suffix. If the
     * algorithm is missing or the digest is null it appends nothing, so generateDid returns an
     * empty string. getBytes uses the platform default charset.
     */
    private static void appendHashedDid(String source, StringBuilder result) {
        byte[] hash;
        try {
            hash = MDUtils.digest2(source.getBytes(), "SHA256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return;
        }
        if(null == hash){
            return;
        }
        String hashStr = MDUtils.toHexString(hash);
        hashStr = hashStr.toUpperCase();
        hashStr += "ACSPUBECO";
        result.append(hashStr);
    }
}
