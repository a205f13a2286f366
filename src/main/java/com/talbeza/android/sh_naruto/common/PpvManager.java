/*
 * Sends pay-per-view rights and rental requests through MGConnectionManager, each on its own
 * minimum-priority thread, and reports the outcome to a listener. Each response's error string is
 * mapped to an int code. Code -5 queues a re-authentication through MGAccountManager with the
 * stored account and password, and a successful auth calls the same method again. Retries are
 * bounded by a per-operation counter held in a field. Rights from the last post or listing are
 * kept in currentRights, and rental rights are kept in a two-level map that only synchronized
 * methods touch.
 */
package com.talbeza.android.sh_naruto.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PpvManager {
  private String                                        contentId;
  private String                                        contentName;
  /**
   * Set by postPpvRights (from the response body or its current_ppv_rights entry) and by
   * getPpvRights (first array element or null); null until one of them reaches a parse.
   */
  private PpvRights                                     currentRights;
  /**
   * Each counter tracks re-authentication retries for one kind of request and is shared by every
   * call of that kind on this instance; it is reset to 0 on each final outcome so the next call
   * starts fresh.
   */
  private int                                           deleteRightsRetryCount;
  private int                                           getRightsRetryCount;
  private int                                           postRightsRetryCount;
  private Gson                                          gson                = new Gson();
  /**
   * The two rental counters allow three retries (checked with >= 3), while the three rights
   * counters above allow four (checked with > 3).
   */
  private int                                           postRentalRetryCount  = 0;
  private int                                           getRentalRetryCount = 0;
  /**
   * Outer key is the token or device hash passed by the caller; each inner map is keyed by the
   * rights' contentId, so a right with a repeated contentId replaces the earlier one.
   */
  private final Map<String, Map<String, PpvRentalRight>> rentalRightsCache;
  private MGAccountManager                              accountManager;
  /**
   * Package-private so PpvRentalRightFetcher can send it with its check request.
   */
  String appId;

  public static interface DeletePpvRightsListener {
    public void onPpvRightsDeleted(MGConnectionManager.MGResponse response);
  }

  /**
   * The list is null on every failure; on success from getPpvRentalRight2 it is the same
   * accumulator list the pages were appended to.
   */
  public static interface GetPpvRentalRightListener {
    public void onRentalRightsReceived(int resultCode, List<PpvRentalRight> rentalRights);
  }

  /**
   * rights is the parsed array for code 0 and null for every other code that reaches the listener.
   */
  public static interface GetPpvRightsListener {
    public void onPpvRightsReceived(MGConnectionManager.MGResponse response, PpvRights[] rights);
  }

  public static interface PostPpvRentalRightListener {
    public void onRentalRightPosted(int resultCode, PpvRentalRight rentalRight);
  }

  /**
   * rights is non-null only for codes 0, -26 and -38, and can still be null there if parsing
   * yields nothing.
   */
  public static interface PostPpvRightsListener {
    public void onPpvRightsPosted(MGConnectionManager.MGResponse response, PpvRights rights);
  }

  /**
   * Counters start at 0 and the rental cache starts empty; accountManager supplies the credentials
   * used for every -5 re-authentication.
   */
  public PpvManager(MGAccountManager accountManager, String appId) {
    this.postRightsRetryCount = 0;
    this.deleteRightsRetryCount = 0;
    this.getRightsRetryCount = 0;
    this.rentalRightsCache = new HashMap();

    this.accountManager = accountManager;
    this.appId = appId;
  }

  /**
   * Returns whatever the last postPpvRights or getPpvRights stored, which is null before either
   * succeeds or after an empty listing.
   */
  public final PpvRights getCurrentRights() {
    return (PpvRights) this.currentRights;
  }

  /**
   * Returns at once; the request, parsing and listener call all happen on the new thread, or on
   * the auth callback after a retry.
   */
  public final void postPpvRights(final String contentId, final String contentName, final PostPpvRightsListener listener) {
    this.contentId = contentId;
    this.contentName = contentName;
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        MGConnectionManager.MGResponse res = MGConnectionManager.connectPpvPurchase(PpvManager.this.appId, "SHXM04A", "2.1.6", contentId, contentName);

        // A null response becomes an empty MGResponse so the code mapping and the listener below
        // work on a non-null object.
        if (res == null) {
          res = new MGConnectionManager.MGResponse();
        }
        int resultCode = MGConnectionManager.errorStringToCode(res.errorCode);

        switch (resultCode) {
          case -5:
            // With > 3 the request is retried four times: counts 0 to 3 each retry, and at 4 the
            // counter is reset and the method returns without calling the listener.
            if (PpvManager.this.postRightsRetryCount > 3) {
              PpvManager.this.postRightsRetryCount = 0;
              return;
            }

            PpvManager.this.postRightsRetryCount += 1;

            // Only a successful auth calls postPpvRights again, which starts a fresh thread and
            // keeps the raised counter; an auth error resets the counter, and in neither failure
            // case is the listener called.
            PpvManager.this.accountManager.enqueueAuth(PpvManager.this.accountManager.getAccount(), PpvManager.this.accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
              @Override
              public final boolean onAuthError(int resultCode, String err) {
                PpvManager.this.postRightsRetryCount = 0;
                return false;
              }

              @Override
              public final void onAuthResult(boolean success, int result, String message) {
                if (!success) {
                  return;
                }
                PpvManager.this.postPpvRights(contentId, contentName, listener);
              }
            });
            return;
          // For -38 the body is an object wrapping current_ppv_rights, so only its first entry is
          // kept; a failed parse stores and reports null.
          case -38:
            PpvManager.this.postRightsRetryCount = 0;

            PpvManager.this.currentRights = PpvManager.this.parseCurrentPpvRights(res.body);
            if (listener != null) {
              listener.onPpvRightsPosted(res, (PpvRights) PpvManager.this.currentRights);
            }
            return;
          case 0:
          case -26:
            PpvManager.this.postRightsRetryCount = 0;

            // For codes 0 and -26 the whole body is read as one PpvRights object.
            PpvManager.this.currentRights = ((PpvRights) PpvManager.this.gson.fromJson(new InputStreamReader(new ByteArrayInputStream(res.body)), PpvRights.class));

            if (listener != null) {
              listener.onPpvRightsPosted(res, PpvManager.this.currentRights);
            }
            return;
        }
        // Any other code resets the counter and hands the raw response to the listener with null
        // rights.
        PpvManager.this.postRightsRetryCount = 0;
        if (listener != null) {
          listener.onPpvRightsPosted(res, null);
        }
      }
    });
