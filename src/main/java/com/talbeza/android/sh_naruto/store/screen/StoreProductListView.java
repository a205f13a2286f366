/*
 * Shows a server-loaded product list chosen by a ListCreateType and a set of
 * ContentListLoadingParams, with optional custom error messages. The static factories wrap params
 * and message settings in StoreProductListViewFragmentInfo_V2, whose createViewInfo turns them
 * into a StoreProductListViewBuildInfo; PROGRESSIVE_VIEW_BUILDER then creates the view and runs
 * initViews, applyBuildInfo and loadContents in that order. applyBuildInfo copies the type, params
 * and custom info into the fields that createContentLoader and appendItems read, so it must run
 * before loading. For tag searches, each appended page triggers a search over the held items and
 * the adapter is refilled with the result.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG.TagGroupType;
import com.talbeza.android.sh_naruto.store.ContentsListAdapter;
import com.talbeza.android.sh_naruto.store.ContentsListBaseView;
import com.talbeza.android.sh_naruto.store.SearchConfig;
import com.talbeza.android.sh_naruto.store.SearchIndexContentsItem;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreContentsArrayListCreater.ListCreateType;
import com.talbeza.android.sh_naruto.store.StoreFragmentInfo;
import com.talbeza.android.sh_naruto.store.StoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.store.TagSearchItem;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.SearchUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * loadingParams starts null, so createContentLoader returns null until applyBuildInfo has stored
 * valid params.
 */
