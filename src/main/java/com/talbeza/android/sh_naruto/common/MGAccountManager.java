/*
 * Serializes account authentication requests and keeps the stored account and password in step
 * with their results. enqueueAuth appends a request to authQueue, and only the head request is
 * ever started. processQueue posts the head to the main looper, where an AUTH connection task runs
 * it; the task's callback saves the credentials, notifies the request's listener and the
 * observers, then polls the head and starts the next request. Error code 2 runs a nested ADD task
 * instead, and that task's callback drops the head. Shared state is guarded by two locks:
 * accountLock for the credential preferences and queueLock for the queue.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.preference.AccountAuthConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;

public class MGAccountManager extends Observable {
    private final String logTag = "MGAccountManager : ";

    /**
     * Passed to observers as the payload of an auth result, except for AUTH codes 1 and 2. It is
     * also sent after an ADD request completes, and then it carries the wrapping addUserListener
     * instead of the caller's listener.
     */
    public class ResultNotify {
        public String message;
        public int resultCode;
        public AccountManagerAuthListener listener;
        public ResultNotify(int resultCode, String message, AccountManagerAuthListener listener) {
            super();
            this.message = message;
            this.resultCode = resultCode;
            this.listener = listener;
        }
    }

    private final Context context;
    /**
     * Both managers start null and must be assigned before getAccount, getPassword or processQueue
     * runs, because those dereference them without a check.
     */
    public MGDatabaseManager databaseManager = null;
    public MGTaskManager taskManager = null;

    /**
     * Stands for "no password": getPassword returns it when no account is stored, the success path
     * compares against it to detect a logged-out state, and the ADD request sends it as the
     * password.
     */
    private final String emptyValue;

    /**
     * Held across both preference writes on success and across getPassword's account check plus
     * password read; monitors are reentrant, so getPassword's nested getAccount call does not
     * block.
     */
    private final Object accountLock = new Object();

    /**
     * Guards authQueue; processQueue expects its caller to already hold this lock.
     */
    final Object queueLock = new Object();

    /**
     * The head is the request in flight; it stays queued until its callback polls it.
     */
    final LinkedList<AuthRequestQueue> authQueue = new LinkedList<MGAccountManager.AuthRequestQueue>();

    /**
     * The connection task is always created and executed on the main looper thread, whatever
     * thread enqueued the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MGAccountManager(Context context, String emptyValue) {
        this.context = context;
        this.emptyValue = emptyValue;
    }

    /**
     * Example: with no account stored, this returns emptyValue even if the password preference
     * still holds a value.
     */
    public final String getPassword() {
        String password;
        synchronized (accountLock) {
            if (getAccount() != null) {
                password = databaseManager.getStringPreference(context.getString(R.string.MGV_APPDATA_KEY_PASS));
            } else {
                password = emptyValue;
            }
        }
        return password;
    }

    public final String getAccount() {
        String account;
        synchronized (accountLock) {
            account = databaseManager.getStringPreference(context.getString(R.string.MGV_APPDATA_KEY_ACCOUNT));
        }
        return account;
    }

    /**
     * Processing starts here only when this add made the size 1, meaning the queue was empty;
     * otherwise the running request's callback starts the next one. A null account with a null
     * password asks to authenticate with the stored credentials.
     */
    public final void enqueueAuth(final String account, final String password, final AccountManagerAuthListener listener) {
        synchronized (queueLock) {
            authQueue.add(new AuthRequestQueue(account, password, listener));
            if (authQueue.size() == 1) {
                processQueue();
            }
        }
    }

    final void processQueue() {
        AuthRequestQueue queue = authQueue.peek();
        if (queue == null) {
            return;
        }
        // The head may already be in flight when processQueue runs again (for example after a
        // listener re-enqueues), so it is posted only once.
        if (queue.started) {
            return;
        }
        queue.started = true;
        // An empty request reads the stored credentials now, when it starts, not when it was
        // enqueued.
        final String capturedAccount = queue.isEmptyRequest() ? getAccount() : queue.account;
        final String capturedPassword = queue.isEmptyRequest() ? getPassword() : queue.password;
        final AccountManagerAuthListener listener = queue.listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                taskManager.authConnectionTask = taskManager. new AuthConnectionTask(new MGTaskManager.AuthConnectionListener() {
                    @Override
                    public final void onAuthResult(final String retCode) {
                        boolean ntfyFlg = true;
                        int purchaseStatusChanged = -1;
                        final boolean result;
                        int errorCode = AccountAuthConnection.convertErrorCode(retCode, MGConnectionManager.createUserSessionPath);
                        // Both 0 and -110 count as success.
                        if ((0 == errorCode) || (-110 == errorCode)) {
                            final String lastUsedAccount = getAccount();
                            final String lastUsedPassword = getPassword();

                            // Stored values are read before the save, so this detects a
                            // transition. Example: stored account null with password emptyValue,
                            // captured "a" with "p", gives 1; the reverse gives 2; any other case
                            // stays -1 and sends no Integer notification.
                            if ((lastUsedAccount == null) && lastUsedPassword.equals(emptyValue)) {
                                if ((capturedAccount != null) && !capturedPassword.equals(emptyValue)) {
                                    purchaseStatusChanged = 1;
                                }
                            } else if ((lastUsedAccount != null) && !lastUsedPassword.equals(emptyValue)) {
                                if ((capturedAccount == null) && capturedPassword.equals(emptyValue)) {
                                    purchaseStatusChanged = 2;
                                }
                            }

                            synchronized (accountLock) {
                                databaseManager.putStringPreference(
                                        context.getString(R.string.MGV_APPDATA_KEY_PASS),
                                        capturedPassword
                                        );
                                databaseManager.putStringPreference(
                                        context.getString(R.string.MGV_APPDATA_KEY_ACCOUNT),
                                        capturedAccount
                                        );
                            }

                            listener.onAuthResult(true, errorCode, retCode);
                            result = true;

                        } else if (2 == errorCode) {
                            ntfyFlg = false;
                            // once the user has been added, authenticate again without an account
                            final AccountManagerAuthListener addUserListener = new AccountManagerAuthListener() {
                                @Override
                                public final void onAuthResult(final boolean succeeded, final int code, final String message) {
                                    // This enqueueAuth call runs while the head is still queued,
                                    // so the size check does not start the new request; the poll
                                    // and processQueue after the ADD result start it instead.
                                    if (succeeded && capturedAccount != null) {
                                        enqueueAuth(null, emptyValue, listener);
                                        return;
                                    }
                                    listener.onAuthResult(succeeded, code, message);
                                }

                                @Override
                                public final boolean onAuthError(final int code, final String message) {
                                    return listener.onAuthError(code, message);
                                }
                            };
                            taskManager. new AuthConnectionTask(new MGTaskManager.AuthConnectionListener() {
                                @Override
                                public final void onAuthResult(final String resCode) {
                                    final int errCode = MGConnectionManager.errorStringToCode(resCode);
                                    if(errCode == 0) {
                                        addUserListener.onAuthResult(true, errCode, resCode);
                                    }
                                    else {
                                        addUserListener.onAuthResult(false, errCode, resCode);
                                    }

                                    setChanged();
                                    // Observers receive the ADD result paired with the wrapping
                                    // listener.
                                    notifyObservers(new ResultNotify(errCode, resCode, addUserListener));
                                    clearChanged();
                                    synchronized (queueLock) {
                                        authQueue.poll();
                                        processQueue();
                                    }
                                }
                            }).execute(new String[]{"ADD", null, emptyValue, "SHXM04A", "2.1.6"});

                            result = false;

                        } else {
                            // Code 1 reaches the listener only; observers are not notified.
                            if (1 == errorCode){
                                ntfyFlg = false;
                            }
                            listener.onAuthResult(false, errorCode, retCode);
                            result = false;
                        }

                        if (ntfyFlg) {
                            setChanged();
                            notifyObservers(new ResultNotify(errorCode, retCode, listener));
                            clearChanged();
                        }

                        if (-1 != purchaseStatusChanged) {
                            setChanged();
                            // Sent as a separate Integer notification after any ResultNotify.
                            notifyObservers(Integer.valueOf(purchaseStatusChanged));
                            clearChanged();
                        }

                        // For error 2 the head stays queued until the ADD callback drops it.
                        if (2 == errorCode) {
                            return;
                        }

                        synchronized (queueLock) {
                            authQueue.poll();

                            // forward same account request results, if the latest (current) account
                            // and the request account are the same.
                            final ArrayList<AccountManagerAuthListener> invokeListeners =
                                new ArrayList<AccountManagerAuthListener>();
                            // Only on success are queued requests matching the now-stored
                            // credentials answered from this result, and they never open their own
                            // connection. Example: a queued request with null account and null
                            // password always matches.
                            if (result == true) {
                                final Iterator<AuthRequestQueue> it = authQueue.iterator();
                                final String lastUsedAccount = getAccount();
                                final String lastUsedPassword = getPassword();
                                while (it.hasNext()) {
                                    final AuthRequestQueue req = it.next();
                                    final boolean isSameAccount;
                                    // check same account
                                    if (req.account == null) {
                                        if (req.password == null) {
                                            // nullnull == current ? yes
                                            isSameAccount = true;
                                        } else {
                                            // nullpass == current ?
                                            isSameAccount = req.password.equals(
                                                    lastUsedPassword);
                                        }
                                    } else {
                                        // accountpass == current ?
                                        isSameAccount = req.account.equals(lastUsedAccount)
                                            && req.password.equals(lastUsedPassword);
                                    }
                                    if (isSameAccount == true) {
                                        invokeListeners.add(req.listener);
                                        it.remove();
                                    }
                                }
                            }
                            // Listeners run with queueLock held. If one enqueues into a now-empty
                            // queue, that enqueue starts the new head itself, and the processQueue
                            // below then returns on the started flag.
                            for (AccountManagerAuthListener l: invokeListeners) {
                                l.onAuthResult(result, errorCode, retCode);
                            }

                            processQueue();
                        }
                    }
                });
                // The first array element selects the request kind; account and password are the
                // values captured when the request started.
                taskManager.authConnectionTask.execute(new String[]{"AUTH", capturedAccount, capturedPassword, "SHXM04A", "2.1.6"});
            }
        });
    }

    /**
     * One pending request; account and password are kept as given, and an empty pair is resolved
     * only when the request starts.
     */
    class AuthRequestQueue {
        final String account, password;
        final AccountManagerAuthListener listener;
        public boolean started = false;
        public AuthRequestQueue(String account, String password, AccountManagerAuthListener listener) {
            this.account = account;
            this.password = password;
            this.listener = listener;
        }
        /**
         * A null account with a non-null password is not empty and is sent as given.
         */
        final boolean isEmptyRequest() {
            return (account == null) && (password == null);
        }
    }

    public interface AccountManagerAuthListener {
        void onAuthResult(final boolean result, final int errCode, final String errMessage);
        /**
         * In this class, onAuthError is only forwarded by addUserListener and is never invoked
         * directly.
         */
        boolean onAuthError(final int errorCode, final String errorMessage);
    }
}
