/*
 * Adds to the shared bookmark dialog a way to bookmark the current EPUB location.
 * showBookMarkDialog sets up the base class's static state and keeps an EPUB-specific callback
 * interface, which addBookMark later uses to get the location URI and its list item before opening
 * the memo editor.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkDialog;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.bookreader.ResultCallback;

import java.util.ArrayList;

/**
 * BookMarkDialogを継承して拡張実装したクラスです。
 */
public class EpubBookMarkDialog extends BookMarkDialog{

  public interface EpubBookMarkDialogInterface extends BookMarkDialogInterface {
    BookMarkListItem findBookMarkItem(String uriString);
    void requestUriBookMark(ResultCallback<Uri> callback);
  }

  /**
   * Static and shared; addBookMark needs showBookMarkDialog to have set it first.
   */
  protected static EpubBookMarkDialogInterface dialogInterface;

  public static void showBookMarkDialog(
      String contentId,
      BookInfoUtils.FileMode fileMode,
      BookInfoUtils.Category category,
      ArrayList<BookMarkListItem> bookMarks,
      EpubBookMarkDialogInterface dialogInterface,
      MGPurchaseContentsManager contentsMgr,
      MGDatabaseManager databaseManager,
      SyncManager syncManager) {
    BookMarkDialog.initialize(contentId, fileMode, category, bookMarks, dialogInterface, contentsMgr, databaseManager, syncManager);
    EpubBookMarkDialog.dialogInterface = dialogInterface;
  }

  public static void reloadBookMarkItems(String contentId) {
    // The list is cleared and refilled in place, so anyone holding the same list object sees the
    // reloaded bookmarks.
    EpubBookMarkDialog.bookMarks.clear();
    EpubBookMarkDialog.databaseManager.loadBookmarks(EpubBookMarkDialog.bookMarks, contentId);
  }

  public static void setBookMarkItems(ArrayList<BookMarkListItem> bookMarkItems) {
    EpubBookMarkDialog.bookMarks = bookMarkItems;
  }

  /**
   * Returns the current shared list unchanged; nothing is reset.
   */
  public static ArrayList<BookMarkListItem> resetLists() {
    return EpubBookMarkDialog.bookMarks;
  }

  @Override
  public final void addBookMark() {
    dialogInterface.requestUriBookMark(new ResultCallback<Uri>() {
      @Override
      public void accept(@Nullable Uri uri) {
        // A null URI means no location was provided, so no memo editor opens.
        if (uri == null) {
          return;
        }
        BookMarkListItem item = dialogInterface.findBookMarkItem(uri.toString());
        showEditMemo(item, getBookMarkId(), true);
      }
    });
  }

}
