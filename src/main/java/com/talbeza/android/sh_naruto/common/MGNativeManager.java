package com.talbeza.android.sh_naruto.common;

/**
 * Static access to the "mgv" native library. One native instance is shared by all callers and
 * counted through acquire and release. Every method that changes the count is synchronized on the
 * class, so count updates never interleave.
 */
public class MGNativeManager {

	/** ネイティブ側インスタンスの参照カウント */
	private static int refCount = 0;

	static {
		// MGVSDKのJNI等を読み込み
		System.loadLibrary("mgv");
	}
	
	/**
	 * Only static members, so the class is never instantiated.
	 */
	private MGNativeManager() {}
	
	/**
	 * Only the call that takes the count from 0 to 1 initializes the native side, and raw contents
	 * are switched off straight after. Later calls only add to the count.
	 */
	public synchronized static void acquire() {
		refCount += 1;
		if (refCount > 1) {
			return;
		}
		nativeMGVInitialize();
        nativeSetRawContents(false);
	}
	
	/**
	 * Finalizes only when the count drops from 1 to 0. Example: acquire, acquire, release, release
	 * gives 1, 2, 1, 0, with one finalize at the end. A release with no matching acquire drives
	 * the count to -1, which is reset to 0 without finalizing.
	 */
	public synchronized static void release() {
		refCount -= 1;
		if (refCount > 0) {
			return;
		}
		if (refCount < 0) {
			refCount = 0;
			return;
		}

        nativeMGVFinalize();
	}
	
