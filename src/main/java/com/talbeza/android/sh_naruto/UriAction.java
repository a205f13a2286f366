/*
 * Dispatches action URI strings to handlers chosen by scheme, host or prefix, and forwards most of
 * them by reflection to registered extension objects. Each instance holds an ordered list of
 * listener objects. handle walks that list and gives the string to the first listener whose
 * matches returns true. Listeners parse query values or path parts and call invokeExtend with a
 * method name of UriActionExtendInterface, which tries each object registered through the static
 * addExtendInterface until one returns true. Some listeners fall back to starting an activity
 * through the Context given to the constructor when no extension accepts the URI.
 */
package com.talbeza.android.sh_naruto;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.preference.AccountAuthUriChecker;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * URIに応じた処理を振り分けるもの。UriActionExtendInterfaceを実装したクラスを登録して
 * 処理を拡張できるようになっている。
 */
public class UriAction {
    
    /** コインイベント完了通知 */
    private final UriActionListener coinEventListener = new UriActionListener() {

        @Override
        public boolean handle(String uriString) {
            Uri uri = Uri.parse(uriString);
            // Both query values are null when absent and are passed on as they are, after the full
            // URI, so the extension method receives three strings.
            String eventIdToken = uri.getQueryParameter("event_id_token");
            String resultCode = uri.getQueryParameter("result_code");
            boolean result = invokeExtend("notifyCustomEventCompleteForBonusCoin", uriString, eventIdToken, resultCode);
            return result;
        }

        @Override
        public boolean matches(String uriString) {
            return uriString.startsWith("com-access-coin://notifyevent");
        }
        
    };

    /**
     * マーケットスキーム
     */
    private final UriActionListener marketListener = new UriActionListener() {

        @Override
        public boolean handle(String uriString) {
            boolean result = false; 
            // There is no fallback here: when no extension accepts the market URI, false is
            // returned and nothing is opened.
            result = invokeExtend("openMarket", uriString);
            
            if (result) {
                return true;    
            }
            else {
                return false;   
            }
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("market");
        }
    };


    /** SH SCHEMA コインリワードスキーマ処理 */
    private final UriActionListener rewardListener = new UriActionListener() {

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-reward");
        }

