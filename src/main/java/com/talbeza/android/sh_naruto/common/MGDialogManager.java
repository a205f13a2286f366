/*
 * Builds, shows and tracks the app's dialogs: progress spinners, one-, two- and three-button
 * alerts, error, version-up and maintenance notices, and fragment-based coin and read-more
 * dialogs. Most alert builders follow one sequence: configure an AlertDialog.Builder, install a
 * key filter based on isDismissKey, show it, return null on WindowManager.BadTokenException,
 * recolor the buttons, then record the dialog in dialogContextHashes and, when cancelable or asked
 * to, in trackedDialogs. Two weak-keyed static maps support bulk closing: dismissAllTrackedDialogs
 * cancels tracked dialogs on the main thread, and dismissDialogsForContext dismisses dialogs
 * registered under a given context's hash. Version-up and maintenance dialogs are kept single
 * through static WeakReferences, and later callers queue listeners that dismissAndNotify runs and
 * clears on confirm.
 */
package com.talbeza.android.sh_naruto.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.coin.CoinLackDialog;
import com.talbeza.android.sh_naruto.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_naruto.viewer.common.ReadMoreConfirmDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Only showProgress and dismissProgress use instance state, a single progress dialog tied to the
 * constructor's context. Every other member is static and shares the static maps, references and
 * listener lists declared below, so those apply across all instances.
 */
public class MGDialogManager {

    public MGDialogManager(Context context) {
        // This context is used for every ProgressDialog this instance creates and is also the key
        // under which those dialogs are registered for dismissDialogsForContext.
        this.context = context;
    }

    private final Context context;

    /**
     * The last progress dialog of this instance, null after dismissProgress. It may still hold one
     * that dismissDialogsForContext closed.
     */
    private ProgressDialog progressDialog = null;