	/**
	 * A null input returns null without touching the native instance. acquire runs inside the try,
	 * so the finally always balances it. An OutOfMemoryError during decryption gives null instead
	 * of propagating.
	 */
	public synchronized static byte[] decryptContent(byte[] contentsData){
		if( contentsData == null) {
			return null;
		}
		try {
	    	acquire();
			return nativeDecryptContentData(contentsData);
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			release();
		}
	}
	/**
	 * 暗号化されたデータを MGVSDK で復号.<br>
	 * 
	 * @param contentsData 暗号化されたデータ.<br>
	 * @param aesKey AES暗号鍵.<br>
	 * @param aesIv AES 初期ベクター.<br>
	 * @return 復号されたデータ.<br>
	 */
	public synchronized static byte[] decryptContentWithKeys(byte[] contentsData, byte[] aesKey, byte[] aesIv) {

		// aesIv is not checked here and is passed to the native call as given, even when null.
		if( null == contentsData || null == aesKey) {
			return null;
		}
		try {
	    	//	MGVSDK インスタンス生成
	    	acquire();
			return nativeDecryptContentData(contentsData, aesKey, aesIv);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally {
			//	MGVSDK インスタンス解放
			release();
		}
	}

	/**
	 * 暗号化されたデータを MGVSDK で復号.<br>
	 * 
	 * @param contentsData 暗号化されたデータ.<br>
	 * @return 復号に成功した場合は true, 失敗した場合は false.<br>
	 */
	public synchronized static boolean decryptContentWithCredentials(byte[] contentsData, byte[] equipmentId, String userId, String password) {

		// There are no null checks here: every argument goes straight to the native call. An
		// OutOfMemoryError gives false, the same result as a failed decryption.
		try {
	    	//	MGVSDK インスタンス生成
	    	acquire();
			return nativeDecryptContentData(contentsData, equipmentId, userId, password);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return false;
		} finally {
			//	MGVSDK インスタンス解放
			release();
		}
	}

	/**
	 * AES で暗号化されたデータを MGVSDK で復号.<br>
	 * 
	 * @param contentsData 暗号化されたデータ.<br>
	 * @param aesKey AES暗号鍵.<br>
	 * @param aesIv AES 初期ベクター.<br>
	 * @return 復号されたデータ.<br>
	 */
	public synchronized static byte[] decryptAesContent(byte[] contentsData, byte[] aesKey, byte[] aesIv) {

		if( null == contentsData || null == aesKey) {
			return null;
		}

		try {
	    	//	MGVSDK インスタンス生成
	    	acquire();
			return nativeDecryptAESContentData(contentsData, aesKey, aesIv);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally {
			//	MGVSDK インスタンス解放
			release();
		}
	}

	/**
	 * The pane setters neither acquire nor release. They act on whatever native instance exists
	 * when they are called.
	 */
	public synchronized static int setSimplePaneData(byte[] pane, int size) {
		return nativeSetSimplePaneEncrypted(pane, size);
	}
	
	public synchronized static int notifyUpdateWidePane(int type) {
		return nativeNotifyUpdateWidePane(type);
	}

	public synchronized static int setWidePaneData(byte[] pane, int size) {
		return nativeSetWidePaneEncrypted(pane, size);
	}
	
	public synchronized static int setWidePaneRaw(byte[] data, int size) {
		return nativeSetWidePane(data, size);
	}

	/**
	 * MGV コンテンツのレイヤー情報読み込み(平文コンテンツ)
	 */
	public synchronized static int setCommonPaneRaw(byte[] pane, int size) {
		return nativeSetCommonPane(pane, size);
	}

	/**
	 * MGV コンテンツのレイヤー情報読み込み(暗号コンテンツ)
	 */
	public synchronized static int setCommonPaneData(byte[] pane, int size) {
		return nativeSetCommonPaneEncrypted(pane, size);
	}

	public synchronized static int setSlidePaneData(byte[] pane, int size) {
		return nativeSetSlidePaneEncrypted(pane, size);
	}

	/**
	 * 現在ページ状態取得(ページ番号)
	 * @return ページ番号.<br>
	 */
	public static int getCurrentPage() {
		return nativeGetCurrentPage();
	}

	/**
	 * 現在ページを指定のページ番号に手動で設定する
	 * @param page [in] 設定するページ番号<br>
	**/
	public static void setCurrentPage(int page) {
		nativeSetCurrentPage(page);
	}

	public static int getWidePaneScale() {
		return nativeGetWidePaneScale();
	}

	/**
	 * WidePane 状態取得(最小の縮小サイズ)
	 */
	public static int getWidePaneMinScale() {
		return nativeGetWidePaneMinScale();
	}

	/**
	 * 指定のスケールに手動で設定する
	 * @param scale [in] ScaleX の値(整数)<br>
	**/
	public static void setWidePaneScaling(int scale) {
		nativeSetWidePaneScaling(scale);
	}

	/**
	 * 指定のスケールに手動で設定する（開始位置）
	 * @param scale [in] ScaleX の値(整数)<br>
	**/
	public static void startWidePaneScaling(int scale) {
		nativeStartWidePaneScaling(scale);
	}

	/**
	 * 指定のスケールに手動で設定する（終了位置）
	 * @param scale [in] ScaleX の値(整数)<br>
	**/
	public static void finishWidePaneScaling(int scale) {
		nativeFinishWidePaneScaling(scale);
	}
	
	/**
	 * 表示モードを設定する
	 * @param viewMode [in] ViewMode<br>
	 * @return true:成功 false:失敗
	 **/
	 public synchronized static boolean setViewMode(int viewMode) {
		// Only a native result of 0 counts as success; any other code becomes false.
		int result = nativeSetViewMode(viewMode);
		return (result == 0);
	}
	
	private native static void nativeMGVInitialize();

	private native static void nativeMGVFinalize();

	/**
	 * Public, so callers can change the raw setting themselves. acquire sets it to false whenever
	 * the instance is first created.
	 */
	public native static int nativeSetRawContents(boolean contentIsRaw);

	private native static byte[] nativeDecryptContentData(byte[] contentsData);

	private native static byte[] nativeDecryptContentData(byte[] contentsData, byte[] aesKey, byte[] aesIv);

	private native static boolean nativeDecryptContentData(byte[] contentsData, byte[] equipmentId, String userId, String password);

	private native static byte[] nativeDecryptAESContentData(byte[] contentsData, byte[] aesKey, byte[] aesIv);

	private native static int nativeSetSimplePaneEncrypted(byte[] pane, int size);
	
	
	private native static int nativeNotifyUpdateWidePane(int type);

	private native static int nativeSetWidePaneEncrypted(byte[] pane, int size);

	private native static int nativeSetWidePane(byte[] pane, int size);

	/**
	 * MGVDK にレイヤー情報読み込み（平文コンテンツ）
	 * @param pane 実際にデータを入れた配列
	 * @param size 配列サイズ
	 */
	private native static int nativeSetCommonPane(byte[] pane, int size) ;

	/**
	 * MGVDK にレイヤー情報読み込み（暗号化コンテンツ）
	 * @param pane 実際にデータを入れた配列
	 * @param size 配列サイズ
	 */
	private native static int nativeSetCommonPaneEncrypted(byte[] pane, int size) ;

	private native static int nativeSetSlidePaneEncrypted(byte[] pane, int size) ;

	public native static int nativeSetIndexPaneEncrypted(byte[] pane, int size);

	public native static int nativeSetIndexTitlePaneEncrypted(byte[] pane, int size);

	/**
	 * 現在ページ状態取得(ページ番号)
	 * @return ページ番号.<br>
	 */
	private native static int nativeGetCurrentPage() ;

	/**
	 * 現在ページを指定のページ番号に手動で設定する
	 * @param page [in] 設定するページ番号<br>
	**/
	private native static void nativeSetCurrentPage(int page);

	private native static int nativeGetWidePaneScale() ;

	/**
	 * WidePane 状態取得(最小の縮小サイズ)
	 */
	private native static int nativeGetWidePaneMinScale() ;

	/**
	 * 指定のスケールに手動で設定する
	 * @param scale [in] ScaleX の値(整数)<br>
	**/
	private native static void nativeSetWidePaneScaling(int scale);

	/**
	 * 指定のスケールに手動で設定する（開始位置）
	 * @param scale [in] ScaleX の値(整数)<br>
	**/
	private native static void nativeStartWidePaneScaling(int scale);

	/**
	 * 指定のスケールに手動で設定する（終了位置）
	 * @param scale [in] ScaleX の値(整数)<br>
	**/
	private native static void nativeFinishWidePaneScaling(int scale);

	/**
	 * 表示モードを設定する
	 * @param viewMode [in] ViewMode<br>
	 * @return 0:成功
	 **/
	private native static int nativeSetViewMode(int viewMode);

	/**
	 * GL 画像を設定する
	 * @param rgbs [in] RGBデータ
	 * @param width [in] 幅
	 * @param height [in] 高さ
	 * @param alpha [in] アルファ値
	**/
	public native static void nativeSetGLStamp(int[]rgbs, int width, int height, int alpha);
	
	/**
	 * GL 画像を設定する(HATCH)
	 * @param rgbs [in] RGBデータ
	 * @param width [in] 幅
	 * @param height [in] 高さ
	 * @param alpha [in] アルファ値
	**/
	public native static void nativeSetGLHatch(int[]rgbs, int width, int height, int alpha);

	public native static void nativeSetKeyEvent(int tap, int text);
	
	public native static void nativeWaitPaneEncryptedFinished();

	public native static boolean nativeIsLoadingCommonPane();

	public native static boolean nativeIsLoadingIndexTitlePane();

	public native static int nativeCleanUpAllPane();
	
	public native static boolean nativeIsAvailableLayerOnload(int viewMode);

	public native static void nativeInitGLHatch(int max);
	
	public native static void nativeInitGLStamp(int max);

	public native static void nativeLayerViewFinishShowIcon();
	
	public native static boolean nativeLayerViewSetLayerItems(Object[] layerInfo, int infoSize);
	
	public native static void nativeLayerViewClearLayerItems();
	
	public native static int nativeLayerViewWakeUp();

    /**
     * 座標変換: x 座標をネイティブからディスプレイ上の座標に変換する
     */
    public native static int nativeTransformXCoordinateNative2Display(int x_native);

    /**
     * 座標変換: x 座標をディスプレイからネイティブの座標に変換する
     */
    public native static int nativeTransformXCoordinateDisplay2Native(int x_display);

    /**
     * 座標変換: y 座標をネイティブからディスプレイ上の座標に変換する
     */
    public native static int nativeTransformYCoordinateNative2Display(int y_native);

    /**
     * 座標変換: y 座標をディスプレイからネイティブの座標に変換する
     */
    public native static int nativeTransformYCoordinateDisplay2Native(int y_display);

    /**
     * 座標変換: wh をネイティブからディスプレイ上の値に変換する
     */
    public native static int nativeTransformWHCoordinateNative2Display(int wh_native);

	public native static void nativeSetPreference(Object preference);

	public native static void nativeReceiveRequestIndexView(int num);

	public native static void nativeReceiveRequestSlideView(int num);

	public native static void nativeReceiveRequestWideView(int num, boolean isChangeSize);

	public native static void nativeReceiveRequestSimpleView(int num, boolean isLeft, boolean isFirst);
	
	public native static void nativeSimpleViewScrollLeft();

	public native static void nativeSimpleViewScrollRight();

	public native static boolean nativeSetSlideContent(int index, int x_native, int y_native, boolean isContents, int width, int height, int bitmapinfo, int bitmapinfo_width);

	public native static int nativeGetEventTargetPage(int pagenum);

	public native static int nativeGetRequestIndexView();
	
	public native static int nativeGetRequestSlideView();
	
	public native static boolean nativeIsDoMotionX();
	
	public native static int nativeGetSimpleViewWidth();
	public native static int nativeGetSimpleViewHeight();
	
	public native static int nativeGetViewMode();
	
	public native static void nativeNotifyLowMemory(int isSystemAPI, int desSize);

	interface ChangedViewModeListener {}

}
