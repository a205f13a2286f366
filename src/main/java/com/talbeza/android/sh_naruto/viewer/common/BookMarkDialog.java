/*
 * Runs a bookmark list screen over a viewer, using data handed over through the static initialize
 * call. The user can jump to a bookmark, add one for the viewer's current page, edit its memo, or
 * delete items through a context menu or a checked-item delete bar. Deletions are tracked in
 * working lists built from the shared bookmark list. Every pause writes the bookmarks, the deleted
 * ones and the running ID to the database. A sync observer and a broadcast receiver toggle
 * progress views, reload the lists or close the screen. A static flag blocks touches and saves
 * briefly after a configuration change.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.sync.SyncNotifyData;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivity;
import com.talbeza.android.util.WindowUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The class is its own list item click listener. An item click either returns a position to the
 * caller or opens the memo editor, depending on the adapter's edit mode.
 */
public class BookMarkDialog extends CustomActivity implements AdapterView.OnItemClickListener {
  /** ブックマークダイアログの表示対象となるブックマークを持つソースのインターフェース */
  public interface BookMarkDialogInterface {
    /**
     * ブックマークダイアログの表示時に現在表示されているページのブックマークを取得する。
     * @return 現在表示されているページのブックマーク。何らかの理由により、ブックマークが取得できない場合は、nullが返る。
     */
    BookMarkListItem getBookMark();

    /**
     * ブックマークダイアログを閉じて良いかを返す。
     * @return 閉じて良い場合はtrue、閉じてはいけない場合はfalse。
     */
    boolean canClose();
  }

  private static String contentId; // コンテンツID
  /**
   * Shared list shown by the adapter and saved in onPause. It is set by initialize and changed in
   * place by the memo save callbacks.
   */
  public static ArrayList<BookMarkListItem> bookMarks = null; // ブックマークデータ
  protected static BookMarkDialogInterface bookMarkSource; // ブックマークの発行元となるViewer

  private static BookInfoUtils.FileMode fileMode;
  private static BookInfoUtils.Category category;
  /**
   * Running number for new bookmarks. It is loaded per content ID in onCreate and saved back in
   * onPause, and it wraps at 1000 through incrementBookMarkId.
   */
  private static int bookMarkId = 0; // ブックマークの識別ID
  private BookMarkListAdapter adapter; // アダプタ

  private RelativeLayout.LayoutParams listLayoutParams = null;
  private RelativeLayout.LayoutParams listLayoutParamsCopy = null;

  private static MGPurchaseContentsManager purchaseContentsManager;
  public static MGDatabaseManager databaseManager;

  /**
   * Set when the screen pauses without finishing, or when its state is saved outside an
   * orientation change. When it is set, onResume calls ViewerUtil.onResumeViewer once and then
   * clears it.
   */
  private boolean changedToOtherApp = false;
  private MGDialogManager dialogManager = null;
  private BookMarkEditMemo editMemoDialog = null;
  private BroadcastReceiver receiver = null;

  private String callerClassName = null; // 呼び出し元Activityのクラス名

  // 同期状態の判定と同期通知の登録に使う
  private static SyncManager syncManager;
  // 同期処理状態変化時の通知先
  private final Observer syncObserver = new Observer() {

    @Override
    public void update(Observable o, Object arg) {
      SyncNotifyData data = (SyncNotifyData) arg;

      switch (data.state) {
      case SYNC_START: {
        // Progress shows only for a sync that started with an OK result.
        if (data.result == SyncNotifyData.Result.RESULT_OK) {
          progressView.setVisibility(View.VISIBLE);
        }
        break;
      }
      case SYNC_END: {
        switch (data.result) {
        // A successful sync rebuilds the working lists from the shared list, which also empties
        // the pending deleted list, and then refreshes the adapter.
        case RESULT_OK:
          resetLists();
          adapter.notifyDataSetChanged();
          break;
        default:
          break;
        }
        // The progress view is hidden after every sync end, whatever the result.
        progressView.setVisibility(View.GONE);
        break;
      }
      default:
        break;
      }
    }
  };

  private ListView bookMarkList; // リストビュー
  private LinearLayout addBookmarkButton; // ブックマークの追加ボタン
  /**
   * Working lists built by resetLists. The remaining list starts as a copy of bookMarks. The
   * deleted list starts empty and collects copies of removed items for onPause to save.
   */
  private ArrayList<BookMarkListItem> remainingBookMarks;
  private ArrayList<BookMarkListItem> deletedBookMarks;

