/*
 * Keeps the app's settings in one key/value table shared across the process. The table is read
 * from a serialized file on first use and is written back only when saveConfig is called.
 * getInstance builds it once under the class lock, falling back first to the older settings class
 * and then to an empty table. The typed getters return the caller's default for a missing key, and
 * null or false for a value of another type.
 */
package com.talbeza.android.ibunko;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.SLIM;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * コンフィグクラスです。
 * シングルトンにつきgetInstanceにて取得してください。
 * 本クラスはプリミティブ型を受け取りません。
 */
public class Config extends Hashtable<Object, Object> {
	/**
	 * Changing this stops stored files from deserializing; loadConfig then logs them as invalid
	 * and getInstance starts from an empty table.
	 */
	private static final long serialVersionUID = 1L;
	private static final String configPath = SLIM.dataDirectory + "config.plist";
	/**
	 * Volatile so the double-checked null test in getInstance only ever sees a fully built table.
	 */
	private static volatile Config instance = null;

	/**
	 * Configのインスタンスを取得します。
	 * インスタンスが存在しない場合、ファイルから読み取りを試みます。
	 * @return Configのインスタンス
	 */
	public static Config getInstance() {
		if (instance == null) {
			synchronized (Config.class) {
				if (instance == null) {
					instance = loadConfig();
					if (instance == null) {
						instance = new Config();
					}
					// Runs on every fresh build, including after saveConfig has dropped the
					// singleton; the value stays in memory only until the next save.
					instance.setIfChanged("IsSmartPhone", Boolean.TRUE);
				}
			}
		}
		return instance;
	}

	private Config() {
	}

	/**
	 * Hashtable.get throws NullPointerException for a null key; catching it makes a null key
	 * return defaultVal, just like a missing one.
	 */
	public final Object getObject(String key, Object defaultVal) {
		Object value;
		try { 
			value = get(key);
		} catch (java.lang.NullPointerException e) {
			value = null;
		}
		if (value == null) {
			return defaultVal;
		} else {
			return value;
		}
	}

	public final boolean setIfChanged(String key, Object val) {
		if (((key == null) || (val == null))) {
			return false;
		}
		Object fromThisConfig = null;
		try {
			fromThisConfig = get(key);
		} catch (NullPointerException e) {
		}
		// Compares by reference: Boolean.TRUE is one shared object, so a second call from
		// getInstance returns false, while an equal but distinct object is stored again and
		// returns true.
		if (fromThisConfig == val) {
			return false;
		} else {
			put(key, val);
			return true;
		}
	}

	public final String getString(String key, String defaultval) {
		try {
			// A stored value of another type gives null, not defaultval; for example, an Integer 5
			// stored under the key returns null here.
			return (String) getObject(key, defaultval);
		} catch (ClassCastException e) {
			return null;
		}
	}

	public final Integer getInteger(String key, Integer defaultval) {
		try {
			return (Integer) getObject(key, defaultval);
		} catch (ClassCastException e) {
			return null;
		}
	}

	public final boolean getBoolean(String key, Boolean defaultval) {
		try {
			return ((Boolean) getObject(key, defaultval)).booleanValue();
		} catch (ClassCastException e) {
			return false;
		}
	}

	public final ArrayList<?> getArrayList(String key) {
		try {
			return (ArrayList<?>) getObject(key, null);
		} catch (ClassCastException e) {
			return null;
		}
	}

	private static Config loadConfig() {
		Config conf = null;
		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		ObjectInputStream objectInputStream = null;
		boolean loadOldConfig = false;
		// A missing file leaves conf null without logging; any other failure except a class
		// mismatch is logged and also gives null.
		try {
			fileInputStream = new FileInputStream(configPath);
			bufferedInputStream = new BufferedInputStream(fileInputStream);
			objectInputStream = new ObjectInputStream(bufferedInputStream);
			conf = (Config) objectInputStream.readObject();
		} catch (FileNotFoundException e) {
			// コンフィグファイルが無い場合は何もしない
		} catch (ClassCastException e) {
			// ファイルに旧クラスのConfigが保存されている場合
			loadOldConfig = true;
			Log.w("PUBLIS", "Config#initConfig() load old Config because Config is not found");
		} catch (Exception e) {
			Log.w("PUBLIS", "Config#initConfig() invalid Config file");
		} finally {
			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					// Any failed close discards what was read, so getInstance falls back to an
					// empty table.
					conf = null;
				}
			}
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					conf = null;
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					conf = null;
				}
			}
		}
		// The file held some other serializable class, so it is reread from the start as the older
		// settings class and its entries are copied into a new Config.
		if (loadOldConfig) {
			try {
				fileInputStream = new FileInputStream(configPath);
				bufferedInputStream = new BufferedInputStream(fileInputStream);
				objectInputStream = new ObjectInputStream(bufferedInputStream);
				com.talbeza.android.sh_naruto.viewer.common.Config oldConfig =
						(com.talbeza.android.sh_naruto.viewer.common.Config) objectInputStream.readObject();
				conf = new Config();
				conf.putAll(oldConfig);
			} catch (Exception e) {
				// 旧コンフィグも読み込めなかった場合
				Log.w("PUBLIS", "Config#initConfig() generate Config because old Config is not found");
				conf = null;
			} finally {
				if (objectInputStream != null) {
					try {
						objectInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						conf = null;
					}
				}
				if (bufferedInputStream != null) {
					try {
						bufferedInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						conf = null;
					}
				}
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						conf = null;
					}
				}
			}
		}
		return conf;
	}

	/**
	 * Writes the whole table over the file and returns false if opening, writing, flushing or
	 * closing fails.
	 */
	public final boolean saveConfig() {
		synchronized (Config.class) {
			boolean ret = true;
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				fos = new FileOutputStream(configPath);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(this);
				oos.flush();
			} catch (java.io.FileNotFoundException e) {
				e.printStackTrace();
				Log.e("PUBLIS", "Config#PWrite() " + e.getClass() + ":"
						+ ((e.getMessage() != null) ? e.getMessage() : ""));
				// Only a failed open drops the singleton, so the next getInstance rereads the file
				// instead of returning this object.
				instance = null;
				ret = false;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("PUBLIS", "Config#PWrite() " + e.getClass() + ":"
						+ ((e.getMessage() != null) ? e.getMessage() : ""));
				ret = false;
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
						e.printStackTrace();
						ret = false;
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
						ret = false;
					}
				}
			}
			return ret;
		}
	}

	@Override
	public void clear() {
		// Holds the same lock as saveConfig so the two cannot interleave; the result of delete is
		// ignored, so a file that survives is loaded again on the next fresh build.
		synchronized (Config.class) {
			super.clear();
			File f = new File(configPath);
			f.delete();
		}
	}
}