//    低い優先度（バックグランド用）
    thread.setPriority(1);
    thread.start();
  }

  /**
   * Deletes the right with this id; the listener receives the response for code 0 and for every
   * code other than -5, and is not called when -5 retries run out or auth fails.
   */
  public final void deletePpvRights(final int rightId, final DeletePpvRightsListener listener) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        MGConnectionManager.MGResponse res = MGConnectionManager.connectPpvRightsById(PpvManager.this.appId, "SHXM04A", "2.1.6", rightId);

        if (res == null) {
          res = new MGConnectionManager.MGResponse();
        }
        switch (MGConnectionManager.errorStringToCode(res.errorCode)) {
          case 0:
            PpvManager.this.deleteRightsRetryCount = 0;

            if (listener != null) {
              listener.onPpvRightsDeleted(res);
            }
            return;
          case -5:
            // Same four-retry bound as postPpvRights, but onAuthError here leaves the counter as
            // it is, so it is reset only when a later attempt ends.
            if (PpvManager.this.deleteRightsRetryCount > 3) {
              PpvManager.this.deleteRightsRetryCount = 0;
              return;
            }
            PpvManager.this.deleteRightsRetryCount += 1;

            PpvManager.this.accountManager.enqueueAuth(PpvManager.this.accountManager.getAccount(), PpvManager.this.accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
              @Override
              public final boolean onAuthError(int resultCode, String err) {
                return false;
              }

              @Override
              public final void onAuthResult(boolean success, int result, String message) {
                if (!success) {
                  return;
                }
                PpvManager.this.deletePpvRights(rightId, listener);
              }
            });
            return;
        }
        PpvManager.this.deleteRightsRetryCount = 0;
        if (listener != null) {
          listener.onPpvRightsDeleted(res);
        }
      }
    });