  /**
   * Key code of the last first-press key-down. onKeyUp matches against it and resets it to -1.
   */
  private int lastKeyCode;
  /**
   * Bundle key that carries changedToOtherApp across recreation of the activity.
   */
  final String changedToOtherAppKey = "changed_to_other_app";
  private View progressView;
  private LinearLayout deleteMenuBar;

  /**
   * Shared by the delete and cancel buttons of the delete bar. Any view ID other than delete is
   * treated as cancel, and both paths hide the bar with the exit animation.
   */
  private final View.OnClickListener deleteMenuListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int viewID = v.getId();
      if (viewID == R.id.bookmark_deletemenu_button_delete) {
        // The checked items are moved into the deleted list before the adapter's removal call.
        // finishIfEmpty(false) then closes the screen only if the adapter has no items left.
        moveToDeleted(adapter.getCheckedItems(), remainingBookMarks);
        adapter.removeItems(null);
        finishIfEmpty(false);
      } else {
        adapter.uncheckAll();
      }

      deleteMenuBar.startAnimation(AnimationUtils.loadAnimation(BookMarkDialog.this,
          R.anim.option_panel_exit));
      deleteMenuBar.setVisibility(View.GONE);
    }
  };

  /**
   * Must be called before this activity starts, because onCreate finishes at once when the source
   * or any of the three managers is null. The values go into static fields, so a later call
   * replaces them for every instance.
   */
  public static void initialize(String contentId, BookInfoUtils.FileMode fileMode, BookInfoUtils.Category category, ArrayList<BookMarkListItem> bookMarkData, BookMarkDialogInterface bookMarkSource, MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager, SyncManager syncManager) {
    BookMarkDialog.contentId = contentId;
    BookMarkDialog.fileMode = fileMode;
    BookMarkDialog.category = category;
    BookMarkDialog.bookMarks = bookMarkData;
    BookMarkDialog.bookMarkSource = bookMarkSource;
    BookMarkDialog.purchaseContentsManager = purchaseContentsManager;
    BookMarkDialog.databaseManager = databaseManager;
    BookMarkDialog.syncManager = syncManager;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (bookMarkSource == null || purchaseContentsManager == null || databaseManager == null
        || syncManager == null) {
      finish();
      return;
    }

    if (null != savedInstanceState) {
      // 画面回転などActivityが一度destroyされても、復元可能なフラグは復元する。
      this.changedToOtherApp = savedInstanceState.getBoolean(this.changedToOtherAppKey, false);
    }

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    WindowUtil.setFullscreen(getWindow(), true);

    // 同期中は開かない
    if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
      Toast.makeText(this, R.string.reader_syncing_contents, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    setContentView(R.layout.bookmark_dialog);

    bookMarkList = (ListView) findViewById(R.id.bookmark_bookmark_list);
    // The working lists must exist before the adapter and listeners can move items between them.
    resetLists();

    adapter =
        new BookMarkListAdapter(this, 1, category, R.layout.bookmark_listitem, bookMarks,
            syncManager);
    bookMarkList.setAdapter(adapter);
    bookMarkList.setOnItemClickListener(this);
    registerForContextMenu(bookMarkList);

    // リストを削除メニューの上に配置する
    listLayoutParams = (RelativeLayout.LayoutParams) bookMarkList.getLayoutParams();
    // Both fields refer to the same LayoutParams object, so the rule is added to the list's own
    // layout params.
    listLayoutParamsCopy = listLayoutParams;
    listLayoutParamsCopy.addRule(RelativeLayout.ABOVE, R.id.bookmark_menubar_delete);

    // ReaderActivityからの通知でローディング表示の切り替えや終了を行う
    this.receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while the screen is finishing are ignored.
        if (isFinishing()) {
          return;
        } else if (intent.getAction().equals(
            ReaderActivity.showLoadingDialogAction)) {
          // A progress dialog is created only when none is held, so repeated show broadcasts do
          // not stack dialogs.
          if (dialogManager == null) {
            dialogManager = new MGDialogManager(BookMarkDialog.this);
            // Each of these failures while showing the dialog is handled like low memory: the
            // application state is marked and the screen finishes.
            try {
              dialogManager.showProgress(null,
                  getResources().getString(R.string.MSG_LOADING), false);
            } catch (OutOfMemoryError e) {
              e.printStackTrace();
              handleOutOfMemory();
              return;
            } catch (NullPointerException e) {
              e.printStackTrace();
              handleOutOfMemory();
              return;
            } catch (Resources.NotFoundException e) {
              e.printStackTrace();
              handleOutOfMemory();
              return;
            } catch (InflateException e) {
              e.printStackTrace();
              handleOutOfMemory();
              return;
            }
          }
        } else if (intent.getAction().equals(
            ReaderActivity.dismissLoadingDialogAction)) {
          dismissDialogManager();
        } else if (intent.getAction().equals(
            ReaderActivity.closeActivityAction) || ReaderActivity.shouldClose(intent)) {
          dismissDialogManager();
          finish();
        }
      }
    };
    // Unregistered in onDestroy.
    registerReceiver(this.receiver, ReaderActivity.createActionFilter());

    // Checking the first item slides the delete bar in. Unchecking the last item slides it out,
    // which is skipped while the screen is finishing.
    adapter.optionPanelListener = new BookMarkListAdapter.OnOptionPanelListener() {
      @Override
      public void onItemChecked() {
        if (deleteMenuBar.getVisibility() != View.VISIBLE) {
          deleteMenuBar.setVisibility(View.VISIBLE);
          deleteMenuBar.startAnimation(AnimationUtils.loadAnimation(BookMarkDialog.this,
              R.anim.option_panel_enter));
        }
      }

      @Override
      public void onAllItemsUnchecked() {
        if (deleteMenuBar.getVisibility() == View.VISIBLE) {
          if (isFinishing()) {
            return;
          }

          deleteMenuBar.startAnimation(AnimationUtils.loadAnimation(BookMarkDialog.this,
              R.anim.option_panel_exit));
          deleteMenuBar.setVisibility(View.GONE);
        }
      }
    };

    addBookmarkButton = (LinearLayout) findViewById(R.id.bookmark_add_bookmark);
    addBookmarkButton.setOnClickListener(addBookmarkClickListener);

    deleteMenuBar = (LinearLayout) findViewById(R.id.bookmark_menubar_delete);
    // Hidden at start. onStart shows it again if the adapter still has checked items.
    deleteMenuBar.setVisibility(View.GONE);

    ((Button) deleteMenuBar.findViewById(R.id.bookmark_deletemenu_button_delete))
        .setOnClickListener(deleteMenuListener);
    ((Button) deleteMenuBar.findViewById(R.id.bookmark_deletemenu_button_cancel))
        .setOnClickListener(deleteMenuListener);

    // The list starts in jump mode, where an item click returns a position instead of opening the
    // memo editor.
    adapter.editMode = false;
    adapter.notifyDataSetChanged();

    // Loaded for the current content ID. onPause writes it back under the same ID.
    bookMarkId = databaseManager.getBookmarkNumber(contentId);

    progressView = findViewById(R.id.bookmark_add_progress);

    // getCallingActivity is non-null only when this screen was started for a result. The caller's
    // class name decides whether configuration changes block touches.
    ComponentName componentName = getCallingActivity();
    callerClassName = (componentName == null) ? null : componentName.getClassName();
  }

  @Override
  public void onStart() {
    super.onStart();
    if (adapter.getCheckedItems().size() > 0) {
      deleteMenuBar.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // 別のアプリから戻ってきた場合
    if (BookMarkDialog.this.changedToOtherApp) {
      ViewerUtil.onResumeViewer(this);
      BookMarkDialog.this.changedToOtherApp = false;
    }

    // Registration is skipped when initialize left no sync manager.
    if (syncManager == null) {
      return;
    }
    // 同期処理状態通知先の登録
    syncManager.addObserverForType(syncObserver, SyncConfig.SyncType.CONTENT);
    // progressView is null when onCreate returned before the layout was set.
    if (progressView == null) {
      return;
    }
    // 同期中ならプログレスを表示する
    if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
      progressView.setVisibility(View.VISIBLE);
    } else {
      progressView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // ローディングダイアログを閉じる
    dismissDialogManager();
    // 同期処理状態通知先の登録解除
    if (syncManager != null) {
      // Paired with the registration in onResume, so the observer is attached only while the
      // screen is resumed.
      syncManager.removeObserverForType(syncObserver, SyncConfig.SyncType.CONTENT);
    }

    // ブックマークの変更をデータベースに反映する
    if (bookMarks != null && deletedBookMarks != null && databaseManager != null) {
      MGContentsManager.saveBookMarks(databaseManager, bookMarks);
      MGContentsManager.saveSecondaryBookMarks(databaseManager, deletedBookMarks);
      databaseManager.saveBookmarkNumber(contentId, bookMarkId);
    }

    // On finish, checked items are cleared and the list stops forwarding item clicks.
    if (isFinishing()) {
      if (adapter != null) {
        adapter.uncheckAll();
        adapter = null;
      }
      if (bookMarkList != null) {
        bookMarkList.setOnItemClickListener(null);
      }
    }

    // A pause without finishing counts as leaving for another app. onResume undoes this through
    // the flag.
    if (!isFinishing()) {
      ViewerUtil.onPauseViewer(this, false);
      changedToOtherApp = true;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // レシーバの登録を解除する
    if (receiver != null) {
      unregisterReceiver(receiver);
      receiver = null;
    }
    if (editMemoDialog != null) {
      editMemoDialog.dismiss();
      editMemoDialog = null;
    }
    if (dialogManager != null) {
      dialogManager.dismissProgress();
      dialogManager = null;
    }

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // True only when the pending recreation includes an orientation change.
    boolean configChange = (getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) > 0;

    // 画面回転以外で保存される場合は、別のアプリに移ったものとして扱う
    if (!configChange) {
      this.changedToOtherApp = true;
    }
    outState.putBoolean(changedToOtherAppKey, this.changedToOtherApp);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // ReaderActivityから開かれた場合は、構成変更の直後しばらくタッチを受け付けない
    if (callerClassName != null
        && callerClassName.equals(ReaderActivity.class.getName())) {
      BookMarkDialog.configChanging = true;
      // Removing the pending reset first restarts the 500 ms window, so repeated changes keep
      // touches blocked until 500 ms after the latest one.
      handler18.removeCallbacks(resetFlagTask);
      handler18.postDelayed(resetFlagTask, 500L);
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // 構成変更の直後はタッチイベントを無視する
    if (BookMarkDialog.configChanging) {
      // Returning true consumes the event, so no view receives it.
      return true;
    }

    boolean result = super.dispatchTouchEvent(ev);

    return result;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    MenuInflater inflater = getMenuInflater();
    // The menu title is the long-pressed item's title, read through the list's own adapter at that
    // position.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    ListView listView = (ListView) v;
    BookMarkListAdapter adapter = (BookMarkListAdapter) listView.getAdapter();
    BookMarkListItem listItem = (BookMarkListItem) adapter.getItem(info.position);
    inflater.inflate(R.menu.bookmark_context_menu, menu);
    menu.setHeaderTitle(listItem.title);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    BookMarkListItem listItem = (BookMarkListItem) adapter.getItem(contextMenuInfo.position);

    // Any menu item other than delete opens the memo editor for the long-pressed bookmark, not in
    // add mode.
    int menuID = item.getItemId();
    if (menuID == R.id.bookmark_contextmenu_delete) {
      ArrayList<BookMarkListItem> items = new ArrayList<BookMarkListItem>();
      items.add(listItem);
      // The single item is removed from the adapter and then copied into the deleted list. The
      // screen closes if nothing is left.
      adapter.removeItems(items);
      moveToDeleted(items, remainingBookMarks);
      finishIfEmpty(false);
    } else {
      // edit memo
      showEditMemo(listItem, contextMenuInfo.position, false);
    }
    return true;
  }

  /**
   * Copies the shared list so deletions can be tracked apart from it. This also empties any
   * pending deletions.
   */
  private void resetLists() {
    remainingBookMarks = new ArrayList<BookMarkListItem>(bookMarks);
    deletedBookMarks = new ArrayList<BookMarkListItem>();
  }

  /**
   * Does nothing when no dialog is held. Otherwise it dismisses the dialog and clears the field,
   * so the next show broadcast creates a new one.
   */
  private void dismissDialogManager() {
    if (dialogManager == null) {
      return;
    }
    dialogManager.dismissProgress();
    dialogManager = null;
  }

  @Override
  public boolean onKeyDown(int nKeyCode, KeyEvent event) {
    // Back goes to the superclass and is reported as handled. Other keys record their code only on
    // a first, non-repeated key-down.
    switch (nKeyCode) {
    case KeyEvent.KEYCODE_BACK:
      super.onKeyDown(nKeyCode, event);
      return true;
    default:
      if (event == null || event.getRepeatCount() != 0 || event.getAction() != KeyEvent.ACTION_DOWN) {
        break;
      }
      lastKeyCode = nKeyCode;
      break;
    }
    // Only volume keys reach the superclass. Every other key is consumed here.
    switch (nKeyCode) {
    case KeyEvent.KEYCODE_VOLUME_DOWN:
    case KeyEvent.KEYCODE_VOLUME_UP:
      return super.onKeyDown(nKeyCode, event);
    default:
      return true;
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back closes the screen only when the bookmark source allows it. Otherwise the key is
    // swallowed.
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      if (!bookMarkSource.canClose()) {
        return true;
      }
      super.onKeyUp(keyCode, event);
      return true;
    }

    boolean bRet = false;

    // A key-up that matches the recorded key-down clears the record. The method returns true
    // either way, so every non-back key-up is consumed.
    if (-1 != lastKeyCode && keyCode == lastKeyCode && KeyEvent.ACTION_UP == event.getAction()) {
      lastKeyCode = -1;
      bRet = true;
    }

    if (!bRet) {
      return true;
    }

    return true;
  }

  /*
   * ブックマークの各アイテムをクリックした時 @param parent 親ビュー
   *
   * @param view クリックされたときのビュー
   *
   * @param position アイテムの位置
   *
   * @param id ID
   */
  @Override
  public void onItemClick(AdapterView parent, View v, int position, long id) {
    // 終了処理中や構成変更の直後は処理しない
    if (this.isFinishing() || BookMarkDialog.configChanging){
      return;
    }
    // Item clicks are ignored while the add button is not clickable.
    if (!addBookmarkButton.isClickable()) {
      return;
    }

    if (!adapter.editMode) {
      // In jump mode the chosen bookmark's position goes back in the result intent, always with
      // RESULT_CANCELED. The extras depend on the file mode.
      BookMarkListItem mapItem = bookMarks.get(position);
      // 選択されたブックマークの位置を呼び出し元に返す
      if (fileMode == BookInfoUtils.FileMode.FILEMODE_MOJIMONO
          || fileMode == BookInfoUtils.FileMode.FILEMODE_AOZORA) {
        // For these two modes, the item's pageNumber, chapter, volume and type fill the PagePos,
        // StartLine, StartWord and NextImagePageCount extras.
        Intent intent = new Intent();
        intent.putExtra("PagePos", mapItem.pageNumber);
        intent.putExtra("StartLine", mapItem.chapter);
        intent.putExtra("StartWord", mapItem.volume);
        intent
            .putExtra("NextImagePageCount", mapItem.type);
        setResult(RESULT_CANCELED, intent);
      } else if (BookInfoUtils.isEpubMode(fileMode)) {
        // EPUB modes send the page number, plus the item's note as the page reference.
        Intent intent = new Intent();
        intent.putExtra("PagePos", mapItem.pageNumber);
        intent.putExtra("PageReference", mapItem.note);
        setResult(RESULT_CANCELED, intent);
      } else {
        // Every other mode sends only the chapter field, under PageNo.
        Intent intent = new Intent();
        intent.putExtra("PageNo", mapItem.chapter);
        setResult(RESULT_CANCELED, intent);
      }
      // Passing true finishes the screen whatever the list size.
      finishIfEmpty(true);
    } else {
      // In edit mode, a click opens the memo editor on that item and its position.
      showEditMemo(bookMarks.get(position), position, false);
    }
  }

  /**
   * 削除リストを更新します。
   *
   * @param selectedItems 削除対象アイテムリスト
   * @param bookMarkList ブックマークのリスト
   */
  private void moveToDeleted(ArrayList<BookMarkListItem> selectedItems, ArrayList<BookMarkListItem> bookMarkList) {
    // The loop runs over an array copy, so removing from bookMarkList does not disturb it even
    // when both arguments are the same list.
    BookMarkListItem[] items = selectedItems.toArray(new BookMarkListItem[0]);
    for (BookMarkListItem item : items) {
      // Items not found in the list are skipped. Each found item is copied into the deleted list
      // and then removed from the list.
      if (bookMarkList.contains(item)) {
        deletedBookMarks.add(new BookMarkListItem(item));
        bookMarkList.remove(item);
      }
    }
  }

  // -----------------------
  // ダイアログ関連
  // -----------------------
  /** ブックマークのメモ入力・編集ダイアログを表示する */
  public final void showEditMemo(BookMarkListItem item, int clickedPosition, boolean isAddMode) {
    // IDが1000の倍数のときは1つ進める
    if ((bookMarkId % 1000) == 0) {
      // For example, an ID of 0 becomes 1, and 1000 becomes 1001, which the editor reduces modulo
      // 1000 to 1.
      bookMarkId += 1;
    }

    // The editor uses the ID only in add mode. The clicked position is used only by the save-at
    // callback.
    editMemoDialog = new BookMarkEditMemo(this, item, clickedPosition, bookMarkId, isAddMode);
    editMemoDialog.saveListener = new OnBookmarkSaveListener() {
      @Override
      public final boolean onSaveBookmarkAt(BookMarkListItem item, int position) {
        // Saves are refused during the touch block after a configuration change. The editor stays
        // open, because it dismisses only when a save returns true.
        if (BookMarkDialog.configChanging) {
          return false;
        }

        // Editing replaces the entry at the clicked index in the shared list.
        bookMarks.set(position, item);
        adapter.notifyDataSetChanged();
        return true;
      }

      @Override
      public final boolean onSaveBookmark(BookMarkListItem item) {
        if (BookMarkDialog.configChanging) {
          return false;
        }

        // A new bookmark is appended and the ID is advanced, with 999 wrapping to 0.
        bookMarks.add(item);
        adapter.notifyDataSetChanged();
        incrementBookMarkId();
        return true;
      }
    };

    // Applied before show, so the editor window opens fullscreen.
    WindowUtil.setFullscreen(editMemoDialog.getWindow(), true);

    // 表示に失敗した場合はメモリ不足として扱う
    try {
      editMemoDialog.show();
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      handleOutOfMemory();
      return;
    } catch (NullPointerException e) {
      e.printStackTrace();
      handleOutOfMemory();
      return;
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
      handleOutOfMemory();
      return;
    } catch (InflateException e) {
      e.printStackTrace();
      handleOutOfMemory();
      return;
    }
    // The listener is set only after a successful show. Clearing the field on dismiss keeps
    // onDestroy from dismissing the editor a second time.
    editMemoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        editMemoDialog = null;
      }
    });
  }

  /** ブックマーク追加ボタン押下リスナ */
  private final View.OnClickListener addBookmarkClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // 同期中は、各ボタンを押下させないように対応します
      if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
        Toast.makeText(BookMarkDialog.this, R.string.shelf_sync_msg_wait, Toast.LENGTH_SHORT).show();
        return;
      }
      // Only the add button starts adding.
      if (v == addBookmarkButton) {
        addBookMark();
      }
    }
  };

  /** ブックマークを追加する */
  protected void addBookMark() {
    // The source supplies a bookmark for the current page, or null when it cannot, in which case
    // no editor opens.
    BookMarkListItem bookMark = bookMarkSource.getBookMark();
    if (bookMark == null) {
      Log.e("PUBLIS", "BookMarkDialog#addBookMarkMemo bookmark is null");
    } else {
      // The running ID is passed as the position argument. In add mode, saving appends the item
      // and does not use the position.
      showEditMemo(bookMark, bookMarkId, true);
    }
  }

  /** リストが空の場合、または選択時はダイアログを閉じる */
  private void finishIfEmpty(boolean isWhenSelect) {
    // Returns early only for a non-selection call while items remain. A selection always finishes
    // the screen.
    if (adapter.getCount() > 0 && !isWhenSelect) {
      return;
    }
    finish();
  }

  /** configChangingフラグを元に戻すタスク */
  private static final Runnable resetFlagTask = new Runnable() {
    @Override
    public void run() {
      BookMarkDialog.configChanging = false;
    }

  };
  /** 構成変更の直後であることを示すフラグ */
  private static boolean configChanging = false;
  /** configChangingフラグを元に戻すタスクを実行するハンドラ */
  private static final Handler handler18 = new Handler();

  /** OutOfMemoryErrorが起きたときの処理 */
  private void handleOutOfMemory() {
    // OutOfMemoryState状態とする
    ((PBApplication) getApplication()).setOutOfMemoryState();
    finish();
  }

  public static int getBookMarkId() {
    return bookMarkId;
  }

  /**
   * Example: 999 becomes 0, which showEditMemo then bumps to 1 before use.
   */
  public static void incrementBookMarkId() {
    // 1000で一巡する
    bookMarkId = (bookMarkId + 1) % 1000;
  }
}
