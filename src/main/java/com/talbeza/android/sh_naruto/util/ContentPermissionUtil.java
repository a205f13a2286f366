/*
 * Reads the permission JSON string of a license to decide which reading limit applies and to pull
 * out its values. getPermissionType picks the permission kind from the license's contentFormat
 * code and the keys present. getEpubLastPageRange and getPageRange turn numeric entries into int
 * arrays, and getEpubIndex and getIndex return index strings. Gson parses into a String-to-Object
 * map, so JSON numbers arrive as Double and arrays as ArrayList, which is why each reader checks
 * for Double or String. JSON syntax errors are logged and become unknown or null instead of being
 * thrown.
 */
package com.talbeza.android.sh_naruto.util;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * MGLicenseをもとにパーミッションの状態を判断するメソッドを提供するUtil。
 */
public class ContentPermissionUtil {

    /**
     * parseLicenseJson()でMapを生成する際に利用されるタイプ。
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * MGLicenseからパーミッションの状態を読み取る。
     * permission が null の場合は MGLicensePermissionType.none が返される。
     * 書式が 異常な場合は MGLicensePermissionType.unknown が返る。
     * @param license 購入情報
     * @return パーミッションタイプ (仕様上想定されていない場合は unknown)
     */
    public static MGContentsManager.MGLicensePermissionType getPermissionType(MGContentsManager.MGLicense license) {
        int format = license.contentFormat;
        String permStr = license.permission;
        if (permStr != null) {
            // These are substring tests on the raw string, not key lookups; epub_last_page itself
            // contains page, so it is excluded first. This block only logs and does not change the
            // result.
            if (!permStr.contains(MGContentsManager.MGLicensePermissionType.epub_last_page.toString())
                    && permStr.contains(MGContentsManager.MGLicensePermissionType.page.toString())) {
                if (format == 6
                        || format == 9
                        || format == 11
                        || format == 12
                        || format == 13
                        || format == 14) {
                    Log.w("PUBLIS", "ContentPermissionUtil:decidePermissionType() epub_comic cannot perform page specification");
                }
            }
        }
        // A null permission returns none before any parsing is tried.
        if (permStr == null) {
            return MGContentsManager.MGLicensePermissionType.none;
        }

        Map<String, Object> license_param = null;
        try {
            // Goes through parseLicenseJson like the index getters, though only key presence is
            // used below.
            license_param = parseLicenseJson(permStr);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Log.w("PUBLIS", "ContentPermissionUtil:decidePermissionType() exception in decoding JSON");
            return MGContentsManager.MGLicensePermissionType.unknown;
        }

        // The format code decides which key counts; for example {"page":[1,10]} gives page under
        // format 1 but unknown under format 5, which looks only for epub_last_page or epub_index.
        switch (format) {
            case 1: {
                if (license_param.containsKey(MGContentsManager.MGLicensePermissionType.page.toString())) {
                    return MGContentsManager.MGLicensePermissionType.page;
                } else {
                    return MGContentsManager.MGLicensePermissionType.unknown;
                }
            }
            // EPUB系
            case 6:
            case 8:
            case 12:
            case 9:
            case 13:
            case 11:
            case 5:
            case 14:
            {
                // When both EPUB keys are present, epub_last_page wins over epub_index.
                if (license_param.containsKey(MGContentsManager.MGLicensePermissionType.epub_last_page.toString())) {
                    return MGContentsManager.MGLicensePermissionType.epub_last_page;
                } else if (license_param.containsKey(MGContentsManager.MGLicensePermissionType.epub_index.toString())) {
                    return MGContentsManager.MGLicensePermissionType.epub_index;
                } else {
                    return MGContentsManager.MGLicensePermissionType.unknown;
                }
            }
            case 0: {
                // Format 0 accepts only the index key.
                if (license_param.containsKey(MGContentsManager.MGLicensePermissionType.index.toString())) {
                    return MGContentsManager.MGLicensePermissionType.index;
                } else {
                    return MGContentsManager.MGLicensePermissionType.unknown;
                }
            }
            default: {
                // Any other format, such as 2, 3 or 4, is unknown whatever keys the permission
                // holds.
                return MGContentsManager.MGLicensePermissionType.unknown;
            }
        }
    }