//    低い優先度（バックグランド用）
    thread.setPriority(1);
    thread.start();
  }

  /**
   * Lists the user's rights: on code 0 the body is a JSON array whose first element becomes
   * currentRights, and the whole array goes to the listener.
   */
  public final void getPpvRights(final GetPpvRightsListener listener) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        MGConnectionManager.MGResponse res = MGConnectionManager.connectPpvRights(PpvManager.this.appId, "SHXM04A", "2.1.6");

        if (res == null) {
          res = new MGConnectionManager.MGResponse();
        }
        switch (MGConnectionManager.errorStringToCode(res.errorCode)) {
          case -5:
            if (PpvManager.this.getRightsRetryCount > 3) {
              PpvManager.this.getRightsRetryCount = 0;
              return;
            }
            PpvManager.this.getRightsRetryCount += 1;

            PpvManager.this.accountManager.enqueueAuth(PpvManager.this.accountManager.getAccount(), PpvManager.this.accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
              @Override
              public final boolean onAuthError(int resultCode, String err) {
                PpvManager.this.getRightsRetryCount = 0;
                return false;
              }

              @Override
              public final void onAuthResult(boolean success, int result, String message) {
                if (!success) {
                  return;
                }
                PpvManager.this.getPpvRights(listener);
              }
            });
            return;
          case 0:
            PpvManager.this.getRightsRetryCount = 0;

            InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(res.body));

            PpvRights[] ppvRights = (PpvRights[])PpvManager.this.gson.fromJson(in, PpvRights[].class);
            // An empty array or a null parse result clears currentRights, while the listener still
            // gets the array exactly as parsed.
            if ((ppvRights != null) && (ppvRights.length > 0)) {
              PpvManager.this.currentRights = ppvRights[0];
            } else {
              PpvManager.this.currentRights = null;
            }
            if (listener != null) {
              listener.onPpvRightsReceived(res, ppvRights);
            }
            return;
        }
        PpvManager.this.getRightsRetryCount = 0;
        if (listener != null) {
          listener.onPpvRightsReceived(res, null);
        }
      }
    });
