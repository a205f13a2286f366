/*
 * Describes which store screen a fragment should show, and carries the values copied into the
 * BuildViewInfo used to build it. A subclass calls the protected constructor with a screen type
 * and a list creation type. createViewInfo then creates a BuildViewInfo from the context and
 * managers and fills it through applyTo. screenType is not copied; StoreFragment reads it directly
 * when calling StoreViewBuilder.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;

import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.sync.SyncManager;

import java.util.Comparator;

/**
 * {@link StoreFragment}がViewの作成を行うときに用いる情報を持つクラスです。
 * サブクラスも同様にこのクラスのフィールドの設定手順にしたがってフィールドを設定してください。
 */
public class StoreFragmentInfo {
	
	/** どの画面を読み込みにいくかを表すための値 */
	final StoreConfig.StoreScreenType screenType;
	/** リストView作成時に用いる */
	private final StoreContentsArrayListCreater.ListCreateType listCreateType;
	/** 検索文字列 */
	private final Object searchString;
	/** 汎用的に使われる可能性があるので作っておく */
	private final Object extraObject;
	/** ソート用Comparator */
	private final Comparator<MGOnlineContentsListItem> comparator;
	/** 汎用的に使われる可能性があるので作っておく */
	private final String extraString;
	/** 汎用的に使われる可能性があるので作っておく */
	private final String extraString2;
	/** WebView再読み込み用Button動作のためのリスナー */
	private final StoreWebView.WebViewExtendReloadButtonListener webViewReloadButtonListener;

	/**
	 * {@link StoreConfig.StoreScreenType}とリストグループ創設時のタイプは必ず指定してフィールドを生成してもらいたいので
	 * 引数をもつプロテクテッドコンストラクタとします。
	 * @param screenType{@link #screenType}参照
	 * @param listCreateType {@link #listCreateType}参照
	 */
	protected StoreFragmentInfo(StoreConfig.StoreScreenType screenType, StoreContentsArrayListCreater.ListCreateType listCreateType) {
		// Every field besides screenType and listCreateType is set to null here. Because the
		// fields are private and final, they keep those values for the life of the instance.
		this.screenType = screenType;
		this.listCreateType = listCreateType;
		this.searchString = null;
		this.extraObject = null;
		this.comparator = null;
		this.extraString = null;
		this.extraString2 = null;
		this.webViewReloadButtonListener = null;
	}
	
	/**
	 * このインスタンスのフィールドをもとに、{@link StoreViewBuilder.ViewBuilder#build(StoreViewBuilder.BuildViewInfo)}に渡すための
	 * {@link StoreViewBuilder.BuildViewInfo}を作成して返します。
	 * 引数に渡されたContextをBuildViewInfoに渡して生成します。
	 * @param baseContext
	 * @param dlmgr
	 * @param flmgr
	 * @param dbmgr
	 * @param cmgr
	 * @param dlsmgr
	 * @param tskmgr
	 * @param networkConnection
	 * @param accmgr
	 * @param smgr
	 * @param coinManager
	 * @return
	 */
	public StoreViewBuilder.BuildViewInfo createViewInfo(Context baseContext, MGDownloadManager dlmgr, MGFileManager flmgr,
			MGDatabaseManager dbmgr, MGPurchaseContentsManager cmgr, MGDownloadServiceManager dlsmgr,
			MGTaskManager tskmgr, NetworkConnection networkConnection, MGAccountManager accmgr, SyncManager smgr,
			CoinManager coinManager) {
		// The context and managers go through the BuildViewInfo constructor, and applyTo then adds
		// this object's own fields.
		StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(baseContext,
				dlmgr, flmgr, dbmgr, cmgr, dlsmgr, tskmgr, networkConnection, accmgr, smgr, coinManager);
		// applyTo runs right after construction. A caller that later sets deviceId or title on the
		// returned info therefore writes after these copies and is not overwritten.
		applyTo(info);
		return info;
	}
	
	/**
	 * 自身のフィールドをもとに、引数に渡された{@link StoreViewBuilder.BuildViewInfo}のインスタンスフィールドに値を設定します。
	 * @param buildViewInfo
	 */
	protected final void applyTo(StoreViewBuilder.BuildViewInfo buildViewInfo) {
		// Each assignment overwrites the target field, null included, so a value set on
		// buildViewInfo before this call is lost for these seven fields.
		buildViewInfo.listCreateType = this.listCreateType;
		buildViewInfo.searchString = this.searchString;
		buildViewInfo.extraObject = this.extraObject;
		buildViewInfo.comparator = this.comparator;
		buildViewInfo.webViewReloadButtonListener = this.webViewReloadButtonListener;
		buildViewInfo.extraString = this.extraString;
		buildViewInfo.extraString2 = this.extraString2;
	}
}