    /**
     * license['permission']をMapに変換して返す。
     * @param jsonLicense license['permission']
     * @return permission名をキーとしたMap
     * @throws JsonSyntaxException
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseLicenseJson(String jsonLicense) throws JsonSyntaxException {
        // ":0" を一時文字列に置き換えてから解析し、index系の値だけ元に戻す
        final String TMP_ZERO = "koronzerohadame";
        // Every ":0" becomes ":" plus TMP_ZERO, so a value like {"index":0012} is read as text
        // rather than as a number that would lose its leading zeros; the String casts below rely
        // on that.
        String p_string = jsonLicense.replace(":0", ":" + TMP_ZERO);
        Gson g = new Gson();
        Map<String, Object> p = g.fromJson(p_string, MAP_TYPE);

        if (p.containsKey(MGContentsManager.MGLicensePermissionType.epub_index.toString())) {
            // Restoring replaces each TMP_ZERO occurrence in the value with 0, giving "0012" back
            // in the example above.
            String replaceE = ((String) (p.get(MGContentsManager.MGLicensePermissionType.epub_index.toString())))
                    .replace(TMP_ZERO, "0");
            p.put(MGContentsManager.MGLicensePermissionType.epub_index.toString(), replaceE);
        }
        // Values of other keys keep the marker; getPermissionType only checks key presence, and
        // the range readers parse the raw string with plain Gson instead.
        if (p.containsKey(MGContentsManager.MGLicensePermissionType.index.toString())) {
            String replaceE = ((String) (p.get(MGContentsManager.MGLicensePermissionType.index.toString())))
                    .replace(TMP_ZERO, "0");
            p.put(MGContentsManager.MGLicensePermissionType.index.toString(), replaceE);
        }
        return p;
    }

    /**
     * epub_last_page の利用可能範囲を配列で返す。
     * int[0]は常に1、int[1]がepub_last_pageの値。小数点以下は切り捨てて処理される。
     * 
     * @param license 購入情報
     * @return 利用可能な開始-終了範囲。epub_last_pageが無い場合はnull。
     */
    @SuppressWarnings("unchecked")
    public static int[] getEpubLastPageRange(MGContentsManager.MGLicense license) {
        String permissionLicense = license.permission;
        Map<String, Object> p = null;
        try {
            Gson g = new Gson();
            // Parses the raw string without the zero marker, so a numeric epub_last_page arrives
            // as a Double.
            p = g.fromJson(permissionLicense, MAP_TYPE);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentPermissionUtil:getPermissionEPUBLastPage exception in decoding JSON");
            return null;
        }
        if(p.containsKey(MGContentsManager.MGLicensePermissionType.epub_last_page.toString())) {
            Object z_obj = p.get(MGContentsManager.MGLicensePermissionType.epub_last_page.toString());
            int z;
            // A Double is truncated, so 12.7 gives 12; a String is parsed as a base-10 integer and
            // a non-numeric one throws NumberFormatException, which is not caught here; any other
            // type gives 1.
            if(z_obj instanceof Double) {
                Double dz = (Double)z_obj;
                z = dz.intValue();
            } else if(z_obj instanceof String) {
                String sz = (String)z_obj;
                z = Integer.valueOf(sz.toString()).intValue();
            } else {
                z = 1;
            }

            // The start is fixed at 1; for example {"epub_last_page":30} gives {1, 30}.
            return(new int[]{1, z});
        } else {
            return null;
        }
    }