//    低い優先度（バックグランド用）
    thread.setPriority(1);
    thread.start();
  }

  // Reads the "current_ppv_rights" array of the response object and returns its first entry.
  private PpvRights parseCurrentPpvRights(byte[] response) {
    // A null body gives null without creating a reader.
    if (response == null) {
      return null;
    }
    JsonReader reader = null;
    try {
      reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response)));

      PpvRights[] rights = null;
      try {
        // The body must be a top-level object; anything else makes beginObject throw
        // IllegalStateException, which is caught below.
        reader.beginObject();

        try {
          // Every member is visited: only current_ppv_rights is bound to a PpvRights array, other
          // values are skipped whole, and if the key appears twice the last one wins.
          while (reader.hasNext() != false) {
            String attrName = reader.nextName();
            if (attrName.equals("current_ppv_rights")) {
              rights = (PpvRights[]) this.gson.fromJson(reader, PpvRights[].class);
            } else {
              reader.skipValue();
            }
          }
        } finally {
          // Consumes the object's closing brace once the loop has read every member.
          reader.endObject();
        }

        // For {"current_ppv_rights":[A,B]} this returns A; a missing key or an empty array returns
        // null.
        if (rights != null && rights.length > 0) {
          return rights[0];          }
        return null;
      } catch (JsonSyntaxException error) {
        Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() JsonSyntaxException parse error.");
        error.printStackTrace();
        return null;
      } catch (JsonIOException error) {
        Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() JsonIOException parse error.");
        error.printStackTrace();
        return null;
      } catch (IllegalStateException error) {
        Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() IllegalStateException parse error.");
        error.printStackTrace();
        return null;
      } catch (IOException error) {
        Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() IOException parse error.");
        error.printStackTrace();
        return null;
      } catch (ClassCastException error) {
        Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() ClassCastException parse error.");
        error.printStackTrace(); }
    } finally {
      // Runs on every path, including the returns inside the try; a failure to close is only
      // logged.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException error) {
          Log.e("PUBLIS", "PpvManager::parseCurrentPpvRightsResponse() reader close error.");
          error.printStackTrace();
        }
      }
    }
    return null;
  }

  /**
   * Always sends with purchase false, so the request goes to connectPpvRentalMedal; the resulting
   * right is cached under deviceHash.
   */
  public final void postPpvRentalRight2(String stockId, String deviceHash, String userToken, PostPpvRentalRightListener listener) {
    sendPpvRentalRight(false, stockId, deviceHash, userToken, listener);
  }

  /**
   * Arguments are checked on the caller's thread; if any is null the call is logged and dropped,
   * and the listener is never called.
   */
  private void sendPpvRentalRight(final boolean purchase, final String stockId, final String deviceHash, final String userToken, final PostPpvRentalRightListener listener)
  {
    if ((stockId == null) || (deviceHash == null) || (userToken == null) || (listener == null)) {
      Log.e("PUBLIS", "PpvManager::postPpvRentalRight() some parameters are null");
      return;
    }
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        MGConnectionManager.MGResponse res;

        // purchase picks the purchase endpoint, false picks the medal endpoint; deviceHash is not
        // sent and only serves as the cache key.
        if (purchase) {
          res = MGConnectionManager.connectPpvRentalPurchase(PpvManager.this.appId, "SHXM04A", userToken, stockId);
        }

        else
          res = MGConnectionManager.connectPpvRentalMedal(PpvManager.this.appId, "SHXM04A", userToken, stockId);

        if (res == null) {
          res = new MGConnectionManager.MGResponse();
        }

        // This request maps codes with mapErrorStringToCode, while the other requests in this
        // class use errorStringToCode.
        int resultCode = MGConnectionManager.mapErrorStringToCode(res.errorCode);
        PpvRentalRight rentalRight;
        switch (resultCode)
        {
          case -5:
            // Three retries here: counts 0, 1 and 2 retry, and at 3 the counter is reset and the
            // listener gets -5 with null.
            if (PpvManager.this.postRentalRetryCount >= 3) {
              PpvManager.this.postRentalRetryCount = 0;
              listener.onRentalRightPosted(resultCode, null);
              return;
            }
            PpvManager.this.postRentalRetryCount += 1;

            PpvManager.this.accountManager.enqueueAuth(PpvManager.this.accountManager.getAccount(), PpvManager.this.accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
              @Override
              public final boolean onAuthError(int resultCode, String err) {
                return false;
              }

              @Override
              public final void onAuthResult(boolean success, int result, String message) {
                // A failed auth resets the counter and reports the auth's own result code rather
                // than -5; onAuthError changes neither the counter nor the listener.
                if (success) {
                  PpvManager.this.sendPpvRentalRight(purchase, stockId, deviceHash, userToken, listener);
                }
                else {
                  PpvManager.this.postRentalRetryCount = 0;
                  listener.onRentalRightPosted(result, null);
                }
              }
            });
            return;
          case 0:
          case -26:
            PpvManager.this.postRentalRetryCount = 0;

            // For codes 0 and -26 the body is one PpvRentalRight; a parse failure is reported as
            // -1, and a parsed right is cached by its contentId before the listener hears of it.
            rentalRight = PpvManager.this.parsePpvRentalRight(res.body);

            if (rentalRight != null) {
              PpvManager.this.addPpvRentalRight2(deviceHash, rentalRight);
              listener.onRentalRightPosted(resultCode, rentalRight);
            } else {
              listener.onRentalRightPosted(-1, null);
            }
            return;
        }
        // Any other code resets the counter and reaches the listener unchanged, with a null right.
        PpvManager.this.postRentalRetryCount = 0;
        listener.onRentalRightPosted(resultCode, null);
      }
    });
