/*
 * Turns one JSON ad response into a serializable ad that carries at most one action. createAd
 * reads the ad type, which defaults to "standard", and picks the URL fields that type requires. It
 * then reads the application and publisher, and builds the action according to jsonType. The
 * action comes either from the first element of an "action" array (parseActionArray) or from an
 * "action" string used as a URI (createUriAction). A missing required key, any other
 * JSONException, or a type the code does not handle makes createAd return null.
 */
package com.talbeza.android.sh_naruto.promotion;

import android.content.Context;

import com.talbeza.netad.Ad;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublisEnhancedCreateJsonAd implements Ad.EnhancedCreateJsonAd {

    /**
     * Selects how createAd builds the action: NORMAL expects an array, TOP_BANNER expects a URI
     * string, and AUTO tries the array first and falls back to the string.
     */
    public enum JsonType {
        AUTO,
        NORMAL,
        TOP_BANNER,
    }

    /**
     * Package-private with no setter here; a null value takes the same path as AUTO in createAd.
     */
    JsonType jsonType;

    public static class NetAdActionViewController {
        private static NetAdActionViewControllerInterface controller;

        public static void setController(NetAdActionViewControllerInterface newController) {
            controller = newController;
        }

        public interface NetAdActionViewControllerInterface {

        }

        private NetAdActionViewController() {
        }
    }

    public static class NetAdActionFactory {

        private static final ArrayList<NetAdAction> actions = new ArrayList<NetAdAction>();

    }

    public abstract static class NetAdAction {

        private NetAdAction() {
        }
    }

    static class NetAdActionOpenSafari extends NetAdAction {

        public static final NetAdActionOpenSafari INSTANCE = new NetAdActionOpenSafari();

        private NetAdActionOpenSafari() {
        }
    }

    static class NetAdActionOpenDetail extends NetAdAction {

        public static final NetAdActionOpenDetail INSTANCE = new NetAdActionOpenDetail();

        private NetAdActionOpenDetail() {
        }
    }

    static class NetAdActionOpenUriAction extends NetAdAction {

        public static final NetAdActionOpenUriAction INSTANCE = new NetAdActionOpenUriAction();

        private NetAdActionOpenUriAction() {
        }
    }

    /**
     * Holds one parsed action. The URI form stores its target in actionUrl and leaves the other
     * fields as empty strings.
     */
    public static class NetAdJsonInfoAction implements Serializable {

        /**
         * Changing this value stops streams written with the current value from deserializing.
         */
        private static final long serialVersionUID = 1430481363000352146L;
        private String actionType;
        private String contentId;
        private String naviHeader;
        private String tableHeader;
        private String titleLikes;
        private String actionUrl;
        private String actionFilename;
        private String initialPage;

        public NetAdJsonInfoAction(String actionType, String contentsId, String naviHeader,
                                   String tableHeader, String titleLikes, String actionUrl, String actionFilename, String initialPage) {
            this.actionType = actionType;
            this.contentId = contentsId;
            this.naviHeader = naviHeader;
            this.tableHeader = tableHeader;
            this.titleLikes = titleLikes;
            this.actionUrl = actionUrl;
            this.actionFilename = actionFilename;
            this.initialPage = initialPage;
        }

        /**
         * readObject must read these values in exactly this order, so any field added or reordered
         * here must change there too.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(actionType);
            out.writeObject(contentId);
            out.writeObject(naviHeader);
            out.writeObject(tableHeader);
            out.writeObject(titleLikes);
            out.writeObject(actionUrl);
            out.writeObject(actionFilename);
            out.writeObject(initialPage);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            actionType = (String) in.readObject();
            contentId = (String) in.readObject();
            naviHeader = (String) in.readObject();
            tableHeader = (String) in.readObject();
            titleLikes = (String) in.readObject();
            actionUrl = (String) in.readObject();
            actionFilename = (String) in.readObject();
            initialPage = (String) in.readObject();
        }
    }

    /**
     * Fills the fields it inherits from Ad and keeps the action. createAd only passes a type name
     * that Ad.AdType.fromName has already accepted.
     */
    public static class NetAdJsonInfo extends Ad {

        private NetAdJsonInfoAction action;

        public NetAdJsonInfo(Context context, String cacheKey, String adType, String applicationName, String url,
                             String publisher, String imageUrl, NetAdJsonInfoAction action) {
            this.context = context;
            this.cacheKey = cacheKey;
            this.adType = Ad.AdType.fromName(adType);
            this.applicationName = applicationName;
            this.url = url;
            this.publisher = publisher;
            this.imageUrl = imageUrl;
            this.action = action;
        }

        @Override
        public final String getUrl() {
            return url;
        }

        /**
         * The action is written after this class's default fields; readObject reads it back at the
         * same point.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(action);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            action = (NetAdJsonInfoAction) in.readObject();
        }

    }

    /**
     * Returns null rather than throwing for unusable responses. This covers malformed JSON, an
     * unknown or unhandled type, and missing url, application or publisher. It also covers a
     * missing image_url for BANNER and an action that cannot be parsed.
     */
    @Override
    public final Ad createAd(Context context, String cacheKey, String response) {

        Ad.AdType adtype = Ad.AdType.NONE;
        NetAdJsonInfo adInfo;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A response without a "type" key is treated as "standard".
            String type = "standard";
            if (jsonObject.has("type")) {
                type = jsonObject.getString("type");
            }
            // 得られなければこのクラスが扱えるレスポンスでないとして終了。
            if (type == null) {
                return null;
            }
            //TYPEチェックができないなどの場合は終了
            try {
                // A name that fromName rejects ends parsing with null instead of propagating.
                adtype = Ad.AdType.fromName(type);
            } catch (IllegalArgumentException e) {
                return null;
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                return null;
            }

            String url = "";
            String imageUrl = null;

            // HTML needs only url. BANNER needs url and image_url, and a missing image_url throws
            // into the outer catch. STANDARD needs url and reads image_url only if present. Every
            // other type returns null.
            if (adtype == Ad.AdType.HTML) {
                url = jsonObject.getString("url");
            } else if (adtype == Ad.AdType.BANNER) {
                url = jsonObject.getString("url");
                imageUrl = jsonObject.getString("image_url");
            } else if (adtype == Ad.AdType.STANDARD) {
                url = jsonObject.getString("url");
                if (jsonObject.has("image_url")) {
                    imageUrl = jsonObject.getString("image_url");
                }
            } else {
                return null;
            }
            // Both keys are required for every handled type; getString throws when either is
            // absent.
            String applicationName = jsonObject.getString("application");
            String publisher = jsonObject.getString("publisher");

            // [Auto] プロモのjson解析処理部
            NetAdJsonInfoAction action;
            // In NORMAL mode a string "action" throws here and the ad is dropped. In TOP_BANNER
            // mode only the string form is tried.
            if (jsonType == JsonType.NORMAL) {
                action = parseActionArray(jsonObject);
            } else if (jsonType == JsonType.TOP_BANNER) {
                action = createUriAction(jsonObject);
            } else { // JsonType.AUTO または未設定

                try {
                    action = parseActionArray(jsonObject);
                } catch (JSONException e) {
                    if (jsonObject.opt("action") instanceof JSONArray) {
                        throw e;
                    }
                    e.printStackTrace();

                    action = createUriAction(jsonObject);
                }
            }

            adInfo = new NetAdJsonInfo(context, cacheKey, type, applicationName, url, publisher, imageUrl, action);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return adInfo;

    }

    /**
     * Only the first array element is used. An empty array yields a null action, but the ad is
     * still created. "open" is required; each other key becomes null when absent.
     */
    private static NetAdJsonInfoAction parseActionArray(final JSONObject jsonObject) throws JSONException {
        final JSONArray array = jsonObject.getJSONArray("action");
        if (array.length() == 0) {
            return null;
        }
        final JSONObject object = array.getJSONObject(0);
        String openType = object.getString("open");

        String contentId = object.has("content_id") ? object.getString("content_id") : null;
        String naviHeader = object.has("navi_header") ? object.getString("navi_header") : null;
        String tableHeader = object.has("table_header") ? object.getString("table_header") : null;
        String titleLikes = object.has("title_likes") ? object.getString("title_likes") : null;
        String actionUrl = object.has("action_url") ? object.getString("action_url") : null;
        String actionFilename = object.has("action_filename") ? object.getString("action_filename") : null;
        String initialPage = object.has("inital_page") ? object.getString("inital_page") : null;

        return new NetAdJsonInfoAction(openType, contentId, naviHeader, tableHeader, titleLikes, actionUrl,
                actionFilename, initialPage);
    }


    /**
     * Builds the URI form: the "action" value goes into actionUrl, openType is "UriAction", and
     * the remaining fields are empty strings rather than null.
     */
    private static NetAdJsonInfoAction createUriAction(JSONObject jsonObject) throws JSONException {

        String openType = new String("UriAction");
        String uri = jsonObject.getString("action");

        return new NetAdJsonInfoAction(
                openType, "", "", "",
                "", uri, "", "");
    }

}