    /**
     * A dialog from this instance that is still showing is reused rather than stacked. With
     * isCallTwice true its title and message are replaced; otherwise the call changes nothing. For
     * example, showProgress("A","x",false) followed by showProgress("B","y",false) leaves "A"/"x"
     * on screen, while passing true the second time shows "B"/"y".
     */
    public final void showProgress(String title, String msg,boolean isCallTwice) {
        if (progressDialog != null && progressDialog.isShowing()) {
            if (isCallTwice) {
                progressDialog.setTitle(title);
                progressDialog.setMessage(msg);
            }
            return;
        }

        // The field is overwritten here, so a dialog that exists but is no longer showing is
        // simply dropped and a fresh one takes its place.
        progressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        progressDialog.setTitle(title);
        progressDialog.setMessage(msg);
        // Before show() these values are only stored; ProgressDialog applies them when it builds
        // its views, giving 30 of 100 as primary progress and 70 as secondary progress.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.incrementProgressBy(30);
        progressDialog.incrementSecondaryProgressBy(70);
        progressDialog.setIndeterminate(false);
        // Not cancelable, so back does not close it; it ends through dismissProgress or through
        // dismissDialogsForContext on the same context.
        progressDialog.setCancelable(false);
        // Back, Enter and d-pad keys return false and fall through to the dialog's default
        // handling. Any other key returns true and is swallowed.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // バック・決定・方向キー以外のキー入力はダイアログで消費する
                return isDismissKey(keyCode);
            }
        });
        // Registering before show() means the dialog can be found by dismissDialogsForContext as
        // soon as it appears.
        registerDialogContext(progressDialog, context);
        progressDialog.show();
    }

    /**
     * Calling this again is harmless, because the field is null after the first call.
     */
    public final void dismissProgress() {
        // ProgressDialog 破棄
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes the next showProgress build a new dialog instead of
            // retitling the closed one.
            progressDialog = null;
        }
    }

    // ### 各種Dialog表示処理 ###

    public static Dialog createThemedProgressDialog(Context context) {
        // Dialogを作成、タイトル削除
        Dialog dialog = new Dialog(context , R.style.DialogCustomTheme);
        // The no-title feature has to be requested before setContentView below; requesting window
        // features after content is added throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Below API 21 the window background is replaced with a ColorDrawable whose ARGB value 0x0
        // has zero alpha, so only the inflated layout is visible. From API 21 on, the theme's
        // background stays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Dialogの背景を設定（透過）
            ColorDrawable drawable = new ColorDrawable(0x0);
            dialog.getWindow().setBackgroundDrawable(drawable);
        }

        // The layout must contain R.id.progress_bar. Otherwise findViewById returns null and the
        // tint call on the next lines throws.
        dialog.setContentView(R.layout.series_screen_progress);
        // プログレスバーの色を設定
        ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.progress_bar);
        // SRC_ATOP keeps the spinner drawable's own alpha shape and paints the given color over
        // it, which recolors the indeterminate animation without changing its form.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#febb0b"), PorterDuff.Mode.SRC_ATOP);
        // Not cancelable, so the caller owns dismissal. Back does not close it, and it is not
        // registered in either tracking map.
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Returns an unshown dialog with only the key filter and the context registration. The caller
     * sets the message and calls show().
     */
    @Deprecated
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog pd = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        setBackKeyListener(pd);
        registerDialogContext(pd, context);
        return pd;
    }

    /**
     * Returns an unshown dialog. When cancelable, a negative-slot cancel button is added whose
     * click routes to the given OnCancelListener, and back cancels through the same listener.
     * Touching outside the dialog does not cancel it in either case.
     */
    public static ProgressDialog createCancelableProgressDialog(Context context, String msg,
            boolean cancelable, final DialogInterface.OnCancelListener listener) {
        ProgressDialog pd = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ColorDrawable drawable = new ColorDrawable(0x0);
            pd.getWindow().setBackgroundDrawable(drawable);
        }
        setBackKeyListener(pd);
        pd.setMessage(msg);
        // With cancelable false, back does not cancel the dialog, and no button is added, so
        // listener is reached only if code calls cancel() on it.
        pd.setCancelable(cancelable);
        pd.setOnCancelListener(listener);
        pd.setCanceledOnTouchOutside(false);
        if(cancelable){
            pd.setButton2(context.getString(R.string.MGV_DLG_LABEL_CANCEL), new DialogInterface.OnClickListener(){
                public final void onClick(DialogInterface dialog, int which) {
                    // cancel() is used rather than dismiss() so that the OnCancelListener set
                    // above fires.
                    dialog.cancel();
                }
            });
        }
        registerDialogContext(pd, context);
        return pd;
    }

    public static Dialog createSeriesProgressDialog(Context context) {
        // プログレスダイアログ生成
        Dialog dialog = new Dialog(context);
        // Same construction as createThemedProgressDialog, but built with the default dialog theme
        // instead of R.style.DialogCustomTheme.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Dialogの背景を設定（透過)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ColorDrawable drawable = new ColorDrawable(0x0);
            dialog.getWindow().setBackgroundDrawable(drawable);
        }

        dialog.setContentView(R.layout.series_screen_progress);
        // プログレスバーの色を設定
        ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#febb0b"), PorterDuff.Mode.SRC_ATOP);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * The neutralButton label is placed in the positive slot with listener2. Item taps go to
     * listener with the tapped index, and checkedItem preselects an entry (-1 selects none). The
     * dialog is shown before it is registered, so a BadTokenException returns null and leaves
     * nothing registered. It is not added to trackedDialogs.
     */
    public static AlertDialog showSingleChoiceDialog(Context context, String title, CharSequence[] items, int checkedItem, String neutralButton, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listener2) {
        AlertDialog dlg = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setPositiveButton(neutralButton, listener2);
            builder.setSingleChoiceItems(items, checkedItem, listener);

            dlg = builder.create();
            dlg.show();
            // Registration comes after show(), so only dialogs that actually appeared are recorded
            // for dismissDialogsForContext.
            registerDialogContext(dlg, context);
        } catch(WindowManager.BadTokenException e) {
            // アプリ終了時に表示コールが行われた場合、アプリコンテキストを持っていると
            // 当例外となるため、当行以降で処理を中断
            e.printStackTrace();
            return null;
        }
        return  dlg;
    }

    /**
     * The dialog is built cancelable, so it is tracked. Back and dismissAllTrackedDialogs both
     * call onCancel, which is forwarded to onConfirm, so listener sees a single outcome however
     * the dialog closes. A null listener is allowed.
     */
    public static AlertDialog showSingleBtnAlert(Context context, String title, String msg, String btnTitle, final SingleBtnAlertDlgListener listener) {
        return buildSingleBtnDialog(context, title, msg, btnTitle, true, new SingleBtnAlertDlgListenerWithCancel() {
            public final void onConfirm() {
                if (listener == null) return;
                listener.onConfirm();
            }

            public final void onCancel() {
                // Cancelling counts as confirming, which keeps a plain SingleBtnAlertDlgListener
                // simple for the caller.
                onConfirm();
            }
        });
    }

    /**
     * Passes a null title to showSingleBtnAlert, so the dialog shows the message and button only.
     */
    public static AlertDialog showSingleBtnAlertSimple(Context context, String msg, String btnTitle, final SingleBtnAlertDlgListener listener) {
        return showSingleBtnAlert(context, null, msg, btnTitle, listener);
    }

    /**
     * The listener is passed through unchanged, so cancel and confirm stay distinct. With
     * cancelable false, back does not cancel and the dialog is not tracked, so the button is the
     * only way it closes.
     */
    public static AlertDialog showCancelableSingleBtnAlert(Context context, String msg, String btnTitle, boolean cancelable, final SingleBtnAlertDlgListenerWithCancel listener) {
        return buildSingleBtnDialog(context, null, msg, btnTitle, cancelable, listener);
    }

    public interface SingleBtnAlertDlgListener {
        public void onConfirm();
    }

    /**
     * Adds onCancel for callers that must tell back or mass dismissal apart from pressing the
     * button.
     */
    public interface SingleBtnAlertDlgListenerWithCancel extends SingleBtnAlertDlgListener {
        public void onCancel();
    }

    /**
     * Each reference holds the current single instance of its dialog kind. A cleared or empty
     * reference means a new dialog may be built. Being weak, they do not keep a dialog alive after
     * the system lets it go.
     */
    private static WeakReference<AlertDialog> versionUpDialogRef = new WeakReference<AlertDialog>(null);
    private static WeakReference<AlertDialog> maintenanceDialogRef = new WeakReference<AlertDialog>(null);

    /**
     * Callers who asked for the version-up or maintenance dialog while it was already up are
     * queued here. The lists hold listeners strongly until dismissAndNotify runs and clears them.
     */
    private static final ArrayList<SingleBtnAlertDlgListener> versionUpListeners = new ArrayList<SingleBtnAlertDlgListener>();
    private static final ArrayList<SingleBtnAlertDlgListener> maintenanceListeners = new ArrayList<SingleBtnAlertDlgListener>();

    /**
     * Shared builder for one-button alerts. It shows the dialog itself and returns it already
     * shown, or returns null if the window token was invalid. Only a cancelable dialog is added to
     * trackedDialogs, and every dialog that shows is registered under context.
     */
    private static AlertDialog buildSingleBtnDialog(Context context, String title, String msg, String btnTitle, boolean cancelable,
            final SingleBtnAlertDlgListenerWithCancel listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        // The click does not dismiss the dialog in code; AlertDialog closes it after a button
        // click.
        builder.setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onConfirm();
            }
        });
        // This flag decides whether back cancels the dialog, and below it also decides whether the
        // dialog is tracked.
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                // cancel() from dismissAllTrackedDialogs also lands here, so onCancel covers both
                // back and mass dismissal.
                if (listener != null) listener.onCancel();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // バック・決定・方向キー以外のキー入力はダイアログで消費する
                return isDismissKey(keyCode);
            }
        });

        AlertDialog dialog = null;
        try {
            // builder.show() both creates and shows the dialog. A BadTokenException thrown here
            // means no dialog exists, so the method returns null before any registration.
            dialog = builder.show();
        } catch(WindowManager.BadTokenException e) {
            // アプリ終了時に表示コールが行われた場合、アプリコンテキストを持っていると
            // 当例外となるため、当行以降で処理を中断
            e.printStackTrace();
            return null;
        }
        // Runs after show(), when the window exists, and gives the same transparent pre-API-21
        // background as the progress dialogs.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ColorDrawable drawable = new ColorDrawable(0x0);
            dialog.getWindow().setBackgroundDrawable(drawable);
        }
        // Dialog buttons exist only after show(), which is why they are recolored here and not on
        // the builder.
        TextView cancel = (TextView) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        TextView ok = (TextView) dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // ボタンカラーを変更
        cancel.setTextColor(context.getResources().getColor(R.color.yellow));
        ok.setTextColor(context.getResources().getColor(R.color.yellow));

        // キャンセル可能なダイアログは dismiss するダイアログリストに追加する
        if (cancelable) trackedDialogs.put(dialog, null);

        // Dialogのコンテキストを記録する
        registerDialogContext(dialog, context);

        // A non-null result is showing, registered under context and, when cancelable, tracked.
        return dialog;
    }

    /**
     * Same as showCancelableSingleBtnAlert with cancelable fixed to true, so the dialog is tracked
     * and back reaches listener.onCancel.
     */
    public static AlertDialog showSingleBtnAlertWithCancel(Context context, String msg, String btnTitle, final SingleBtnAlertDlgListenerWithCancel listener) {
        // キャンセル可能なダイアログ
        return buildSingleBtnDialog(context, null, msg, btnTitle, true, listener);
    }

    public interface TwinBtnAlertDlgListener {
        public void onResult(boolean isOk);
    }

    /**
     * Wraps a plain two-way listener. Back, or cancel from dismissAllTrackedDialogs, is reported
     * as onResult(false), the same as pressing No.
     */
    public static AlertDialog showTwinBtnAlert(Context context, String msg, String btnYesTitle, String btnNoTitle, final TwinBtnAlertDlgListener listener) {
        return showCancelableTwinBtnAlert(context, msg, btnYesTitle, btnNoTitle, true, new TwinBtnAlertDlgListenerWithCancel() {
            public final void onResult(boolean isOk) {
                if (listener == null) return;
                listener.onResult(isOk);
            }
            public final void onCancel() {
                // Mapping cancel to a false result lets callers of the plain interface treat any
                // closing other than Yes as a refusal.
                onResult(false);
            }
        });
    }

    /**
     * One flag drives both cancelability and tracking, so a dialog that back cannot close is also
     * left alone by dismissAllTrackedDialogs.
     */
    public static AlertDialog showCancelableTwinBtnAlert(Context context, String msg, String btnYesTitle, String btnNoTitle, boolean cancelable, final TwinBtnAlertDlgListenerWithCancel listener) {
        return buildTwinBtnDialog(context, msg, btnYesTitle, btnNoTitle, cancelable, cancelable, listener);
    }

    /**
     * Public variant that lets cancelability and tracking differ. For example, cancelable=false
     * with registerTrackedDialogs=true gives a dialog that back cannot close but
     * dismissAllTrackedDialogs can, and it then calls listener.onCancel. Returns null on
     * BadTokenException, with nothing tracked or registered.
     */
    public static AlertDialog buildTwinBtnDialog(Context context, String msg, String btnYesTitle, String btnNoTitle, boolean cancelable, boolean registerTrackedDialogs, final TwinBtnAlertDlgListenerWithCancel listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(btnYesTitle, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onResult(true);
            }
        });
        builder.setNegativeButton(btnNoTitle, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onResult(false);
            }
        });
        // Controls back only. Outside touches are turned off separately after show().
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onCancel();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // バック・決定・方向キー以外のキー入力はダイアログで消費する
                return isDismissKey(keyCode);
            }
        });

        AlertDialog dialog = null;
        try {
            // Everything that needs the live dialog sits inside the try block, so any
            // BadTokenException returns null before tracking or registration.
            dialog = builder.show();
            // ユーザーがダイアログ外の領域をタッチしても閉じないようにしておく
            dialog.setCanceledOnTouchOutside(false);
            // Same transparent background rule as the other builders, applied only below API 21.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ColorDrawable drawable = new ColorDrawable(0x0);
                dialog.getWindow().setBackgroundDrawable(drawable);
            }
            // Both buttons are recolored; they exist because both labels were set on the builder.
            TextView no = (TextView) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            TextView yes = (TextView) dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // ボタンカラーを変更
            no.setTextColor(context.getResources().getColor(R.color.yellow));
            yes.setTextColor(context.getResources().getColor(R.color.yellow));

            // キャンセル可能なダイアログは dismiss するダイアログリストに追加する
            if (registerTrackedDialogs) trackedDialogs.put(dialog, null);
        } catch(WindowManager.BadTokenException e) {
            // アプリ終了時に表示コールが行われた場合、アプリコンテキストを持っていると
            // 当例外となるため、当行以降で処理を中断
            e.printStackTrace();
            return null;
        }

        // Dialogのコンテキストを記録する
        registerDialogContext(dialog, context);

        // A non-null result is showing and registered under context; tracking depends on
        // registerTrackedDialogs.
        return dialog;
    }

    /**
     * Back never cancels this one, yet it is always tracked, so dismissAllTrackedDialogs is the
     * only path to onCancel. Returns null on BadTokenException.
     */
    public static AlertDialog showTwinBtnAlertWithImage(Context context, String msg, String btnYesTitle, String btnNoTitle, final TwinBtnAlertDlgListenerWithCancel listener) {
        // The inflated layout must provide dialogImage and messageText, since both are used
        // without null checks. The message goes into the custom view rather than through
        // setMessage.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.alert_dialog_with_image, null);
        ImageView dialogImage = (ImageView) dialogView.findViewById(R.id.dialogImage);
        TextView dialogMsg = (TextView) dialogView.findViewById(R.id.messageText);

        dialogImage.setImageResource(R.drawable.icon);
        dialogMsg.setText(msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(btnYesTitle, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onResult(true);
            }
        });
        builder.setNegativeButton(btnNoTitle, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onResult(false);
            }
        });
        // The dialog is not cancelable, but the OnCancelListener below still fires when
        // dismissAllTrackedDialogs calls cancel().
        builder.setCancelable(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onCancel();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // バック・決定・方向キー以外のキー入力はダイアログで消費する
                return isDismissKey(keyCode);
            }
        });
        // The custom view replaces the standard message area, and the Yes/No buttons come from the
        // builder as usual.
        builder.setView(dialogView);

        AlertDialog dialog = null;
        try {
            dialog = builder.show();
            TextView no = (TextView) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            TextView yes = (TextView) dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // ボタンカラーを変更
            no.setTextColor(context.getResources().getColor(R.color.yellow));
            yes.setTextColor(context.getResources().getColor(R.color.yellow));

            // Tracked unconditionally, unlike buildTwinBtnDialog, where tracking is a parameter.
            trackedDialogs.put(dialog, null);
        } catch(WindowManager.BadTokenException e) {
            // アプリ終了時に表示コールが行われた場合、アプリコンテキストを持っていると
            // 当例外となるため、当行以降で処理を中断
            e.printStackTrace();
            return null;
        }

        // Dialogのコンテキストを記録する
        registerDialogContext(dialog, context);

        // Registration happens only after a successful show, so a null return leaves no map entry.
        return dialog;
    }

    /**
     * Separate from TwinBtnAlertDlgListener, not a subtype of it, so implementers supply onResult
     * and onCancel together.
     */
    public interface TwinBtnAlertDlgListenerWithCancel {
        public void onResult(boolean isOk);
        public void onCancel();
    }

    /**
     * Title-bearing variant. The dialog is cancelable and tracked with no option to turn either
     * off.
     */
    public static AlertDialog showNamedTwinBtnAlert(Context context, String title, String msg, String btnYesTitle, String btnNoTitle, final TwinBtnAlertDlgListenerWithCancel listener) {
        return buildNamedTwinBtnDialog(context, title, msg, btnYesTitle, btnNoTitle, listener);
    }

    /**
     * Uses R.style.AppCompatAlertDialogStyle and a title, unlike buildTwinBtnDialog. Back and
     * dismissAllTrackedDialogs both reach listener.onCancel. Returns null on BadTokenException.
     */
    private static AlertDialog buildNamedTwinBtnDialog(Context context, String title, String msg, String btnYesTitle, String btnNoTitle, final TwinBtnAlertDlgListenerWithCancel listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(btnYesTitle, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onResult(true);
            }
        });
        builder.setNegativeButton(btnNoTitle, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onResult(false);
            }
        });
        // Fixed to true, which matches the unconditional tracking below, so back and mass
        // dismissal both route to onCancel.
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onCancel();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // バック・決定・方向キー以外のキー入力はダイアログで消費する
                return isDismissKey(keyCode);
            }
        });

        AlertDialog dialog = null;
        try {
            dialog = builder.show();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ColorDrawable drawable = new ColorDrawable(0x0);
                dialog.getWindow().setBackgroundDrawable(drawable);
            }
            TextView no = (TextView) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            TextView yes = (TextView) dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // ボタンカラーを変更
            no.setTextColor(context.getResources().getColor(R.color.yellow));
            yes.setTextColor(context.getResources().getColor(R.color.yellow));
        } catch(WindowManager.BadTokenException e) {
            // アプリ終了時に表示コールが行われた場合、アプリコンテキストを持っていると
            // 当例外となるため、当行以降で処理を中断
            e.printStackTrace();
            return null;
        }

        // キャンセル可能なダイアログは dismiss するダイアログリストに追加する
        trackedDialogs.put(dialog, null);

        // Dialogのコンテキストを記録する
        registerDialogContext(dialog, context);

        // Tracking and registration follow the try block, so only a dialog that was shown reaches
        // them.
        return dialog;
    }

    /**
     * Receives the EditText's contents as a String when the positive button of showEditTextDialog
     * is pressed.
     */
    public interface AlertDlgListenerEditText {
        public void onTextConfirmed(String text);
    }

    /**
     * Receives the checkbox state when the OK button of showCheckBoxDialog is pressed.
     */
    public interface CheckBoxDlgListener {
        public void onCheckResult(boolean isChecked);
    }

    interface SelectBookEditDlgListener {

    }

    interface SelectLanguageDlgListener {

    }

    /**
     * One callback per button. There is no cancel callback, so a triple-button dialog that is
     * cancelled reports nothing to this listener.
     */
    public interface TripleBtnAlertDlgListenerWithCancel {
        public void onPositive();
        public void onNeutral();
        public void onNegative();
    }

    /**
     * ダイアログの作成、設定を行い、そのインスタンスを返す
     */
    public static AlertDialog buildTripleBtnDialog(Context context, String msg,
            String btnYesTitle, String btnCancelTitle,
            String btnNoTitle, boolean cancelable,
            boolean registerTrackedDialogs,
            final TripleBtnAlertDlgListenerWithCancel listener) {
        // The neutral slot carries btnCancelTitle and calls onNeutral. The OnCancelListener set
        // below is empty, so back (when cancelable) or dismissAllTrackedDialogs closes the dialog
        // without any listener call. Returns null on BadTokenException.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(btnYesTitle, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onPositive();
            }
        });
        builder.setNeutralButton(btnCancelTitle, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onNeutral();
            }
        });
        builder.setNegativeButton(btnNoTitle, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onNegative();
            }
        });
        // Decides whether back may close the dialog; tracking is controlled separately by
        // registerTrackedDialogs.
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // バック・決定・方向キー以外のキー入力はダイアログで消費する
                return isDismissKey(keyCode);
            }
        });

        // 作成完了ダイアログ
        AlertDialog dialog = null;
        try {
            dialog = builder.show();

            // Only the negative and positive buttons are recolored; the neutral button keeps the
            // theme's color.
            TextView no = (TextView) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            TextView yes = (TextView) dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            // ボタンカラーを変更
            no.setTextColor(context.getResources().getColor(R.color.yellow));
            yes.setTextColor(context.getResources().getColor(R.color.yellow));

            // キャンセル可能なダイアログは dismiss するダイアログリストに追加する
            if (registerTrackedDialogs) trackedDialogs.put(dialog, null);
        } catch(WindowManager.BadTokenException e) {
            // アプリ終了時に表示コールが行われた場合、アプリコンテキストを持っていると
            // 当例外となるため、当行以降で処理を中断
            e.printStackTrace();
            return null;
        }

        // Dialogのコンテキストを記録する
        registerDialogContext(dialog, context);

        // A non-null result is showing and registered under context; tracking depends on
        // registerTrackedDialogs.
        return dialog;
    }

    /**
     * Download-error listener. onCancel is called by showDownloadErrorDialog when its generic
     * dialog could not be shown, in addition to onConfirm for the button.
     */
    interface SingleBtnAlertDlgListenerForDLConnectionErrorDlg extends SingleBtnAlertDlgListener {
        public void onCancel();
    }

    /**
     * Only errorCode -24 produces a dialog: the maintenance dialog, with no listener. Every other
     * code returns null and shows nothing.
     */
    public static AlertDialog showNetworkErrorDialog(Context context, ObserverNotificationInfo.NetworkConnectionInfo info) {
        if (info.errorCode == -24) {
            return showMaintenanceDialog(context, null);
        }
        return null;
    }

    /**
     * Dispatches on errorCode. 0 shows nothing and returns null, -17 goes to the version-up
     * dialog, -24 to the maintenance dialog, and any other code gets a one-button dialog whose
     * text is chosen below. Through showSingleBtnAlertWithCancel that dialog is cancelable and
     * tracked, and cancelling it calls listener.onConfirm.
     */
    public static AlertDialog showErrorCodeDialog(Context context, int errorCode, final SingleBtnAlertDlgListener listener) {
        AlertDialog dialog = null;

        if (errorCode == 0) {
            // OKが渡されてきた場合は何もしない
        } else if (errorCode == -17) {
            dialog = showVersionUpDialog(context, listener);
        } else if (errorCode == -24) {
            dialog = showMaintenanceDialog(context, listener);
        } else {
            // その他の場合、汎用エラー画面
            String msg = context.getString(R.string.contents_downloading_error);
            // Message choice example: -1000 selects the disk-full text, -7 the cancel text, and an
            // unlisted code such as -3 keeps the generic downloading-error text.
            if (errorCode == -7) {
                msg = context.getString(R.string.contents_downloading_cancel);
            } else if(errorCode == -1000) {
                msg = context.getString(R.string.contents_downloading_error_when_diskfull);
            } else if(errorCode == -1001) {
                msg = context.getString(R.string.contents_downloading_error_when_writefailed);
            } else if (errorCode == -14) {
                msg = context.getString(R.string.contents_downloading_error_when_contentsId_unmatch);
            } else if (errorCode == -15) {
                msg = context.getString(R.string.MGV_DLG_MSG_SERVERERROR);
            } else if (errorCode == -25){
                msg = context.getString(R.string.contents_downloading_error_not_signin);
            }
            MGConnectionManager.codeToErrorString(errorCode);
            // シングルボタンダイアログを表示
            dialog = showSingleBtnAlertWithCancel(context, msg
                    , context.getString(R.string.reader_ok)
                    , new SingleBtnAlertDlgListenerWithCancel() {
                public final void onConfirm() {
                    if(listener == null) return;
                    listener.onConfirm();
                }
                public final void onCancel() {
                    onConfirm();
                }
            });
        }
        // null for code 0, for a BadTokenException on the generic path, or when the version-up or
        // maintenance call returned null.
        return dialog;
    }

    /**
     * Returns whether the error was handled through a dialog. It is false for 0, for codes
     * isReportableError rejects, and for -17 or -24 when no dialog came back. On the generic path
     * it is true even if the dialog failed to show; the caller then learns of the failure only
     * through onCancel.
     */
    public static boolean showDownloadErrorDialog(Context context, int errorCode, final SingleBtnAlertDlgListenerForDLConnectionErrorDlg listener) {
        // The same codes are handled as in showErrorCodeDialog, but codes 5 and -7 are filtered
        // out first. The generic message also gets the connection code's text appended, and its
        // button uses R.string.MGV_DLG_LABEL_OK.
        AlertDialog dialog = null;
        if (errorCode == 0) {
            // 何もせずにreturn
            return false;
        } else if (errorCode == -17) {
            // If a version-up dialog is already showing, the listener is queued on it and that
            // dialog is returned, so the result is true without a new dialog.
            dialog = showVersionUpDialog(context, listener);
            return dialog != null;
        } else if (errorCode == -24) {
            dialog = showMaintenanceDialog(context, listener);
            return dialog != null;
        } else if(!isReportableError(errorCode)) {
            // Codes 5 and -7 end here with false and no dialog, so the -7 cancel message used by
            // showErrorCodeDialog never appears on this path.
            return false;
        } else {
            // その他の場合、汎用エラー画面
            String msg = context.getString(R.string.contents_downloading_error);
            // Fewer codes have their own text here than in showErrorCodeDialog; -14 falls back to
            // the generic downloading-error text.
            if (errorCode == -15) {
                msg = context.getString(R.string.MGV_DLG_MSG_SERVERERROR);
            } else if (errorCode == -25) {
                msg = context.getString(R.string.contents_downloading_error_not_signin);
            } else if(errorCode == -1000) {
                msg = context.getString(R.string.contents_downloading_error_when_diskfull);
            } else if(errorCode == -1001) {
                msg = context.getString(R.string.contents_downloading_error_when_writefailed);
            }
            // For example, with errorCode -15 the server-error text becomes that text followed by
            // "(" plus codeToErrorString(-15) plus ")".
            msg = formatWithConnectionCode(msg, errorCode);
            // シングルボタンダイアログを表示
            dialog = buildSingleBtnDialog(context, null, msg
                    , context.getString(R.string.MGV_DLG_LABEL_OK)
                    , true
                    , new SingleBtnAlertDlgListenerWithCancel() {
                public final void onConfirm() {
                    if(listener == null) return;
                    listener.onConfirm();
                }

                public final void onCancel() {
                    onConfirm();
                }
            });
            // Null only after a BadTokenException, so onCancel stands in for the onConfirm the
            // user could never trigger.
            if(dialog == null){
                // BadTokenException発生
                if (listener != null) listener.onCancel();
            }
            // Reached whether or not the dialog showed. The null case has already been reported
            // through onCancel.
            return true;
        }
    }

    /**
     * The listener is assigned to the fragment before show(), so it is in place when the
     * fragment's buttons are created. show() commits through the activity's FragmentManager, and
     * the dialog is neither tracked nor registered.
     */
    public static CoinLackDialog showCoinLackDialog(final Activity activity, final CoinLackDialog.CoinLackDialogClickListener listener) {
        CoinLackDialog dialog = new CoinLackDialog();
        dialog.clickListener = listener;
        dialog.show(activity.getFragmentManager(), null);
        return dialog;
    }

    /**
     * ダイアログの幅を変更する.
     */
    public static void setDialogWidth(Window dialogWindow, int dialogWidth) {
        // getAttributes returns the window's current layout parameters. The change takes effect
        // only through the setAttributes call below.
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // 幅指定の値が-1('MATCH_PARENT'指定)の場合は元々の幅を維持する
        if(dialogWidth != WindowManager.LayoutParams.MATCH_PARENT) {
            // A width of MATCH_PARENT (-1) skips the assignment, so the window keeps whatever
            // width it had. Any other value, including WRAP_CONTENT (-2), is written as is.
            params.width = dialogWidth;
        }
        dialogWindow.setAttributes(params);
    }

    /**
     * 画面の表示モード(縦横)に応じてダイアログの幅調整を行う
     */
    @SuppressWarnings("deprecation")
    public static void adjustDialogWidth(Context context, Window dialogWindow) {
        // Measures the default display of the given context's WindowManager, so the size is the
        // whole display rather than the dialog's parent view.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();

        // 画面の幅と高さのうち短い方の90%の幅で表示する
        final float SCALE = 0.9f;
        // The shorter side sets the width in both orientations. A 1080x1920 portrait display gives
        // (int)(1080*0.9)=972 px, and the same display in landscape (1920x1080) gives
        // (int)(1080*0.9)=972 px as well, so the dialog width does not change on rotation.
        if(displayWidth > displayHeight) {
            // 横画面時は画面の高さを基準に幅を指定
            int w = (int) (displayHeight * SCALE);
            setDialogWidth(dialogWindow, w);
        } else {
            // 縦画面時は画面の幅を基準に幅を指定
            int w = (int) (displayWidth * SCALE);
            setDialogWidth(dialogWindow, w);
        }
    }

    /**
     * The context field must be set by whoever creates this listener. Each key goes through
     * handleBackKey, which acts only on back, and the return value follows isDismissKey, so back
     * itself is not consumed.
     */
    static class BackKeyListener implements DialogInterface.OnKeyListener {
        Context context;

        @Override
        public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // On back with an Activity context this finishes the task's activities and notifies
            // the maintenance listeners before the dialog's default back handling runs.
            handleBackKey(context, keyCode);

            return isDismissKey(keyCode);
        }
    }

    /** バック・決定・方向キー以外のキー入力を消費するリスナーを設定する */
    public static Dialog setBackKeyListener(Dialog dialog) {
        // バック・決定・方向キー以外のキー入力はダイアログで消費する
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Replaces any key listener already set on the dialog. Back returns false here, so
            // whether back closes the dialog depends only on its cancelable flag.
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return isDismissKey(keyCode);
            }
        });
        // The same dialog is returned so the call can be chained, as createProgressDialog does.
        return dialog;
    }

    /**
     * True when no dialog is held, when dismissAndNotify has cleared the reference, or when the
     * held dialog is no longer showing. showVersionUpDialog builds a new dialog only in those
     * cases.
     */
    public static boolean isVersionUpDialogDismissed() {
        return versionUpDialogRef.get() == null
                || versionUpDialogRef.isEnqueued()
                || !versionUpDialogRef.get().isShowing();
    }

    /**
     * Keeps one version-up dialog per process. While one is up, a non-null listener is queued and
     * the existing dialog is returned. Otherwise a new dialog is built, registered, shown and
     * stored, and the listener is queued on it. Queued listeners run when the dialog's button
     * triggers dismissAndNotify.
     */
    public static AlertDialog showVersionUpDialog(final Context context, final SingleBtnAlertDlgListener listener) {
        if (!isVersionUpDialogDismissed()) {
            // ダイアログが存在していた場合、listener が存在すれば登録する
            if (listener != null) versionUpListeners.add(listener);
            return versionUpDialogRef.get();
        }

        VersionUpDialog.BtnAlertDlgListener btnAlertDlgListener = new VersionUpDialog.BtnAlertDlgListener() {
            public final void onConfirm() {
                // Clears the shared reference so the next call builds a new dialog, runs and
                // empties the queued listeners, and then opens the app store search.
                dismissAndNotify(versionUpDialogRef, versionUpListeners);

                String packageStr = context.getPackageName();
                // The market: search URI is built from this app's own package name, taken from the
                // context at click time.
                Uri uri = Uri.parse("market://search?q=pname:" + packageStr);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity, because
                // starting an activity from a non-Activity context without it throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        };

        // Passes the static versionCode, which stays -1 until setVersionCode is called.
        AlertDialog dialog = new VersionUpDialog(context, versionCode, btnAlertDlgListener);
        // キー入力を制限するリスナーを設定する
        setBackKeyListener(dialog);

        // Dialogのコンテキストを記録する
        registerDialogContext(dialog, context);

        dialog.show();
        // The reference is stored only after show() returns, so the dialog counts as present from
        // that point on.
        versionUpDialogRef = new WeakReference<AlertDialog>(dialog);

        if (listener != null) versionUpListeners.add(listener);

        return dialog;
    }

    /**
     * Shared by the version-up and maintenance dialogs. It is -1 until setVersionCode runs.
     */
    public static int versionCode = -1;

    public static void setVersionCode(int code) {
        versionCode = code;
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException. finishAffinity closes
     * this task's activities of the same affinity, and killProcess then ends the process without
     * waiting for those activities to finish.
     */
    public static void exitApp(Context context) {
        Activity activity = (Activity) context;
        // 全画面を終了させる！
        activity.finishAffinity();
        // プロセスキル
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Unlike isVersionUpDialogDismissed, this does not check isShowing. A maintenance dialog that
     * was closed but is still referenced and not cleared counts as present, so
     * showMaintenanceDialog returns it instead of building a new one.
     */
    private static boolean isMaintenanceDialogDismissed() {
        return maintenanceDialogRef.get() == null
                || maintenanceDialogRef.isEnqueued();
    }

    /**
     * Stricter than isMaintenanceDialogDismissed: the dialog must be referenced, not cleared, and
     * currently showing.
     */
    public static boolean isMaintenanceDialogShowing() {
        // null チェック, 既に破棄されている場合は false
        return maintenanceDialogRef.get() != null
                && !maintenanceDialogRef.isEnqueued()
                && maintenanceDialogRef.get().isShowing();
    }

    /**
     * Keeps one maintenance dialog per process, mirroring showVersionUpDialog. An existing one
     * gets the listener queued and is returned. Otherwise the listener list is reset, the new
     * listener queued, and a fresh dialog shown whose button notifies listeners and then exits the
     * app.
     */
    public static AlertDialog showMaintenanceDialog(final Context context, final SingleBtnAlertDlgListener listener) {
        // メンテナンスダイアログが既に表示されているかを判定する
        if (!isMaintenanceDialogDismissed()) {
            // 表示していた場合、ログを出しておく
           Log.e("PUBLIS", ">>>> MGDialogManager#showMaintenanceModeDialog::skip showing because dialog has already been displayed.");
            // ダイアログが存在していた場合、listener が存在すれば登録する
            if (listener != null) maintenanceListeners.add(listener);
            return maintenanceDialogRef.get();
        }
        // Listeners queued for an earlier maintenance dialog are dropped before a new one is
        // built, so only callers of this dialog are notified.
        maintenanceListeners.clear();

        if (listener != null) maintenanceListeners.add(listener);

        // 以下、新しいダイアログが必要だと判断した場合の処理

        MaintenanceDialog.BtnAlertDlgListener btnAlertDlgListener = new MaintenanceDialog.BtnAlertDlgListener() {
            // Listeners are notified first because exitApp kills the process, and nothing after it
            // runs.
            public final void onButtonClick() {
                dismissAndNotify(maintenanceDialogRef, maintenanceListeners);
                exitApp(context);
            }
        };
        // The notice address is built from SLIM_CONFIG.scheme, the notice.example system property
        // (which falls back to that same key as its value) and a fixed path.
        AlertDialog dialog = new MaintenanceDialog(context, versionCode, SLIM_CONFIG.scheme + "://" + System.getProperty("notice.example", "notice.example") + "/notice/app.json", btnAlertDlgListener);
        // キー入力を制限するリスナーを設定する
        setBackKeyListener(dialog);

        // Dialogのコンテキストを記録する
        registerDialogContext(dialog, context);

        dialog.show();
        // Stored after show(), which is the point from which isMaintenanceDialogDismissed starts
        // returning false.
        maintenanceDialogRef = new WeakReference<AlertDialog>(dialog);
        return dialog;
    }

    /**
     * url, dialog and context have to be set before execute(). doInBackground fetches the body off
     * the UI thread, and onPostExecute puts it into the dialog as its message and shows it.
     */
    private static class MaintenanceBodyTask extends AsyncTask<Object, Object, String> {
        String url;
        AlertDialog dialog;
        Context context;

        protected final String doInBackground(Object... params) {
            // 3000 and 5000 are timeout values in the units MGConnectionManager expects. The two
            // false flags are passed through as given.
            MGConnectionManager.MGResponse response = MGConnectionManager.connectGetWithTimeout(url, null, false, false, 3000, 5000);

            // Returns null for a missing response, a missing body, a status other than 200, or an
            // empty body. onPostExecute treats all of these the same.
            if (response == null || response.body == null) return null;
            if (response.statusCode == 200 && response.body.length != 0) {
                // The bytes are decoded with the platform default charset, which is UTF-8 on
                // Android.
                return new String(response.body);
            }
            return null;
        }

        // doInBackground からの戻り値は onPostExecute のパラメータとして渡される
        protected final void onPostExecute(String result) {
            if (result == null) {
                // ここは不測の事態なのでログ出しておく
                Log.e("PUBLIS", ">>>>> getMessageBodyAndShowDialog::result body == null!!");
                // A failed fetch falls back to the built-in maintenance message, so the dialog
                // still shows text.
                result = context.getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE);
            }
            // Turns HTML line breaks into newlines in any letter case and with optional slash and
            // spaces. For example "A<br>B<BR />C" becomes "A\nB\nC".
            dialog.setMessage(result.replaceAll("<[Bb][Rr]\\s*/?>", "\n"));
            try {
                // A BadTokenException is printed and ignored, so nothing is shown if the window's
                // owner is gone.
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }

    }

    // 選択された項目に応じた処理は行わない
    static class ContentsItemClickListener implements DialogInterface.OnClickListener {
        MGOnlineContentsListItem item;

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (item.isPurchasedAndDownloaded()) {
                if (which == 0) {
                } else if (1 == which) {
                }
            } else if (item.isPurchased() || item.isFree()) {
                if (which == 0) {
                }
            } else {
                if (which == 0) {
                }
            }
        }
    }

    static class ChoiceItemClickListener implements DialogInterface.OnClickListener {
        ContentsInfo contentsInfo;
        ArrayList values;

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (which < contentsInfo.entries.size()) {
                int updateState = (Integer) values.get(which);
            }
        }
    }

    /**
     * Can be called from any thread, because the work is posted to the main looper. The snapshot
     * is taken and the map cleared before any cancel(), so cancel callbacks may track new dialogs
     * without disturbing the loop, and those new dialogs stay tracked. cancel() fires each
     * dialog's OnCancelListener, which the builders route to listener.onCancel.
     */
    public static void dismissAllTrackedDialogs() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public final void run() {
                // Copying the keys into a HashSet holds them strongly, so none disappears from the
                // WeakHashMap during the loop.
                Set<AlertDialog> keys = Collections.unmodifiableSet(new HashSet<AlertDialog>(trackedDialogs.keySet()));
                trackedDialogs.clear();
                for (AlertDialog key : keys) {
                    // Dialogs that are no longer showing are skipped, so they get no second
                    // onCancel. Clearing the map above already dropped them.
                    if (!key.isShowing()) continue;

                    key.cancel();
                }
            }
        });
    }

    /**
     * Clears the reference first, so the matching is...Dismissed check returns true while
     * listeners run. Each queued listener's onConfirm is then called in the order it was added,
     * and the list is emptied.
     */
    private static void dismissAndNotify(WeakReference<AlertDialog> dialogRef, ArrayList<SingleBtnAlertDlgListener> listeners) {
        dialogRef.clear();

        // listenerを呼ぶ
        for (SingleBtnAlertDlgListener listener : listeners) {
            listener.onConfirm();
        }
        listeners.clear();
    }

    /**
     * Acts only on KEYCODE_BACK with an Activity context. Any other key or context does nothing.
     */
    public static void handleBackKey(Context context, int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back キーで終了したい
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // アプリ終了
                activity.finishAffinity();

                // Maintenance listeners are notified on back even when no maintenance dialog is
                // up; with an empty list this only clears the reference.
                dismissAndNotify(maintenanceDialogRef, maintenanceListeners);
            }
        }
    }

    /**
     * Used as a weak set: the values are always null, and a dialog that is garbage-collected
     * leaves the map on its own.
     */
    private static final Map<AlertDialog, Void> trackedDialogs = new WeakHashMap<AlertDialog, Void>();

    /**
     * Shows a non-cancelable text-input dialog. The positive button passes the current text to
     * listener, which must be non-null because it is called without a check. The negative button
     * just closes the dialog. No key filter, tracking or registration is applied.
     */
    public static void showEditTextDialog(Context context, String message, String defaultText, String yesText, String noText, final AlertDlgListenerEditText listener) {
        // ダイアログ生成
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message);
        builder.setCancelable(false);

        // EditText生成
        final EditText editText = new EditText(context);
        editText.setText(defaultText);
        builder.setView(editText);
        builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                String text = editText.getText().toString();
                listener.onTextConfirmed(text);
            }
        });
        builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                // 何もしない
            }
        });

        // Show happens outside any try block, so a BadTokenException here reaches the caller.
        AlertDialog dialog = builder.show();
        TextView no = (TextView) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        TextView yes = (TextView) dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        no.setTextColor(context.getResources().getColor(R.color.yellow));
        yes.setTextColor(context.getResources().getColor(R.color.yellow));
    }

    /**
     * The layout must contain R.id.cb_show_dialog_mode. Only an OK button exists, and with
     * cancelable false it is the only way to close the dialog, so listener is called with the
     * checkbox state each time it closes. listener must be non-null.
     */
    public static void showCheckBoxDialog(final Context context, String title, String message,
            String checkBoxText, final CheckBoxDlgListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_checkbox_view, null);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.cb_show_dialog_mode);
        checkBox.setText(checkBoxText);
        builder.setView(layout);
        builder.setPositiveButton(context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                listener.onCheckResult(checkBox.isChecked());
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void registerDialogContext(Dialog dialog, Context context) {
        // Only the context's hashCode is stored, so the map does not keep the context alive.
        // Registering the same dialog again replaces its earlier entry.
        dialogContextHashes.put(dialog, new Integer(context.hashCode()));
    }

    /**
     * Weak keys let dialogs drop out once they are collected, so entries are never removed
     * explicitly.
     */
    private static final Map<Dialog, Integer> dialogContextHashes = new WeakHashMap<Dialog, Integer>();

    /**
     * Closes every showing dialog registered under this context's hash, such as when that context
     * goes away. It uses dismiss() rather than cancel(), so OnCancelListeners are not called and
     * listener.onCancel is not reached. Entries stay in the map until their dialogs are collected.
     */
    public static void dismissDialogsForContext(Context context) {
        int targetHash = context.hashCode();

        Set<Dialog> keys = Collections.unmodifiableSet(new HashSet<Dialog>(dialogContextHashes.keySet()));
        for (Dialog key : keys) {
            // The snapshot holds each key strongly, so get(key) finds its entry during the loop,
            // and unboxing the Integer is therefore fine.
            if (!key.isShowing() || targetHash != dialogContextHashes.get(key).intValue()) continue;
            key.dismiss();
        }
    }

    /**
     * Copies the builder's values into the fragment's argument Bundle under fixed keys that
     * CoinConsumptionDialog reads. Either builder.fragment or builder.activity must be non-null,
     * and the fragment is preferred when both are set.
     */
    public static CoinConsumptionDialog showCoinConsumptionDialog(CoinConsumptionDialog.Builder builder) {
        Bundle arg = new Bundle();
        arg.putString("episodeNumber", builder.episodeNumber);
        arg.putString("subtitle", builder.subtitle);
        arg.putString("dialogTitle", builder.dialogTitle);
        arg.putString("priceCoinText", builder.priceCoinText);
        arg.putString("ownCoinText", builder.ownCoinText);
        arg.putString("ownCoinValue", builder.ownCoinValue);
        arg.putString("positiveButtonText", builder.positiveButtonText);
        arg.putString("negativeButtonText", builder.negativeButtonText);
        arg.putInt("dialogAnimationResourcesId", builder.animationResId);
        arg.putBoolean("isEpisode", builder.isEpisode);

        // ダイアログ生成.
        CoinConsumptionDialog dialog = new CoinConsumptionDialog();
        dialog.setArguments(arg);
        // The click listener goes through a static setter rather than the arguments, since a
        // listener cannot be put into a Bundle.
        CoinConsumptionDialog.setClickListener(dialog, builder.clickListener);
        dialog.setCancelable(builder.cancelable);

        // 表示
        if (builder.fragment != null) {
            // With a fragment, the dialog is added to that fragment's child FragmentManager, so it
            // belongs to the fragment.
            dialog.show(builder.fragment.getChildFragmentManager(), null);
        } else {
            FragmentTransaction transaction = builder.activity.getFragmentManager().beginTransaction();
            transaction.add(dialog, null);
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state; in that case it may not come back after the activity is recreated.
            transaction.commitAllowingStateLoss();
        }
        return dialog;
    }

    // バック・決定・方向キー以外は true を返し、キー入力を消費させる
    public static boolean isDismissKey(int keyCode) {
        // Returning false lets the dialog's default handling run: back cancels a cancelable
        // dialog, d-pad keys move focus and Enter or center presses the focused button. Any other
        // key, such as volume or menu, returns true and is consumed.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            return false;
        default:
            break;
        }
        return true;
    }

    /**
     * Only 5 and -7 are filtered out; every other code, including 0, returns true.
     * showDownloadErrorDialog handles 0 before calling this.
     */
    static boolean isReportableError(int errCode) {
        if(5 == errCode) {
            return false;
        }
        if(-7 == errCode) {
            return false;
        }
        return true;
    }

    public static DialogFragment showReadMoreConfirmDialog(FragmentManager fragmentManager
            , ReadMoreConfirmDialog.OnButtonClickListener listener, int price) {
        // The price travels in the fragment's arguments under ReadMoreConfirmDialog.priceKey. The
        // listener is set directly on the instance before show() commits the fragment.
        ReadMoreConfirmDialog dialog = new ReadMoreConfirmDialog();
        Bundle argument = new Bundle();
        argument.putInt(ReadMoreConfirmDialog.priceKey, price);
        dialog.setArguments(argument);
        dialog.buttonListener = listener;
        dialog.show(fragmentManager, null);
        return dialog;
    }

    public static String formatWithConnectionCode(String message, int connectCode) {
        // The suffix text is whatever MGConnectionManager maps connectCode to, placed in
        // parentheses after the message by formatWithSuffix.
        String errMsg = MGConnectionManager.codeToErrorString(connectCode);
        return formatWithSuffix(message, errMsg);
    }

    public static String formatWithSuffix(String message, String suffix) {
        // For example ("Failed", "X") gives "Failed(X)" with no space added. message must be
        // non-null for the StringBuilder constructor, while a null suffix is appended as the text
        // "null".
        return new StringBuilder(message).append("(").append(suffix).append(")").toString();
    }

}