//    低い優先度（バックグランド用）
    thread.setPriority(1);
    thread.start(); }

  /**
   * The first fetchCount rental rights of the user, of every work.
   */
  public final void fetchPpvRentalRights(int fetchCount, GetPpvRentalRightListener listener) {
    // Starts at page 1 with a fresh list and a null user token; fetchCount is passed on as the
    // pageNumber argument of every page request.
    getPpvRentalRight2(1, fetchCount, new ArrayList<PpvRentalRight>(), null, listener);
  }

  /**
   * Fetches one page per thread and then calls itself for the next page, appending to the same
   * rentalRights list, so the listener is called once: after the last page or at the first
   * failure. Invalid arguments are logged and dropped without a callback.
   */
  final void getPpvRentalRight2(final int page, final int pageNumber, final List<PpvRentalRight> rentalRights, final String userToken, final GetPpvRentalRightListener listener)
  {
    if ((page <= 0) || (pageNumber <= 0) || (rentalRights == null) || (listener == null)) {
      Log.e("PUBLIS", "PpvManager::getPpvRentalRight() some paremters are invalid");
      return;
    }
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        MGConnectionManager.MGResponse res = MGConnectionManager.connectPpvRentalRights(PpvManager.this.appId, "SHXM04A", userToken, page, pageNumber);

        if (res == null) {
          res = new MGConnectionManager.MGResponse();
        }
        int resultCode = MGConnectionManager.errorStringToCode(res.errorCode);
        PpvRentalRight.PpvRentalRightBody body;
        switch (resultCode)
        {
          case -5:
            // The counter is shared by every page of one fetch and reset by each successful page,
            // so each page gets up to three retries.
            if (PpvManager.this.getRentalRetryCount >= 3) {
              PpvManager.this.getRentalRetryCount = 0;
              listener.onRentalRightsReceived(resultCode, null);
              return;
            }
            PpvManager.this.getRentalRetryCount += 1;

            PpvManager.this.accountManager.enqueueAuth(PpvManager.this.accountManager.getAccount(), PpvManager.this.accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
              @Override
              public final boolean onAuthError(int resultCode, String err) {
                return false;
              }

              @Override
              public final void onAuthResult(boolean success, int result, String message) {
                if (success) {
                  PpvManager.this.getPpvRentalRight2(page, pageNumber, rentalRights, userToken, listener);
                }
                else {
                  PpvManager.this.getRentalRetryCount = 0;
                  listener.onRentalRightsReceived(result, null);
                }
              }
            });
            return;

          case 0:
            PpvManager.this.getRentalRetryCount = 0;
            body = PpvManager.this.parsePpvRentalRightBody(res.body);

            // A body without ppv_rental_rights, or one that cannot be parsed, reports -1 with
            // null, and rights collected from earlier pages are not reported.
            if ((body != null) && (body.getRentalRights() != null)) {
              rentalRights.addAll(body.getRentalRights());

              // Fetch the remaining pages before caching and reporting the collected rights.
              int totalPages = body.totalPages;
              // With total_pages 3, pages 1, 2 and 3 are fetched, and page 3 falls through to
              // cache and report; a missing total_pages reads as 0, so only page 1 is fetched.
              if (page < totalPages) {
                PpvManager.this.getPpvRentalRight2(page + 1, pageNumber, rentalRights, userToken, listener);
                return;
              }

              // The cache entry for this token is replaced with a new map built from the full
              // collected list.
              PpvManager.this.putPpvRentalRights2(userToken, rentalRights);

              listener.onRentalRightsReceived(resultCode, rentalRights);
            } else {
              listener.onRentalRightsReceived(-1, null);
            }
            return;
        }
        PpvManager.this.getRentalRetryCount = 0;
        listener.onRentalRightsReceived(resultCode, null);
      }
    });