    /**
     * page パーミッションの範囲を配列で返す。
     * permission に page が含まれない場合は null が返される。
     * @param  license 購入情報
     * @return [from page, to page] が返される。
     */
    @SuppressWarnings("unchecked")
    public static int[] getPageRange(MGContentsManager.MGLicense license) {
        Map<String, Object> p = null;
        String permission = license.permission;
        // The substring test skips parsing when page cannot appear, but it also matches
        // epub_last_page; then the page key lookup below fails and {1, 1} is returned.
        if (permission != null
                && permission.contains(MGContentsManager.MGLicensePermissionType.page.toString())) {

            try {
                Gson g = new Gson();
                p = g.fromJson(license.permission, MAP_TYPE);
            } catch ( JsonSyntaxException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "ContentPermissionUtil:getPermissionPage exception in decoding JSON");
                return null;
            }

            // Both bounds default to 1 and stay there when the page key is missing.
            int z0 = 1;
            int z1 = 1;
            if(p.containsKey(MGContentsManager.MGLicensePermissionType.page.toString())) {

                // The cast expects page to be a JSON array, which Gson gives as an ArrayList;
                // anything but exactly two elements returns null.
                ArrayList<Object> pList = (ArrayList<Object>)p.get(MGContentsManager.MGLicensePermissionType.page.toString());
                if( pList.size() != 2 ) {
                    return null;
                }

                Object p0 = pList.get(0);
                Object p1 = pList.get(1);

                // Each bound is converted like epub_last_page; for example [3, "20"] arrives as
                // 3.0 and "20" and gives {3, 20}.
                if(p0 instanceof Double) {
                    Double dz0 = (Double)p0;
                    z0 = dz0.intValue();
                }else if(p0 instanceof String){
                    String sz0 = (String)p0;
                    z0 = Integer.valueOf(sz0.toString()).intValue();
                }else{
                    z0 = 1;
                }

                if(p1 instanceof Double) {
                    Double dz1 = (Double)p1;
                    z1 = dz1.intValue();
                }else if(p1 instanceof String) {
                    String sz1 = (String)p1;
                    z1 = Integer.valueOf(sz1.toString()).intValue();
                }else{
                    z1 = 1;
                }
            }
            return(new int[]{z0, z1});
        }
        return null;
    }

    /**
     * epub_index パーミッションの値を返す。
     * @param license 購入情報
     * @return epub_indexの文字列。無い場合はnullが返される。
     */
    public static String getEpubIndex(MGContentsManager.MGLicense license) {
        return(getPermissionIndex(license, MGContentsManager.MGLicensePermissionType.epub_index));
    }

    /**
     * index パーミッションの値を返す。
     * @param license 購入情報
     * @return indexの文字列。無い場合はnullが返される。
     */
    public static String getIndex(MGContentsManager.MGLicense license) {
        return getPermissionIndex(license, MGContentsManager.MGLicensePermissionType.index);
    }

    /**
     * epub_indexやindexを取得するためのメソッド。
     * @param license 購入情報
     * @param indexName 取得するパーミッションの種類（index または epub_index）
     * @return パーミッションの文字列。無い場合はnullが返される。
     */
    private static String getPermissionIndex(MGContentsManager.MGLicense license, 
            MGContentsManager.MGLicensePermissionType indexName) {

        Map<String, Object> p = null;
        String permission = license.permission;
        // The substring test skips parsing when the name cannot appear; index also occurs inside
        // epub_index, so getIndex may parse, find no index key and return null.
        if (permission != null
                && permission.contains(indexName.toString())) {
            try {
                // Uses parseLicenseJson so that leading zeros in an unquoted index value survive.
                p = parseLicenseJson(permission);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "ContentPermissionUtil:getPermissionIndexByMGLicensePermissionType exception in decoding JSON");
                return null;
            }
            if (p.containsKey(indexName.toString())) {
                // The cast expects a string value, which quoted values and marker-restored
                // unquoted values both give.
                return ((String) (p.get(indexName.toString())));
            }
        }
        return null;
    }
}