public class StoreProductListView
	extends ContentsListBaseView
{
	/**
	 * Unlike the tab builder, loading starts at once with the inherited defaultListener; an
	 * unacceptable type yields null before any view is made.
	 */
	public static final StoreViewBuilder.ViewBuilder PROGRESSIVE_VIEW_BUILDER = new StoreViewBuilder.ViewBuilder()
	{
		@Override
		public final StoreConfig.StoreScreenType getScreenType()
		{
			return StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW;
		}

		@Override
		public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo)
		{
			// 作成可能な ListCreateType かを判定する
			if (!StoreProductListView.isAcceptableType(buildViewInfo.listCreateType))
			{
				// 作成不可能な ListCreateType の場合
				Log.e("PUBLIS", "StoreProductListView::buildStoreScreen() unacceptable create type");
				return null;
			}

			// StoreScreenBaseView の生成
			StoreProductListView newView = new StoreProductListView(buildViewInfo);

			//ViewのInitialize
			newView.initViews();

			//コンテキストの適用
			newView.applyBuildInfo(buildViewInfo);

			// コンテンツの読み込み
			newView.loadContents(newView.defaultListener);

			return newView;
		}
	};

	/**
	 * リスト作成に利用するinfo
	 */
	protected ContentListLoadingParams loadingParams;

	/**
	 * コンテンツリストの画面表示をカスタマイズするベクター
	 */
	protected CustomizeProductListViewInfo customInfo;

	/**
	 * 指定タグで検索画面を表示するための info を生成する。
	 * タグ情報のみから FragmentInfo を作成する場合には、こちらを利用する
	 *
	 * @param screenType 作成する画面の種類
	 * @param tag タグ
	 * @param orders ソート順
	 * @param viewInfo リスト表示に関するカスタマイズ用
	 *
	 * @return 指定タグでの表示に利用する fragment info
	 */
	public static StoreFragmentInfo createTagSearchFragmentInfo(StoreConfig.StoreScreenType screenType,
			TagSearchItem tag, ServerContentListLoader.SortOrder[] orders,
			CustomizeProductListViewInfo viewInfo)
	{
		// The group type is fixed to SEARCH_LIST_ITEMS whatever group the tag itself carries, and
		// the raw tag text becomes the search wording.
		TagGroupType tagType = SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS;
		String tagWording = tag.rawTag;

		// The TagSearchItem itself is passed along as well; appendItems later looks for a
		// TagSearchItem in loadingParams.extra to decide whether to run the local search.
		ContentListLoadingParams loadingParams = new ContentListLoadingParams(tagType, tagWording, null, tag, orders);

		// 生成
		return new StoreProductListViewFragmentInfo_V2(
						screenType, ListCreateType.TAG_SEARCH_ITEM, loadingParams, viewInfo);
	}

	/**
	 * シリアルIDからFragmentを生成する
	 *
	 * @param screenType 表示方法の指定
	 * @param serialId シリアル作品のID
	 * @param orders ソート順の指定
	 * @param viewInfo リスト表示に関するカスタマイズ用
	 *
	 * @return 指定シリアルでの表示に利用する fragment info
	 */
	public static StoreFragmentInfo createSerialFragmentInfo(StoreConfig.StoreScreenType screenType, String serialId,
			ServerContentListLoader.SortOrder[] orders, CustomizeProductListViewInfo viewInfo)
	{

		// 指定シリアルのfragment を生成
		ContentListLoadingParams loadingParams = new ContentListLoadingParams(null, null, serialId, null, orders);

		// 生成
		return new StoreProductListViewFragmentInfo_V2(
						screenType, ListCreateType.SERIAL_ID, loadingParams, viewInfo);
	}

	public StoreProductListView(Context context)
	{
		super(context);
	}

	public StoreProductListView(final StoreViewBuilder.BuildViewInfo buildViewInfo)
	{
		super(buildViewInfo);
	}

	/**
	 * 引数の ListCreateType が作成可能なものかを判定
	 *
	 * @return 作成可能であれば true
	 */
	public static boolean isAcceptableType(final ListCreateType listType)
	{
		boolean accept = false;

		if (null == listType)
		{
			// ListCreateType の指定がなされていない場合
			Log.e("PUBLIS", "StoreProductListView::isAcceptableType() ListCreateType is null.");
			return accept;
		}

		// TAGGROUP, SERIES, AUTHOR, TAG_SEARCH_ITEM and SERIAL_ID fall through to the same accept;
		// any other constant is refused by the default branch.
		switch (listType)
		{
			case TAGGROUP: // タググループIDを使ってリストを作成
			case SERIES: // シリーズIDを使ってリストを作成
			case AUTHOR: // 著者IDを使ってリストを作成
			case TAG_SEARCH_ITEM: // タグを使ってリストを作成
			case SERIAL_ID: // シリアルIDでリストを作成
				accept = true;
				break;
			default:
				accept = false;
				break;
		}
		return accept;
	}

	/*
	 * コンテキストの適用
	 */
	@Override
	public final void applyBuildInfo(final StoreViewBuilder.BuildViewInfo buildViewInfo)
	{
		// フィールドにコピーする
		listType = buildViewInfo.listCreateType;

		// 作成可能な ListCreateType かを判定する
		if (!isAcceptableType(listType))
		{
			// 作成不可能な ListCreateType の場合
			Log.e("PUBLIS", "StoreProductListView::initStoreScreen() ListCreateType is invalid. : "
					+ listType);
		}

		// The cast requires the build info to be a StoreProductListViewBuildInfo; any other
		// subclass throws ClassCastException here, after listType has already been set.
		StoreProductListViewBuildInfo info = (StoreProductListViewBuildInfo) buildViewInfo;

		// 作成用ターゲットを取得し、べリファイする。
		loadingParams = info.loadingParams;
		// On missing or invalid params the method returns before customInfo and the parent's
		// applyBuildInfo run, and createContentLoader later returns null for the same params.
		if (null == loadingParams || !loadingParams.isValid())
		{
			Log.e("PUBLIS", "StoreProductListView::initStoreScreen() loading parameters are invalid.");
			return;
		}

		// カスタマイズ用のvectorを設定
		customInfo = info.errorInfo;

		// 親クラスに委譲
		super.applyBuildInfo(buildViewInfo);
	}

	/**
	 * {@link ContentsListAdapter}に表示するコンテンツのリストを生成するクラスを生成する。
	 *
	 * @param loadingSize
	 * @return 生成したコンテンツローダー。失敗した場合はnull
	 */
	@Override
	public final ServerContentListLoader createContentLoader(final int loadingSize)
	{
		// 作成用ターゲットが指定されていない場合
		if (null == listType)
		{
			Log.e("PUBLIS", "StoreProductListView::createServerContentListLoader() ListCreateType is not set");
			return null;
		}

		// 作成可能な ListCreateType かを判定する
		if (!isAcceptableType(listType))
		{
			// 作成不可能な ListCreateType の場合
			Log.e("PUBLIS", "StoreProductListView::createServerContentListLoader() ListCreateType is invalid. : "
					+ listType);
			return null;
		}

		// 作成用ターゲットを取得し、べリファイする。
		if (null == loadingParams || !loadingParams.isValid())
		{
			Log.e("PUBLIS", "StoreProductListView::createServerContentListLoader() ListCreateTarget is invalid");
			return null;
		}

		// SLIM_CONFIG.defaultPair is a raw Pair read as a TagGroupType and a String id; when it is
		// null the loader gets null for both group type and group id.
		final Pair defaultPair = SLIM_CONFIG.defaultPair;
		TagGroupType groupType = null;
		String groupId = null;
		if (null != defaultPair)
		{
			groupType = (TagGroupType) defaultPair.first;
			groupId = (String) defaultPair.second;
		}

		// loadingSize comes from the caller while the page size comes from the params; the loader
		// also receives this view and the inherited purchase contents manager.
		return new ServerContentsTagListLoader(context, purchaseContentsManager, this,
				loadingParams.tagGroupType, loadingParams.tag, groupType, groupId,
				loadingParams.tags, loadingParams.wording, loadingParams.sortOrders, loadingSize, loadingParams.pageSize);
	}

	/*
	 * アイテムを適用する
	 * タグ検索の場合は検索結果をアダプターに反映する。
	 */
	@Override
	public final void appendItems(final List<MGLightContentsListItem> contentItemList)
	{

		// Local search applies only when the type is TAG_SEARCH_ITEM and the params' extra is a
		// TagSearchItem; every other list appends exactly as the parent does.
		boolean tagList = false;
		if (null != listType && listType == ListCreateType.TAG_SEARCH_ITEM)
		{
			final Object extra = loadingParams.extra;
			if (null != extra && extra instanceof TagSearchItem)
			{
				tagList = true;
			}
		}

		if (!tagList)
		{
			// タグ検索では無い場合には親クラスと同じ処理を行う
			super.appendItems(contentItemList);
			return;
		}

		LinkedList<SearchIndexContentsItem> searchIndexList = null;

		// 対象リストの検索を掛ける
		final Object extra = loadingParams.extra;
		if (null != extra && extra instanceof TagSearchItem)
		{
			TagSearchItem tokenItem = (TagSearchItem) extra;
			// A tag group type equal to "01" searches by sort code ordered by tag count; any other
			// value searches by title with the comparator SearchConfig gives for that search type.
			if (tokenItem.tagGroupType.equals("01"))
			{
				// The search runs over the inherited contentsItems rather than over the page
				// passed in.
				searchIndexList = SearchUtils.searchOnlineContents(SearchConfig.SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE,
						tokenItem, contentsItems, SearchIndexContentsItem.tagCountComparator);
			}
			else
			{
				searchIndexList = SearchUtils.searchOnlineContents(SearchConfig.SearchType.SEARCH_LIST_ITEMS_BY_TITLE,
						tokenItem, contentsItems,
						SearchConfig.getComparator(SearchConfig.SearchType.SEARCH_LIST_ITEMS_BY_TITLE));
			}
		}
		else
		{
			Log.e("PUBLIS", "StoreProductListView::createSearchIndexList() tag is not set");
		}

		// 対象リストが取得できた場合でサイズがあれば
		if (null != searchIndexList && 0 != searchIndexList.size())
		{
			// A non-empty result replaces the adapter's items wholesale, so each page's search
			// result overwrites the previous one.
			ContentsListAdapter contentsAdapter = adapter;
			contentsAdapter.contentsItems.clear();
			contentsAdapter.contentsItems.addAll(searchIndexList);
			contentsAdapter.notifyDataSetChanged();
		}
		else
		{
			// With a null or empty search result the new page is appended unfiltered.
			this.addItemsToAdapter(contentItemList);
		}
	}

	@Override
	public final void isTopChildClosing()
	{
		// Without custom info the parent handling applies; otherwise the connectError message pair
		// is shown, which defaults to connect_error_msg with sub message -1.
		if (null == customInfo)
		{
			super.isTopChildClosing();
		}
		else
		{
			final CustomizeProductListViewInfo.CustomizeProductListErrorInfo info = customInfo.connectError;
			showErrorView(info.messageId, info.subMessageId);
		}
	}

	@Override
	public final void getParentScreenView()
	{
		// Same pattern as above, using noItemError, whose default message is
		// no_item_found_product_list.
		if (null == customInfo)
		{
			super.getParentScreenView();
		}
		else
		{
			final CustomizeProductListViewInfo.CustomizeProductListErrorInfo info = customInfo.noItemError;
			showErrorView(info.messageId, info.subMessageId);
		}
	}

	@Override
	public final void onSelectStart()
	{
		// ProgressBarを表示する
		progressBar.setVisibility(VISIBLE);
	}

	/**
	 * INVISIBLE hides the progress bar but keeps its layout space, unlike GONE.
	 */
	@Override
	public final void onSelectEnd()
	{
		// ProgressBarを非表示にする
		progressBar.setVisibility(INVISIBLE);
	}

	/**
	 * ViewBuilderで保持、生成及び適用されるViewの情報を保持する
	 */
	public static class StoreProductListViewBuildInfo
		extends StoreViewBuilder.BuildViewInfo
	{

		/** 作成用ターゲット */
		final ContentListLoadingParams loadingParams;

		/**
		 * カスタムエラーメッセージ用のvector
		 */
		final CustomizeProductListViewInfo errorInfo;

		/**
		 * 標準エラーの場合のコンストラクタ
		 */
		public StoreProductListViewBuildInfo(Context context, MGDownloadManager downloadManager,
				MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
				MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection,
				MGAccountManager accountManager, SyncManager syncManager,
				CoinManager coinManager, ContentListLoadingParams loadingParams)
		{
			// Passes null custom info, so the view's customInfo ends up null and both error hooks
			// fall back to the parent.
			this(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
					downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager,
					loadingParams, null);
		}

		/**
		 * カスタムエラーの場合のコンストラクタ
		 */
		public StoreProductListViewBuildInfo(Context context, MGDownloadManager downloadManager,
				MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
				MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection,
				MGAccountManager accountManager, SyncManager syncManager,
				CoinManager coinManager, ContentListLoadingParams loadingParams,
				CustomizeProductListViewInfo errorInfo)
		{

			super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
					downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);

			this.loadingParams = loadingParams;
			this.errorInfo = errorInfo;
		}
	}

	/**
	 * 作成用ターゲット
	 */
	public static class StoreProductListViewFragmentInfo_V2
		extends StoreFragmentInfo
	{
		private final ContentListLoadingParams loadingParams;

		/** カスタムエラーメッセージ用のvector */
		private final CustomizeProductListViewInfo viewInfo;

		/**
		 * カスタムエラー画面の場合のコンストラクタ
		 *
		 * @param storeType
		 * @param listCreateType
		 * @param params
		 * @param errorInfo
		 */
		private StoreProductListViewFragmentInfo_V2(StoreConfig.StoreScreenType storeType, ListCreateType listCreateType,
				ContentListLoadingParams params, CustomizeProductListViewInfo errorInfo)
		{
			// Only the outer class's two static factories call this private constructor, so every
			// instance carries TAG_SEARCH_ITEM or SERIAL_ID.
			super(storeType, listCreateType);
			loadingParams = params;
			viewInfo = errorInfo;
		}

		@Override
		public final StoreViewBuilder.BuildViewInfo createViewInfo(Context context, MGDownloadManager downloadManager,
				MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
				MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection,
				MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager)
		{
			// A fresh build info is created on each call, sharing the same params and view info
			// objects rather than copies.
			StoreProductListViewBuildInfo newInfo = new StoreProductListViewBuildInfo(context, downloadManager,
					fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
					taskManager, networkConnection, accountManager, syncManager, coinManager,
					loadingParams, viewInfo);
			applyTo(newInfo);
			return newInfo;
		}
	}

	/**
	 * Holds two message settings, each starting from a default string resource; each setter
	 * overwrites both ids of one setting.
	 */
	public static class CustomizeProductListViewInfo
	{

		/**
		 * カスタム接続エラーメッセージ用のvector
		 */
		CustomizeProductListErrorInfo connectError;

		/**
		 * カスタム項目なしエラーメッセージ用のvector
		 */
		CustomizeProductListErrorInfo noItemError;

		/**
		 * Inner, non-static class, so each instance belongs to the CustomizeProductListViewInfo
		 * that created it.
		 */
		class CustomizeProductListErrorInfo
		{

			CustomizeProductListErrorInfo(int defaultMessgeId)
			{
				messageId = defaultMessgeId; //初期値としてデフォルトをセットする
				// -1 is the default sub message id until setConnectError or setNoItemError
				// replaces it.
				subMessageId = -1;
			}

			/** メッセージID */
			int messageId;

			/** サブメッセージID */
			int subMessageId;

		}

		public CustomizeProductListViewInfo()
		{
			connectError = new CustomizeProductListErrorInfo(R.string.connect_error_msg);
			noItemError = new CustomizeProductListErrorInfo(R.string.no_item_found_product_list);
		}

		public final void setConnectError(int messageId, int subMessageId)
		{
			connectError.messageId = messageId;
			connectError.subMessageId = subMessageId;
		}

		public final void setNoItemError(int messageId, int subMessageId)
		{
			noItemError.messageId = messageId;
			noItemError.subMessageId = subMessageId;
		}
	}
}