//    低い優先度（バックグランド用）
    thread.setPriority(1);
    thread.start();
  }

  /**
   * rightId is looked up among the inner map's keys, which are the rights' contentId values; null
   * arguments, an unknown token or an empty map give null.
   */
  public final synchronized PpvRentalRight getCachedPpvRentalRight2(String userToken, String rightId) {
    if ((userToken == null) || (rightId == null)) {
      Log.e("PUBLIS", "PpvManager::getCachedPpvRentalRight() some parameters are null");
      return null;
    }
    Map<String, PpvRentalRight> rightCache = (Map)this.rentalRightsCache.get(userToken);
    if ((rightCache == null) || (rightCache.isEmpty())) {
      return null;
    }
    return (PpvRentalRight)rightCache.get(rightId);
  }

  /**
   * Removes and returns the entry under rentalHash from deviceHash's map; the inner map stays in
   * the cache even when it becomes empty.
   */
  public final synchronized PpvRentalRight removePpvRentalRight(String deviceHash, String rentalHash) {
    if ((deviceHash == null) || (rentalHash == null)) {
      Log.e("PUBLIS", "PpvManager::removePpvRentalInfo() some parameters are null");
      return null;
    }
    Map<String, PpvRentalRight> rightCache = (Map)this.rentalRightsCache.get(deviceHash);
    if (rightCache == null) {
      return null;
    }
    return (PpvRentalRight)rightCache.remove(rentalHash);
  }

  /**
   * Builds a new inner map, so rights missing from the list are dropped; when two rights share a
   * contentId, the later one in the list wins.
   */
  private synchronized void putPpvRentalRights2(String userToken, List<PpvRentalRight> rights) {
    if ((userToken == null) || (rights == null)) {
      Log.e("PUBLIS", "PpvManager::putPpvRentalRights() some parameters are null");
      return;
    }

    Map<String, PpvRentalRight> rightCache = new HashMap();
    for (PpvRentalRight right : rights) {
      rightCache.put(right.contentId, right);
    }
    this.rentalRightsCache.put(userToken, rightCache);
  }

  /**
   * Adds or replaces one right, keyed by contentId, without dropping the other rights already
   * cached under this key.
   */
  private synchronized void addPpvRentalRight2(String userToken, PpvRentalRight right) {
    if ((userToken == null) || (right == null)) {
      Log.e("PUBLIS", "PpvManager::addPpvRentalRight() some parameters are null");
      return;
    }
    Map<String, PpvRentalRight> rightCache = (Map)this.rentalRightsCache.get(userToken);
    if (rightCache == null) {
      rightCache = new HashMap();
    }
    rightCache.put(right.contentId, right);

    // Needed only when the map was just created; for an existing map this stores the same instance
    // again.
    this.rentalRightsCache.put(userToken, rightCache);
  }

  /**
   * Package-private so PpvRentalRightFetcher can reuse it; a null body or malformed JSON gives
   * null, with the error only printed.
   */
  final PpvRentalRight parsePpvRentalRight(byte[] response) {
    if (response == null) {
      return null;
    }
    try {
      InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(response));

      return (PpvRentalRight)this.gson.fromJson(in, PpvRentalRight.class);
    } catch (JsonSyntaxException error) {
      error.printStackTrace();
    } catch (JsonIOException error) {
      error.printStackTrace(); }
    return null;
  }

  /**
   * Parses the paged envelope, ppv_rental_rights plus total_pages, with the same null and error
   * handling as parsePpvRentalRight.
   */
  private PpvRentalRight.PpvRentalRightBody parsePpvRentalRightBody(byte[] response)
  {
    if (response == null) {
      return null;
    }
    try
    {
      InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(response));

      return (PpvRentalRight.PpvRentalRightBody)this.gson.fromJson(in, PpvRentalRight.PpvRentalRightBody.class);
    } catch (JsonSyntaxException error) {
      error.printStackTrace();
    } catch (JsonIOException error) {
      error.printStackTrace(); }
    return null;
  }
}
