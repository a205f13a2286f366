/*
 * Holds one parsed ad and turns it into an Android view. parseAd builds an Ad from a JSON string,
 * or hands the whole job to a supplied parser. The create*View methods store the size and
 * background color on the ad, then build the view for its type, which reads fields and bitmaps
 * back from this ad. Images come either from app assets through file URIs or from a cache file
 * named by an MD5 hex string of hashSource or cacheKey, which saveToCache writes. Decoded bitmaps
 * are memoized per requested size under a lock on Ad.class, and custom serialization carries the
 * content fields.
 */
package com.talbeza.netad;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.talbeza.android.util.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad implements Serializable
{
    /**
     * Link opened when a banner is tapped, or the page an HTML ad view loads.
     */
    protected String url;
    /**
     * Set to the request base URL in parseAd; it names the image cache file through computeHash
     * when hashSource is null.
     */
    protected String cacheKey;
    /**
     * Taken from the JSON "application" key and compared with the app's package name in
     * checkPackageName.
     */
    protected String applicationName;
    
    /**
     * When passed to parseAd, this replaces the built-in JSON parsing entirely, and its result is
     * returned unchanged.
     */
    public interface EnhancedCreateJsonAd {
        Ad createAd(Context context, String baseUrl, String data);
    }

    public static enum AdType {
        NONE,
        STANDARD,
        BANNER,
        HTML;
        
        /**
         * Matching ignores case, so "banner" gives BANNER; null gives NONE, and an unknown name
         * makes valueOf throw IllegalArgumentException, which parseAd catches.
         */
        public static AdType fromName(String s) {
            if ( s != null ) {
                return AdType.valueOf(s.toUpperCase());
            } else {
                return NONE;
            }
        }
    }
    public AdType adType;
    protected String imageUrl;
    protected String line1;
    protected String line2;
    protected String publisher;   // as-is string
    
    /**
     * Set only by parseAd, and not restored by deserialization.
     */
    protected transient Context context;
    /**
     * width, height and backgroundColor are written by the create*View methods just before a view
     * is built.
     */
    protected transient int width;
    protected transient int height;
    protected transient int backgroundColor;
    /**
     * When non-null, this replaces cacheKey as the input to the cache-file hash.
     */
    volatile String hashSource = null;/** Cache only */
    
    /**
     * Keyed by the requested decode size; being transient, it is rebuilt in readObject.
     */
    private transient WeakHashMap<Integer, Bitmap> bitmapCache = new WeakHashMap<Integer, Bitmap>();    
    
    public String getUrl() {
        return url;
    }
        
    public final String getCacheKey() {
        return cacheKey;
    }
    
    /**
     * The shared fields are set before the view is built because the view reads them from this ad;
     * a later create call on the same ad overwrites them.
     */
    public final View createStandardView(Context context, int width, int height, int backgroundColor) {
        this.width = width;
        this.height = height;
        this.backgroundColor = backgroundColor;
        return new NetAdStandardAdView(context, this);
    }
    
    
    public final View createBannerView(Context context, int width, int height, int backgroundColor) {
        this.width = width;
        this.height = height;
        this.backgroundColor = backgroundColor;
        return new NetAdBannerAdView(context, this);
    }
    
    public final View createHtmlView(Context context, int width, int height, int backgroundColor) {
        this.width = width;
        this.height = height;
        this.backgroundColor = backgroundColor;
        return new NetAdHtmlAdView(context, this);
    }
    
    /**
     * Returns true whenever a package name can be read, even on a mismatch, and false only when
     * the package manager gives none.
     */
    public final boolean checkPackageName(Context context) {
        String pkg = AdManager.getPackageName(context);
        if ( pkg != null ) {
            if ( !this.applicationName.equals(pkg) ) {
                android.util.Log.e("PUBLIS", "Unknown package " + pkg);
            }
            // A mismatch is only logged.
            return true;
        } else {
            android.util.Log.e("PUBLIS", "Can not get application name from package manager.");            
        }
        return false;
    }
    
    /**
     * Returns null (via empty) for null data or baseUrl, bad JSON, an unknown type or any missing
     * required key. The "type" key defaults to "standard". STANDARD needs url, line1 and line2,
     * with image_url optional; BANNER needs url and image_url; HTML needs url; all three need
     * application and publisher. Example: {"type":"Banner", "url", "image_url", "application",
     * "publisher"} gives a BANNER ad with null line1 and line2.
     */
    public static Ad parseAd(Context context, String baseUrl, String data, EnhancedCreateJsonAd createAd) {
        if ( data == null || baseUrl == null ) return Ad.empty();
        if ( createAd != null ) {
            return createAd.createAd(context, baseUrl, data);
        }
        try {
            JSONObject json = new JSONObject(data);
            String adtypeString = "standard";
            if ( json.has("type") ) {
                adtypeString = json.getString("type");
            }
            if ( adtypeString == null ) {
                android.util.Log.e("PUBLIS", "Can not get adtype.");            
                return Ad.empty();
            }
            AdType adtype;
            try {
                adtype = AdType.fromName(adtypeString);
            } catch (IllegalArgumentException ex) {
                android.util.Log.e("PUBLIS", "Unknown adtype.");            
                return Ad.empty();
            }
            catch (NullPointerException ex) {
                ex.printStackTrace();
                return Ad.empty();
            }            
            String url;
            String imageUrl;
            String line1;
            String line2;
            if ( adtype == AdType.STANDARD ) {
                url = json.getString("url");
                imageUrl = json.has("image_url") ? json.getString("image_url") : null;
                line1 = json.getString("line1");
                line2 = json.getString("line2");
            } else if ( adtype == AdType.BANNER ) {
                url = json.getString("url");
                imageUrl = json.getString("image_url");
                line1 = null;
                line2 = null;
            } else if ( adtype == AdType.HTML ) {
                url = json.getString("url");
                imageUrl = null;
                line1 = null;
                line2 = null;
            } else {
                android.util.Log.e("PUBLIS", "Unknown adtype.");            
                return Ad.empty();
            }

            String application = json.getString("application");
            String publisher = json.getString("publisher");
            
            NetAd.isReady();
            // Check application name.
            if ( application != null ) {
                // The context is kept so loadBitmap can open assets; cacheKey gets the base URL,
                // which ties the cache file to the request URL.
                Ad ad = new Ad();
                ad.context = context;
                ad.cacheKey = baseUrl;
                ad.adType = adtype;
                ad.applicationName = application;
                ad.publisher = publisher;
                ad.url = url;
                ad.imageUrl = imageUrl;
                ad.line1 = line1;
                ad.line2 = line2;
                return ad;
            } else {
                android.util.Log.e("PUBLIS", "Can not get application name from NetAd.");            
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return Ad.empty();
    }
    

    /**
     * Decodes at size 30 (memoized under that key), so a true result means the image can be
     * decoded.
     */
    public final boolean hasImage() {
        return getBitmap(30) != null;
    }
    
    /**
     * A null load is still stored. The next call finds the key, drops the null entry and loads
     * again, so a missing image is retried on every call.
     */
    public final Bitmap getBitmap(int reqSize) {
        synchronized(Ad.class) {
            Bitmap b;
            if ( bitmapCache.containsKey(reqSize) ) {
                b = bitmapCache.get(reqSize);
                if ( b != null ) return b;
                else bitmapCache.remove(reqSize);
            }
            
            b = loadBitmap(reqSize);
            bitmapCache.put(reqSize, b);
            return b;
        }
    }
    
    /** Non-async file I/O */
    public final boolean saveToCache(InputStream input) {
        synchronized(Ad.class) {
            boolean success = false;
            String cachePath = getCacheFilePath();
            FileOutputStream output = null;
            int BUF_SIZE = 50 * 1024;
            byte[] buffer = new byte[BUF_SIZE];
            try {
                output = new FileOutputStream(cachePath);
                int n;
                // Stops when read returns 0 or -1.
                while ( (n = input.read(buffer)) > 0 ) {
                    output.write(buffer, 0, n);
                }
                success = true;
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if ( output != null ) {
                    try {
                        output.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Runs even after a failed write, so a partial file that cannot be decoded is
                // deleted and false is returned.
                if ( !this.hasImage() ) {
                    success = false;
                    // Remove file if it was broken
                    File f = new File(cachePath);
                    if ( !f.isDirectory() && f.exists() ) {
                        f.delete();
                    }
                }
            }
            return success;
        }
    }

    
    /**
     * The MD5 input is hashSource if set, otherwise cacheKey, taken as platform-default-charset
     * bytes. Each digest byte is appended through Integer.toHexString to form the cache file name.
     * It returns null when both inputs are null or MD5 is unavailable.
     */
    private String computeHash() {
        if ( hashSource == null && this.cacheKey == null ) {
            return null;
        }
        byte[] hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if ( hashSource == null ) {
                hash = md.digest(cacheKey.getBytes());
            } else {
                hash = md.digest(hashSource.getBytes());
            }
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return null;
        }
        StringBuilder hexString = new StringBuilder(hash.length * 2);
        int n = hash.length;
        for ( int i = 0; i < n; ++i ) {
            hexString.append(Integer.toHexString(hash[i]));
        }
        return hexString.toString();
    }
    
    /**
     * The cache file sits in the same directory as the config file, e.g. a config at
     * /x/files/adconfig.plist gives /x/files/<hash>. Calling Config.getInstance loads the config
     * if it is not loaded yet.
     */
    private String getCacheFilePath() {
        String hashchars = computeHash();
        if ( hashchars != null ) {
            return new File(Config.getInstance().path).getParent() + File.separatorChar + hashchars;
        } else {
            return null;
        }
    }
    
    private static void closeQuietly(InputStream in) {
        if ( in != null ) {
            try {
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private Bitmap loadBitmap(int reqSize) {
        if ( imageUrl == null ) {
            return null;
        }
        
        Uri uri = Uri.parse(imageUrl);
        Bitmap b = null;
        if ( uri != null && uri.getScheme() != null && uri.getScheme().equals("file") ) {
            String path = uri.getPath();
            String prefix = "/android_assets/";
            if ( path.startsWith(prefix) ) {
                path = path.substring(prefix.length());
                InputStream input = null;
                InputStream input2 = null;
                try {
                    // BitmapUtils.decodeStreams takes two separate streams over the same data, so
                    // the asset is opened twice; both are closed in finally.
                    input = context.getAssets().open(path);
                    input2 = context.getAssets().open(path);
                    b = BitmapUtils.decodeStreams(input, input2, reqSize);
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    closeQuietly(input);
                    closeQuietly(input2);
                }
            }
        } else {
            String cachePath = getCacheFilePath();
            if ( cachePath != null ) {
                b = BitmapUtils.decodeFile(cachePath, reqSize);
            }
        }
        return b;
    }
    
    /**
     * Fields are written in a fixed order that readObject must follow exactly.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(adType);
        out.writeObject(applicationName);
        out.writeObject(url);
        out.writeObject(publisher);
        out.writeObject(imageUrl);
        out.writeObject(line1);
        out.writeObject(line2);
        out.writeObject(cacheKey);
        out.writeObject(hashSource);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        adType = (AdType)in.readObject();
        applicationName = (String)in.readObject();
        url = (String)in.readObject();
        publisher = (String)in.readObject();
        imageUrl = (String)in.readObject();
        line1 = (String)in.readObject();
        line2 = (String)in.readObject();
        cacheKey = (String)in.readObject();
        /** Cache only */
        hashSource = (String)in.readObject();
        // transient values: bitmapCache
        bitmapCache = new WeakHashMap<Integer, Bitmap>();
    }
    
    private static final long serialVersionUID = -984873595967800210L;

    /**
     * Every failure path of parseAd ends here, so callers must treat null as "no ad".
     */
    public static Ad empty() {
        return null;
    }
}
