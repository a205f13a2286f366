/*
 * Runnable that checks a single rental right by id through connectPpvRentalCheck and reports it to
 * the listener as a one-element list. Any nonzero code is passed through with null, and an
 * unparsable body is reported as -1. It reads the manager's appId, reuses its parsePpvRentalRight,
 * and neither retries nor touches the manager's cache.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.ArrayList;
import java.util.List;

class PpvRentalRightFetcher implements Runnable {
  final PpvManager manager;
  final int rightId;
  final PpvManager.GetPpvRentalRightListener listener;

  PpvRentalRightFetcher(PpvManager manager, int rightId, PpvManager.GetPpvRentalRightListener listener) {
    this.manager = manager;
    this.rightId = rightId;
    this.listener = listener;
  }

  @Override
  public void run() {
    MGConnectionManager.MGResponse response = MGConnectionManager.connectPpvRentalCheck(manager.appId, "SHXM04A", rightId);

    if (response == null) {
      response = new MGConnectionManager.MGResponse();
    }
    int errorCode = MGConnectionManager.errorStringToCode(response.errorCode);

    if (errorCode != 0) {
      listener.onRentalRightsReceived(errorCode, null);
      return;
    }
    PpvRentalRight rentalRight = manager.parsePpvRentalRight(response.body);
    if (rentalRight == null) {
      listener.onRentalRightsReceived(-1, null);
    } else {
      List<PpvRentalRight> rentalRights = new ArrayList<>();
      rentalRights.add(rentalRight);
      listener.onRentalRightsReceived(errorCode, rentalRights);
    }
  }
}
