package com.talbeza.android.sh_naruto.common;

import java.util.Observable;
import java.util.Observer;

class NetworkConnection$2
  implements Observer
{
  final NetworkConnection connection;

  NetworkConnection$2(NetworkConnection connection)
  {
    this.connection = connection;
  }

  @Override
  public void update(Observable observable, Object data)
  {
    ObserverNotificationInfo info = (ObserverNotificationInfo)data;
    if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER)
      return;
    ObserverNotificationInfo.ContentsListReceivedInfo receivedInfo = info.contentsListReceivedInfo;
    if ((!receivedInfo.succeeded) && (receivedInfo.fromServer) && (!receivedInfo.running) && (receivedInfo.resultCode == 7))
    {
      // 通知は一度だけ処理する
      this.connection.notifier.deleteObserver(this);
      this.connection.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          NetworkConnection$2.this.connection.loadContents(false);
        }
      });
    }
  }
}
