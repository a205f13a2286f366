/*
 * Process-wide key/value store: a Hashtable that is Java-serialized to one file. setStoragePath
 * fixes the file location once, and getInstance loads the table from that file on first use. If
 * loading fails, it deletes the file and starts from an empty table. putValue stores a non-null
 * pair and rewrites the whole file at once, which only succeeds when every stored value is
 * serializable. Ad puts its image cache files in the same directory.
 */
package com.talbeza.netad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class Config extends Hashtable {
    public static String path;
    private Config() {
    }
    private static Config instance;
    /**
     * Returns false once any path is set, including the fallback path that getInstance assigns.
     * Calling getInstance before this therefore locks in the fallback.
     */
    public synchronized static boolean setStoragePath(String path) {
        if ( Config.path != null ) return false;
        Config.path = path;
        return true;
    }
    public synchronized static Config getInstance() {
        if ( instance != null ) {
            return instance;
        }
        
        // Fallback used when getInstance runs before any setStoragePath call.
        if ( path == null ) {
            path = "/data/data/com.talbeza.android.sh_naruto/adconfig.plist";
        }
        
        Config config = loadFromFile();
        if ( config == null ) {
            // Removes an unreadable file; when no file exists, delete just returns false.
            new File(path).delete();
            instance = new Config();
        } else {
            instance = config;
        }
        return instance;
    }
    /**
     * Any failure to open, read or cast, including a missing file, yields null; a failure while
     * closing also throws away a table that was already read.
     */
    private static Config loadFromFile() {
        FileInputStream fin = null;
        ObjectInputStream oin = null;
        Config config = null;
        try {
            fin = new FileInputStream(path);
            oin = new ObjectInputStream(fin);
            config = (Config)oin.readObject();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if ( oin != null ) {
                    oin.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                config = null;
            }
            try {
                if ( fin != null ) {
                    fin.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                config = null;
            }
        }
        return config;
    }

    /**
     * Hashtable.get throws NullPointerException on a null key, so that case returns null instead.
     */
    public final Object getValue(String key) {
        Object value = null;
        try {
            value = this.get(key);
        } catch (NullPointerException ex) {
            ;
        }
        if ( value == null ) {
            return null;
        } else {
            return value;
        }
    }
    
    /**
     * Returns false only for a null key or value, which Hashtable rejects; a failed save is logged
     * and still returns true.
     */
    public final boolean putValue(String key, Object value) {
        if ( key == null ) return false;
        if ( value == null ) return false;
        this.put(key, value);
        try {
            saveToFile();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return true;
    }
    /**
     * Locks the same Config.class monitor as the static synchronized methods. Open and write
     * errors propagate to putValue after the streams are closed; close errors only make the result
     * false.
     */
    private boolean saveToFile() throws FileNotFoundException, IOException {
        synchronized (Config.class) {
            boolean success = true;
            FileOutputStream fout = null;
            ObjectOutputStream oout = null;        
            try {
                fout = new FileOutputStream(path);
                oout = new ObjectOutputStream(fout);
                oout.writeObject(this);
            } finally {
                try {
                    if ( oout != null ) {
                        oout.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    success = false;
                }
                try {
                    if ( fout != null ) {
                        fout.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    success = false;
                }
            }
            return success;        
        }
    }
}
