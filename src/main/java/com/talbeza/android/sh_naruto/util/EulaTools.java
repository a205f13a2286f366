/*
 * Shows the EULA dialog and reports the result to Observable observers: true after the button is
 * pressed and agreement is stored, false when the dialog is cancelled. getInstance hands out a
 * weakly held singleton and creates a new one once the old one has been collected or cleared after
 * agreement. shouldShowEula decides from a boolean resource and the stored "ALREADY_AGREED_EULA"
 * preference whether showEula should be called at all.
 */
package com.talbeza.android.sh_naruto.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

import java.lang.ref.WeakReference;
import java.util.Observable;

public class EulaTools extends Observable {
    /**
     * Weakly held, so once no caller keeps the instance it can be collected along with its
     * observers, and getInstance builds a fresh one.
     */
    private static WeakReference<EulaTools> instance = null;
    private WeakReference<EulaDialog> dialogRef = null;

    private EulaTools() {
    }

    public static EulaTools getInstance() {
        EulaTools returnInstance = null;
        if (null != instance) {
            returnInstance = instance.get();
        }
        if (null == returnInstance) {
            returnInstance = new EulaTools();
            instance = new WeakReference<>(returnInstance);
        }
        return returnInstance;
    }

    public static boolean shouldShowEula(Context context, MGDatabaseManager databaseManager) {
        boolean result = true;
        // The resource flag overrides everything: when it is false the EULA is never shown,
        // whatever is stored.
        if (!context.getResources().getBoolean(R.bool.show_eula_screen)) {
            return false;
        }
        String alreadyAgreedEula = databaseManager.getStringPreference("ALREADY_AGREED_EULA");
        // The stored value must equal "TRUE" exactly and case-sensitively; a missing (null)
        // preference means the EULA is shown.
        if (alreadyAgreedEula != null && alreadyAgreedEula.equals("TRUE")) {
            result = false;
        }
        return result;
    }

    public final void showEula(Context context, final MGDatabaseManager databaseManager) {
        // A live dialog blocks a second one, so repeated calls show at most one EULA at a time.
        if (null != dialogRef && null != dialogRef.get()) {
            return;
        }
        final EulaDialog eulaDialog = new EulaDialog(context);
        eulaDialog.setCanceledOnTouchOutside(false);
        eulaDialog.setCancelable(true);
        eulaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // setChanged must come before notifyObservers, otherwise Observable skips the
                // notification.
                setChanged();
                notifyObservers(false);
                @SuppressWarnings("unused") Dialog tempDialog = dialogRef.get();
                dialogRef = null;
            }
        });
        eulaDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Keys for which isDismissKey returns true are consumed here and do not reach the
                // dialog's default key handling.
                return MGDialogManager.isDismissKey(keyCode);
            }
        });

        RelativeLayout rl = (RelativeLayout)eulaDialog.findViewById(R.id.eula_relative_layout);
        Button btn = (Button)eulaDialog.findViewById(R.id.eula_button);
        (rl.getBackground()).setAlpha(198); // 0~255で設定できる 198 => 198/255*100=77%の不透明度。
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eulaDialog.dismiss();
                @SuppressWarnings("unused") Dialog tempDialog = dialogRef.get();
                dialogRef = null;
                @SuppressWarnings("unused") EulaTools tempTool = instance.get();
                // Clearing the singleton means the next getInstance returns a new object without
                // the previously registered observers.
                instance = null;

                // Saved before observers are notified, so an observer calling shouldShowEula
                // already gets false.
                databaseManager.putStringPreference("ALREADY_AGREED_EULA", "TRUE");

                setChanged();
                notifyObservers(true);
            }
        });

        eulaDialog.show();
        dialogRef = new WeakReference<>(eulaDialog);
    }

    static class EulaDialog extends Dialog {
        protected EulaDialog(Context context) {
            super(context, R.style.Theme_TransparentBackgroundDialog);
            setContentView(R.layout.eula_dialog);
            MGDialogManager.registerDialogContext(this, context);
        }
    }
}
