/*
 * Defines the notification record passed to observers: observerType names the kind of event, and a
 * matching nested info object carries its details, with the other fields left at null. The nested
 * types are plain data holders. BookShelfUpdateInfo and ContentsListReceivedInfo have
 * package-private constructors and final fields, so only code in this package creates them and
 * their values stay fixed after construction.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.ArrayList;
import java.util.List;

public class ObserverNotificationInfo
{
  public BookShelfUpdateInfo bookShelfUpdateInfo;
  public ContentsListReceivedInfo contentsListReceivedInfo;
  public ContentsStatusInfo contentsStatusInfo;
  public DownloadingInfo downloadingInfo;
  public GetImageTaskInfo getImageTaskInfo;
  public NetworkConnectionInfo networkConnectionInfo;
  /**
   * Tags which kind of notification this record carries; it is null until a sender sets it.
   */
  public ObserverType observerType = null;
  public UpdateSubscriptionInfo updateSubscriptionInfo;

        public static class UpdateSubscriptionInfo {
            public List<String> contentsIds;
        }

        public static class GetImageTaskInfo {
            public GetImageTaskNotificationType notificationType;

            public GetImageTaskInfo(GetImageTaskNotificationType type) {
                this.notificationType = type;
            }

            public static enum GetImageTaskNotificationType {
                TASK_BEGIN, TASK_END;
            }
        }

        /**
         * Carries no data; the notification kind alone is the message.
         */
        public static class OfflineBookShelfUpdateInfo {
        }

        public static class BookShelfUpdateInfo {
            public final MGContentsManager.UpdateBookShelfNotificationType notificationType;
            public final MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result syncResult;

            BookShelfUpdateInfo(MGContentsManager.UpdateBookShelfNotificationType notificationType, MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result) {
                this.notificationType = notificationType;
                this.syncResult = result;
            }
        }

  public static class ContentsListReceivedInfo
  {
    public final boolean complete;
    public final int resultCode;
    public final boolean running;
    public final boolean succeeded;
    public final boolean fromServer;

    /**
     * Argument order is running, succeeded, fromServer, complete, resultCode, which differs from
     * the field order, so callers must match it by position.
     */
    ContentsListReceivedInfo(boolean running, boolean succeeded, boolean fromServer, boolean complete, int resultCode)
    {
      this.complete = complete;
      this.running = running;
      this.succeeded = succeeded;
      this.fromServer = fromServer;
      this.resultCode = resultCode;
    }
  }

  public static class ContentsStatusInfo
  {
    public String contentsId;
    public ContentsListStatus.ContentsStatus status;
  }

  public static class DownloadServiceInfo
  {
    /**
     * Package-private list of pending content IDs, created empty for each instance.
     */
    ArrayList<String> pendingContentsIds = new ArrayList();
  }

  public static class DownloadingInfo
  {
    public String contentsId = null;
    public String fileName = null;
    /**
     * Package-private, unlike the other fields, yet it still takes part in equals and hashCode.
     */
    boolean finished = false;
    public int pageCount = -1;
    public int pageIndex = 0;
    public DownloadingInfo.NotifyType notifyType = null;

    @Override
    public boolean equals(Object other)
    {
      if (this == other)
        return true;
      if (other instanceof DownloadingInfo)
      {
        DownloadingInfo info = (DownloadingInfo)other;
        // Two records are equal when all six fields match; strings compare by value, with null
        // matching only null, and the enum compares by identity.
        if ((info != null) && (this.notifyType == info.notifyType) && (this.pageIndex == info.pageIndex) && (this.finished == info.finished) && (this.pageCount == info.pageCount)
            && (this.contentsId == null ? info.contentsId == null : this.contentsId.equals(info.contentsId))
            && (this.fileName == null ? info.fileName == null : this.fileName.equals(info.fileName)))
          return true;
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      // Folds the same six fields as equals, so equal records hash alike. With every field at its
      // default: null type gives 0, plus 31 is 31, 31*31+0 = 961, 961*31+1 = 29792 (finished false
      // adds 1), 29792*31-1 = 923551, then the two null strings give 28630081 and 887532511.
      return ((((((this.notifyType == null ? 0 : this.notifyType.hashCode()) + 31) * 31 + this.pageIndex) * 31 + (!this.finished ? 1 : 0)) * 31 + this.pageCount) * 31
          + (this.contentsId == null ? 0 : this.contentsId.hashCode())) * 31 + (this.fileName != null ? this.fileName.hashCode() : 0);
    }

    public static enum NotifyType
    {
      DOWNLOADINGINFO_DOWNLOADING, DOWNLOADINGINFO_DOWNLOADED, DOWNLOADINGINFO_DOWNLOAD_START_FILE, DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE;
    }
  }

  public static enum ObserverType
  {
    /**
     * Nine kinds; the declaration order fixes each constant's ordinal.
     */
    NETWORK_CONNECTION_OBSERVER, DOWNLOADING_OBSERVER, CONTENTS_STATUS_CHANGED_OBSERVER, GET_IMAGE_TASK_OBSERVER, CONTENTS_LIST_RECEIVED_OBSERVER, BOOKSHELF_UPDATE_OBSERVER, OFFLINE_BOOKSHELF_UPDATE_OBSERVER, UPDATE_SUBSCRIPTION_INFO_OBSERVER, MOVE_CONTENT_LIST_DATA_TO_NEW_DB_OBSERVER;
  }

  public static class NetworkConnectionInfo
  {
    /**
     * Defaults are error code -1, no message, no type, not pending and not successful, until the
     * sender fills them in.
     */
    public int errorCode = -1;
    public String errorMessage = null;
    public ObserverNotificationInfo.NetworkConnectionInfo.NotifyType notifyType = null;
    boolean pending = false;
    public boolean success = false;

    public static enum NotifyType
    {
      AUTH_RESULT, UPDATE_CONTENTS_RESULT, UPDATE_NEWS_RESULT, NETWORK_CONNECTED, NETWORK_DISCONNECTED;
    }
  }
}