        @Override
        public boolean handle(String uriString) {
            Uri uri = Uri.parse(uriString);
            String path = uri.getSchemeSpecificPart();
            if (path == null) {
                return false;
            }

            // The three prefixes exclude each other, since //any-wall does not begin with //wall.
            // A URI with any other path, or one whose extension call returns false, ends in false.
            if (path.startsWith("//wall")) {
                if (invokeExtend("openWallScreen", uriString)) {
                    return true;
                }
            } else if (path.startsWith("//detail")) {
                if (invokeExtend("openRewardDetailScreen", uriString)) {
                    return true;
                }
            } else if (path.startsWith("//any-wall")) {
                if (invokeExtend("openAnyWallScreen", uriString)) {
                    return true;
                }
            }
            
            return false;
        }
    };
    
    /** SH SCHEMA ユーザ新規登録処理 */
    private final UriActionListener registerListener = new UriActionListener() {

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-register");
        }

        @Override
        public boolean handle(String uriString) {
            // Like the other single-call listeners, this passes the full URI unchanged and returns
            // exactly what the extension returned, which is false when none is registered.
            return invokeExtend("openRegisterScreen", uriString);
        }
    };

    /** SH SCHEMA コイン購入処理 */
    private final UriActionListener coinPurchaseListener = new UriActionListener() {

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-purchase-coin");
        }

        @Override
        public boolean handle(String uriString) {
            return invokeExtend("openCoinPurchaseScreen", uriString);
        }
    };

    /** SH SCHEMA 意見箱 */
    private final UriActionListener opinionListener = new UriActionListener() {

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-opinion");
        }

        @Override
        public boolean handle(String uriString) {
            return invokeExtend("openOpinionBox", uriString);
        }
    };
    
    /** SH SCHEMA お問い合わせ */
    private final UriActionListener inquiryListener = new UriActionListener() {

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-inquiry");
        }

        @Override
        public boolean handle(String uriString) {
            return invokeExtend("openInquiryForm", uriString);
        }
    };
    
    /** SH SCHEMA アンケート */
    private final UriActionListener enqueteListener = new UriActionListener() {

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-enquete");
        }

        @Override
        public boolean handle(String uriString) {
            return invokeExtend("openEnqueteScreen", uriString);
        }
    };

    /** SH SCHEMA PURCHASE */
    private final UriActionListener subscriptionListener = new UriActionListener() {

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-purchase-subscription");
        }

        @Override
        public boolean handle(String uriString) {
            String[] split = uriString.split(":///");
            if (split.length < 2) {
                return false;
            }
            String subscriptionId = split[1];
            if (subscriptionId == null) {
                return false;
            }
            return invokeExtend("openDetailScreenBySubscriptionId", subscriptionId);
        }
    };

    /** SH SCHEMA 外部アプリ起動 */
    private final UriActionListener launchAppListener = new UriActionListener() {

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-launch-app");
        }

        @Override
        public boolean handle(String uriString) {
            try {
                // If decoding throws, the assignment is skipped and the still-encoded string is
                // passed on to openExternalApp.
                uriString = StringUtils.decodeUrl(uriString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return invokeExtend("openExternalApp", uriString);
        }
    };

    /** SH SCHEMA 検索トップ */
    private final UriActionListener searchTopListener = new UriActionListener() {

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-search-top");
        }

        @Override
        public boolean handle(String uriString) {
            return invokeExtend("openSearchTop", uriString);
        }
    };

    /** SH SCHEMA 動画リワード用処理 */
    private final UriActionListener rewardVideoListener = new UriActionListener() {

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-shxm04-reward-video");
        }

        @Override
        public boolean handle(String uriString) {
            Uri uri = Uri.parse(uriString);
            String path = uri.getSchemeSpecificPart();
            if (path == null) {
                return false;
            }

            // Only the //adstir path is handled. Any other path of this scheme returns false
            // without calling an extension.
            if (path.startsWith("//adstir")) {
                String adId = uri.getQueryParameter("ad_id");
                String adNo = uri.getQueryParameter("ad_no");
                String mediaId = uri.getQueryParameter("media_id");
                String adUnitId = uri.getQueryParameter("ad_unit_id");
                // ad_unit_idがある時はアドエクスチェンジ動画を開く
                if (TextUtils.isEmpty(adUnitId)) {
                    // With no ad_unit_id, whether absent or empty, the four-string openRewardVideo
                    // is used, and each of its three query values may be null.
                    return invokeExtend("openRewardVideo", uriString, adId, adNo, mediaId);
                } else {
                    // Only the unit id is passed on this branch, not the URI or the other query
                    // values.
                    return invokeExtend("openAdStirAdExchangeVideo", adUnitId);
                }
            }

            return false;
        }
    };

    /** SH SCHEMA リワード一覧 */
    private final UriActionListener shxm04RewardListener = new UriActionListener() {

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-shxm04-reward");
        }

        @Override
        public boolean handle(String uriString) {
            Uri uri = Uri.parse(uriString);
            String path = uri.getSchemeSpecificPart();
            if (path == null) {
                return false;
            }

            // A string without the double-slash form, such as com-access-shxm04-reward:x, returns
            // false without calling an extension.
            if (path.startsWith("//")) {
                uriString = uriString+"wall?s=ca";
                if (invokeExtend("openWallScreen", uriString)) {
                    return true;
                }
            }
            return false;
        }
    };

    /** 書庫を開く */
    private final UriActionListener bookShelfListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            // Passes the full com-access-bookshelf URI; no query value or path is read here.
            return invokeExtend("openBookShelf", uriString);
        }

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-bookshelf");
        }

    };

    /** 最後に開いた本 */
    private final UriActionListener lastBookListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            return invokeExtend("openLastBook", uriString);
        }

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-lastbook");
        }

    };

    /** ニュース */
    private final UriActionListener newsListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            boolean result = false; 
            result = invokeExtend("openNews", uriString);
            
            if (result) {
                return true;    
            }
            else {
                return false;   
            }
            
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-news");
        }
    };

    /** アカウント認証 */
    private final UriActionListener accountAuthListener = new UriActionListener() {
        private final AccountAuthUriChecker accountAuthUriChecker = new AccountAuthUriChecker();

        @Override
        public boolean handle(String uriString) {
            return invokeExtend("openAccountAuthScreen", uriString);
        }

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            }

            // Only the scheme is tested, through the static AccountAuthUriChecker.isSignInUri; the
            // host and path play no part in matching.
            return AccountAuthUriChecker.isSignInUri(scheme);
        }
    };

    /** リダイレクト呼び出し */
    public final UriActionListener redirectListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            String uri = extractUri(uriString);
            if(uri == null) {
                return false;
            }
            // A coin-event notification wrapped in a redirect is refused here with false, so it is
            // never dispatched through this path.
            if(coinEventListener.matches(uri)) {
                return false;
            }
            // The inner URI goes back through the outer dispatcher and is matched against the
            // whole list again, this listener included. Each nested redirect level strips one uri
            // wrapper.
            return UriAction.this.handle(uri);
        }

        @Override
        public boolean matches(String uriString) {
            // Matches when the scheme equals any entry of SLIM_CONFIG.appKeys, ignoring case. An
            // empty appKeys never matches.
            for (String scheme : SLIM_CONFIG.appKeys) {
                Uri uri = Uri.parse(uriString);
                if(uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(scheme)) {
                    return true;
                }
            }
            return false;
        }
    };
    
    /** メール */
    private final UriActionListener mailListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            // The URI is parsed before the extension call so that the fallback intent below can
            // use it as its data.
            Uri uri = Uri.parse(uriString);
            boolean result = false; 
            result = invokeExtend("openMailer", uriString);
            
            if (result) {
                return true;    
            }
            else {
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                try {
                    // When no activity takes ACTION_SENDTO, the exception is only logged and true
                    // is still returned, so the mail URI counts as consumed either way.
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("mailto");
        }
    };
    
    /** 電話(端末準拠) */
    private final UriActionListener telListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            Uri uri = Uri.parse(uriString);
            boolean result = false; 
            result = invokeExtend("openDial", uriString);
            
            if (result) {
                return true;    
            }
            else {
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                try {
                    // The dial fallback follows the same rule: ACTION_DIAL with the tel URI, where
                    // a missing activity is only logged and true is returned.
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("tel");
        }
    };

    /** ブラウザ呼び出し */
    public final UriActionListener browserListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            // A missing url query value ends in false before any extension is tried or any
            // activity is started.
            String url = Uri.parse(uriString).getQueryParameter("url");
            if(url == null) {
                return false;
            }
            
            // ブラウザ表示で呼び分ける
            boolean result = invokeExtend("openBrowser", uriString);
            // openBrowser receives the whole com-access-browser URI. The external fallback below
            // views only the decoded url value.
            if (result) {
                return true;
            } else {
                // 外部ブラウザ
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-browser");
        }
    };

    /** 動画用処理 */
    private final UriActionListener videoListener = new UriActionListener() {

        
        @Override
        public boolean handle(String uriString) {
            // There is no fallback activity: the result is false when no extension accepts the
            // video URI.
            boolean result = invokeExtend("openVideo", uriString);
            
            if (result) {
                return true;    
            }
            else {
                return false;
            }
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equals("com-access-video");
        }
    };
    
    /** 壁紙の呼び出し */
    private final UriActionListener wallpaperListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            boolean result = invokeExtend("openWallpaper", uriString);
            
            if (result) {
                return true;    
            }
            else {
                return false;
            }
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-wallpapers");
        }
    };
    
    /** PV */
    private final UriActionListener pvListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            boolean result = false; 
            // Returns whatever openPvList returned, false when no extension is registered, and
            // opens nothing itself.
            result = invokeExtend("openPvList", uriString);
            
            if (result) {
                return true;    
            }
            else {
                return false;   
            }
            
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-pv");
        }
    };
    
    /** コンテンツ一覧  */
    public final UriActionListener contentsListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            boolean result = false; 
            // The contents list follows the same rule: the full URI is passed and the extension's
            // answer is returned unchanged.
            result = invokeExtend("openContentsList", uriString);
            
            if (result) {
                return true;    
            }
            else {
                return false;   
            }
            
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-contents");
        }
    };

    /** ゲーム */
    private final UriActionListener gameListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            // authorityをゲーム名として渡す
            if (invokeExtend("openGame", uriString, Uri.parse(uriString).getAuthority())) {
                return true;    
            }
            else {
                return false;   
            }
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-game");
        }
    };

    /** 特集カテゴリ特別用  */
    private final UriActionListener featureListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            Uri uri = Uri.parse(uriString);
            String id = uri.getQueryParameter("id");
            // Only the id query value is passed, null when absent; the URI itself is not given to
            // the extension.
            if (invokeExtend("openCollectionSpecial", id)) {
                return true;    
            }
            else {
                return false;   
            }
            
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-feature");
        }
    };
    
    /** 基本的なビュワー直接呼び出し */
    public final UriActionListener viewerListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            Uri uri = Uri.parse(uriString);
            String fname = null;
            if(uri.getPath() != null) {
                fname = uri.getPath().substring(uri.getPath().lastIndexOf("/")+1); 
            }
            String page = uri.getQueryParameter("page");
            // The full URI is passed along with the derived fname and page, either of which may be
            // null.
            if (invokeExtend("openViewer", uriString, fname, page)) {
                return true;    
            }
            else {
                return false;   
            }
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-view");
        }
    };
    
    /** ネットアド */
    private final UriActionListener netAdListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            Uri uri = Uri.parse(uriString);
            String page = uri.getQueryParameter("spot");
            // The value of the spot query, null when absent, is passed as the second argument
            // under the local name page.
            if (invokeExtend("openNetAd", uriString, page)) {
                return true;    
            }
            else {
                return false;   
            }
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-nedad");
        }
    };
    
    /** SH SCHEMA ストア同士の行き来処理 */
    private final UriActionListener storeListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            // All query values are read up front, each null when absent, and each is used only by
            // the branch below that needs it.
            Uri uri = Uri.parse(uriString);
            String id = uri.getQueryParameter("id");
            String search = uri.getQueryParameter("search");
            String tag = uri.getQueryParameter("tag");
            String taggroup = uri.getQueryParameter("taggroup");
            String wording = uri.getQueryParameter("wording");
            String sequelId = uri.getQueryParameter("sequel_id");
            String author = uri.getQueryParameter("author");

            String path = uri.getSchemeSpecificPart();
            // Path prefixes are tried first. A prefix whose extension returns false does not end
            // the method; control falls through to the query-based checks.
            if (path != null) {
                if (path.startsWith("//serials")) {
                    // 連載一覧
                    if (invokeExtend("openSerialScreen", uriString)) {
                        return true;
                    }
                }
                if (path.startsWith("//authors")) {
                    // 著者一覧
                    if (invokeExtend("openAuthorScreen", uriString)) {
                        return true;
                    }
                }
                if (path.startsWith("//works")) {
                    // 作品一覧
                    if (invokeExtend("openWorksScreen", uriString)) {
                        return true;
                    }
                }
                if (path.startsWith("//ppv")) {
                    // 作品検索
                    if (invokeExtend("openWorksSearchScreen", uriString)) {
                        return true;
                    }
                }
            }
            if (id != null) {
                // idがある時ストア商品詳細ページを開く
                if (invokeExtend("openStoreContent", uriString, id)) {
                    return true;
                }
            }
            // Both taggroup and tag must be present. taggroup goes in as the itemId argument and
            // tag as tagId, while wording may be null.
            if (taggroup != null && tag != null) {
                // taggroupとtagがある場合に指定のタグのストア商品一覧へ移動
                if (invokeExtend("openStoreTag", uriString, taggroup, tag, wording)) {
                    return true;
                }
            }
            if (sequelId != null) {
                // 続編への対応
                if (invokeExtend("openStoreSequelContent", uriString, sequelId, wording)) {
                    return true;
                }
            }
            if (author != null) {
                // 著者への対応
                if (invokeExtend("openStoreSearchSeriesScreen", uriString)) {
                    return true;
                }
            }
            // Reached when nothing earlier returned true, including a URI with no recognised path
            // or query; search and wording may both be null here.
            boolean result = invokeExtend("openStoreSearch", uriString, search, wording);
            if (result) {
                return true;
            }
            return false;
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-store");
        }
    };

    /** Itunes誘導処理(実装なし） */
    private final UriActionListener itunesListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            // Any URI on this host is reported handled without doing anything, and because this
            // listener sits early in the list it takes such URIs before later listeners.
            return true;
        }

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            // The host must equal itunes.apple.com exactly, and the scheme is not checked, so any
            // scheme with that host matches.
            return uri.getHost() != null && uri.getHost().equals("itunes.apple.com");
        }
    };
    
    /** YouTubeのURLかを判定 */
    public final UriActionListener youtubeListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            if (invokeExtend("openYoutube", uriString)) {
                return true;
            }
            // If no extension takes the link, the original URI is viewed with ACTION_VIEW. A
            // missing activity is only logged, and true is still returned.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
        
        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getAuthority() != null && uri.getAuthority().equals("www.youtube.com");
        }
    };

    /** リモートWebを開くかを判定 */
    private final UriActionListener webViewListener = new UriActionListener() {
        
        @Override
        public boolean handle(String uriString) {
            String url = Uri.parse(uriString).getQueryParameter("url");
            if(url == null) {
                return false;
            }
            // ブラウザ表示で呼び分ける
            boolean result = invokeExtend("openWebView", url);
            // Unlike the browser listener, openWebView receives only the decoded url value rather
            // than the whole com-access-webview URI, and the same value is used for the
            // ACTION_VIEW fallback.
            if (result) {
                return true;
            } else {
                // 外部ブラウザ
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        @Override
        public boolean matches(String uriString) {
            Uri uri = Uri.parse(uriString);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("com-access-webview");
        }
    };
    
    /** 登録順に照合するリスナー一覧 */
    private final ArrayList<UriActionListener> listeners;

    
    /** 外部クラスからも拡張できるようにするインターフェース */
    public static interface UriActionExtendInterface {
        // item_idとしてストアのコンテンツidが渡される
        public boolean openStoreContent(String uriString, String contentId);

        // 連載
        public boolean openSerialScreen(String uriString);

        // 作者
        public boolean openAuthorScreen(String uriString);

        // 作品のエントリポイント
        public boolean openWorksScreen(String uriString);

        // 作品のエントリポイント(スキーマ)
        public boolean openWorksSearchScreen(String uriString);

        // item_idとして[コンテンツタググループ]、tag_idとして[コンテンツタグ]が渡される
        public boolean openStoreTag(String uriString, String itemId, String tagId, String wording);

        /**
         * Called by the store listener with the sequel_id value and the wording value, which may
         * be null.
         */
        public boolean openStoreSequelContent(String uriString, String sequelId, String wording);

        public boolean openStoreSearchSeriesScreen(String uriString);

        // ストア側のindexへ飛ばす
        public boolean openStoreSearch(String uriString, String search, String wording);

        /**
         * Receives only the id query of a com-access-feature URI, possibly null, and no URI.
         */
        public boolean openCollectionSpecial(String id);

        // ビュワーに飛ばす
        public boolean openViewer(String uriString, String fname, String page);

        // ネットアド
        public boolean openNetAd(String uriString, String spot);

        /**
         * Called for com-access-contents URIs with the full string, unparsed.
         */
        public boolean openContentsList(String uriString);

        // 壁紙
        public boolean openWallpaper(String uriString);

        // PV一覧
        public boolean openPvList(String uriString);
        
        // Webビューで開く
        public boolean openWebView(String uriString);

        // ブラウザで開く
        public boolean openBrowser(String uriString);
        
        // 動画
        public boolean openVideo(String uriString);
        
        // マーケット
        public boolean openMarket(String uriString);

        // コインを獲得するイベント完了を通知
        public boolean notifyCustomEventCompleteForBonusCoin (String uriString, String eventIdToken, String resultCode);

        public boolean openReward (String uriString);

        // Itunes誘導
        public boolean openItunes (String uriString);

        // YouTube
        public boolean openYoutube (String uriString);

        public boolean openNews(String uriString);
        /** 書庫 */
        public boolean openBookShelf(String uriString);

        /** 最後に開いた本 */
        public boolean openLastBook(String uriString);

        /** アカウント認証 */
        public boolean openAccountAuthScreen(String uriString);

        /** リワード一覧画面 */
        public boolean openWallScreen(String uriString);

        /** リワード詳細画面 */
        boolean openRewardDetailScreen(String uriString);

        /**
         * Called for reward URIs whose scheme-specific part starts with //any-wall.
         */
        boolean openAnyWallScreen(String uriString);

        // ユーザ新規登録
        public boolean openRegisterScreen(String uriString);
        
        //コイン購入
        public boolean openCoinPurchaseScreen(String uriString);

        /** 設定メニュー：意見箱 */
        public boolean openOpinionBox(String uriString);

        /** 設定メニュー：お問合せ */
        public boolean openInquiryForm(String uriString);

        /** 設定メニュー : アンケート */
        public boolean openEnqueteScreen(String uriString);
        
        // subscription_idが渡される
        public boolean openDetailScreenBySubscriptionId(String uriString);

        /**
         * Receives the URI after StringUtils.decodeUrl, or the raw string if decoding threw.
         */
        public boolean openExternalApp(String uriString);

        /**
         * Called for com-access-search-top URIs with the full string.
         */
        public boolean openSearchTop(String uriString);

        /**
         * Called only for //adstir reward-video URIs that have no ad_unit_id. The three values
         * come from ad_id, ad_no and media_id and may be null.
         */
        boolean openRewardVideo(String uriString, String adId, String adNo, String mediaId);
        
        // for adstir reward video
        boolean openAdStirAdExchangeVideo(String adUnitId);

        // メール
        public boolean openMailer(String uriString);
        // 電話
        public boolean openDial(String uriString);
        // ゲーム
        public boolean openGame(String uriString, String name);
    }

    /** マッチング時に、URIHandleを呼び分ける */
    public static interface UriActionListener {
        /**
         * Called on listeners in list order by handle and canHandle, and directly by
         * isSpecialAction. Every listener here only parses and compares, so the call has no side
         * effect.
         */
        public boolean matches(String uriString);

        /**
         * UriAction.handle ignores this return value and reports true once a listener has matched.
         */
        public boolean handle(String uriString);
    }

    /**
     * Used only by the fallback paths that start activities. The listener fields are created
     * before the constructor assigns this, which works because it is read only when handle runs.
     */
    private final Context context;
    
    public UriAction(Context context) {
        this.context = context;
        listeners = new ArrayList<UriActionListener>();

        // Registration order is match precedence: the first listener whose matches returns true
        // wins. A new listener whose test overlaps another must be placed with that in mind,
        // because iTunes and YouTube match on host or authority rather than scheme.
        listeners.add(netAdListener);
        listeners.add(storeListener);
        listeners.add(viewerListener);
        listeners.add(webViewListener);
        listeners.add(itunesListener);
        listeners.add(youtubeListener);
        listeners.add(contentsListener);
        listeners.add(gameListener);
        listeners.add(wallpaperListener);
        listeners.add(pvListener);
        listeners.add(videoListener);
        listeners.add(browserListener);
        listeners.add(mailListener);
        listeners.add(telListener);
        listeners.add(redirectListener);
        listeners.add(newsListener);
        listeners.add(accountAuthListener);
        listeners.add(bookShelfListener);
        listeners.add(lastBookListener);
        listeners.add(coinEventListener);
        listeners.add(marketListener);
        listeners.add(rewardListener);
        listeners.add(registerListener);
        listeners.add(coinPurchaseListener);
        listeners.add(opinionListener);
        listeners.add(inquiryListener);
        listeners.add(enqueteListener);
        listeners.add(subscriptionListener);
        listeners.add(launchAppListener);
        listeners.add(searchTopListener);
        // The reward-video and shxm04 reward schemes are compared whole, so
        // com-access-shxm04-reward-video never matches the shorter com-access-shxm04-reward, and
        // their order does not matter.
        listeners.add(rewardVideoListener);
        listeners.add(shxm04RewardListener);
        // featureListener is registered last, so it is tried only after every other listener has
        // declined the string.
        listeners.add(featureListener);
    }

    /** uri_actionを検査・実行する。 */
    public final boolean handle(String uriString) {
        // Matching uses the string as given, but the chosen listener receives it after
        // com.talbeza.android.util.StringUtils.encodeSpaces, a class other than the imported
        // StringUtils.
        for (UriActionListener listener : listeners) {
            if (listener.matches(uriString)) {
                listener.handle(com.talbeza.android.util.StringUtils.encodeSpaces(uriString));
                // True means a listener matched, not that it succeeded. A listener whose handle
                // returned false still ends here with true.
                return true;
            }
        }
        // False only when no listener matched the string.
        return false;
    }
    
    /** ハンドル可能か確認するだけの処理。 */
    public final boolean canHandle(String uriString) {
        String uri;

        // For a redirect, spaces are encoded before the uri query value is extracted, as handle
        // does before the redirect listener runs. The wrapped URI is then tested, not the wrapper.
        if (redirectListener.matches(uriString)) {
            uri = uriString;
            uri = com.talbeza.android.util.StringUtils.encodeSpaces(uri);
            uri = extractUri(uri);
        }
        else {
            uri = uriString;
        }
        // A redirect without a uri value cannot be dispatched and reports false.
        if(uri == null) {
            return false;
        }
        // Only matches is consulted, so a URI whose handler would return false still reports true
        // here.
        for (UriActionListener listener : listeners) {
            if (listener.matches(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 特殊な動作として扱うURIかを判定する
     */
    public final boolean isSpecialAction(String uriString) {
        String uri;

        // The wrapped URI is unwrapped the same way as in canHandle.
        if (redirectListener.matches(uriString)) {
            uri = uriString;
            uri = com.talbeza.android.util.StringUtils.encodeSpaces(uri);
            uri = extractUri(uri);
        }
        else {
            uri = uriString;
        }
        // Here a redirect without a uri value counts as special, the opposite default from
        // canHandle.
        if(uri == null) {
            return true;
        }

        if (rewardListener.matches(uri) ||
                coinEventListener.matches(uri) ||
                browserListener.matches(uri) ||
                youtubeListener.matches(uri)
                ) {
            return true;
        }
        return false;
    }

    /**
     * The list is static, so an extension added here is seen by every UriAction instance.
     * Inserting at index 0 makes the latest one tried first, and adding the same object twice
     * stores it twice.
     */
    public static void addExtendInterface(UriActionExtendInterface uaei) {
        extendInterfaces.add(0, uaei);
    }
    
    /**
     * Removes one occurrence, the most recently added one since add inserts at the front. An
     * object never added leaves the list unchanged.
     */
    public static void removeExtendInterface(UriActionExtendInterface uaei) {
        extendInterfaces.remove(uaei);
    }
    
    /**
     * uri=を引数として抜き出す
     */
    public static String extractUri(String uriString) {
        // Uri.getQueryParameter returns the decoded value of the first uri parameter, or null when
        // absent. For a non-hierarchical string such as mailto:x, Android throws
        // UnsupportedOperationException instead.
        Uri uri = Uri.parse(uriString);
        return uri.getQueryParameter("uri");
    }
    
    /** 登録された拡張インターフェースの同名メソッドを順に呼び、いずれかがtrueを返せばtrue */
    private static boolean invokeExtend(String name, String... stringValue) {
        // With no extension registered, every listener that relies on one returns false, and the
        // mail, tel, browser, web view and YouTube listeners take their activity fallback.
        if (extendInterfaces.isEmpty()) {
            return false;
        }
        // Lookup is by name only, over the public interface methods, and the first one found is
        // used. Each name must therefore be unique in UriActionExtendInterface, and a name with no
        // such method yields false.
        Method[] methods = UriActionExtendInterface.class.getMethods();
        Method method = null;
        for (Method m : methods) {
            if (m.getName().equals(name)) {
                method = m;
                break;
            }
        }
        if (method == null) {
            return false;
        }
        // Extensions are tried newest first. The first one returning true ends the loop, and one
        // returning false passes the call on to the next.
        for (UriActionExtendInterface uaei : extendInterfaces) {
            boolean result;
            try {
                // The strings are spread as the argument array, so their count must equal the
                // method's parameter count. openGame needs two, for example, and passing one would
                // raise IllegalArgumentException.
                result = (Boolean) method.invoke(uaei, (Object[]) stringValue);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // A mismatched argument count or type returns false at once, and the remaining
                // extensions are not tried.
                return false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return false;
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps an exception thrown inside the extension method
                // itself; it too stops the loop and yields false.
                e.printStackTrace();
                return false;
            }
            if (result) {
                return true;
            }
        }
        // False when every registered extension returned false.
        return false;
    }
    
    /**
     * Static and initialised when the class loads, before any instance exists, so it is shared by
     * all UriAction instances and every invokeExtend call.
     */
    private static final ArrayList<UriActionExtendInterface> extendInterfaces = new ArrayList<UriActionExtendInterface>();
}
