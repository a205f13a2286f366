/*
 * Maps a start intent to one of the standard account scenes and pushes the matching handler.
 * startFromIntent reads the scene name from the intent extras, picks a scene class and optional
 * parameter, and hands them to switchScene. switchScene builds the handler, appends it to the
 * stack and starts it. canHandleIntent accepts only the forced sign-in, forced sign-out and
 * password-mismatch names.
 */
package com.talbeza.android.sh_naruto.preference;

import android.content.Intent;
import android.util.Log;

public class AccountAuthStdSceneController extends AccountAuthSceneController {

    @Override
    public final void startFromIntent(Intent param) {
        Class<?> cls = null;
        Object subParam = null;

        final String sceneName = sceneNameOf(param); 
        // For example com-access-password_mismatch opens ForceSignIn with the PASSWORD_MISMATCH
        // message type, while a name not listed here falls back to SignIn with no parameter.
        if(sceneName.equals("com-access-signin")){
            cls = AccountAuthStdScene.SignIn.class;
            // The sign-in scene receives the email extra, which is null when the intent lacks it.
            subParam = param.getStringExtra("email");
        }else if(sceneName.equals("com-access-force_signin")){
            cls = AccountAuthStdScene.ForceSignIn.class;
        }else if(sceneName.equals("com-access-signout")){
            cls = AccountAuthStdScene.SignOut.class;
        }else if(sceneName.equals("com-access-force_signout")){
            cls = AccountAuthStdScene.ForceSignOut.class;
        }else if(sceneName.equals("com-access-password_mismatch")){
            cls = AccountAuthStdScene.ForceSignIn.class;
            subParam = AccountAuthStdScene.ForceSignIn.BegginingMsgType.PASSWORD_MISMATCH;
        }else if(sceneName.equals("com-access-register")){
            cls = AccountAuthStdScene.AccountRegistration.class;
        }else{
            cls = AccountAuthStdScene.SignIn.class;
        }
        switchScene(cls, subParam);
    }

    @Override
    public final boolean canHandleIntent(Intent param) {
        String sceneName = sceneNameOf(param);

        return (
                sceneName.equals("com-access-force_signin") ||
                sceneName.equals("com-access-force_signout") ||
                sceneName.equals("com-access-password_mismatch")
        );
    }

    @Override
    public final void switchScene(final Class<?> cls, final Object param) {
        // Asking for the scene already on top is a no-op, so repeated requests do not stack
        // duplicates; a different scene is always pushed, even if it sits lower in the stack.
        if(getCurrentHandler() != null) {
            Class<?> currentCls = getCurrentHandler().getClass();
            if(currentCls == cls) {
                return;
            }
        }

        AccountAuthSceneHandler handler = null;

        if(cls.equals(AccountAuthStdScene.SignIn.class)) {
            handler = new AccountAuthStdScene.SignIn(this.getActivity(),  param);
        }else if(cls.equals(AccountAuthStdScene.ForceSignIn.class)) {
            handler = new AccountAuthStdScene.ForceSignIn(this.getActivity(),  param);
        }else if(cls.equals(AccountAuthStdScene.AccountRegistration.class)) {
            handler = new AccountAuthStdScene.AccountRegistration(this.getActivity());
        }else if(cls.equals(AccountAuthStdScene.ConfirmPassword.class)) {
            handler = new AccountAuthStdScene.ConfirmPassword(this.getActivity());
        } else if (cls.equals(AccountAuthStdScene.ChangeAccountEmailAddress.class)) {
            handler = new AccountAuthStdScene.ChangeAccountEmailAddress(this.getActivity());
        }else if(cls.equals(AccountAuthStdScene.RegisteredDeviceList.class)) {
            handler = new AccountAuthStdScene.RegisteredDeviceList(this.getActivity(),  param);
        }else if(cls.equals(AccountAuthStdScene.SignOut.class)) {
            handler = new AccountAuthStdScene.SignOut(this.getActivity(),  param);
        }else if(cls.equals(AccountAuthStdScene.AccountUnregistration.class)) {
            handler = new AccountAuthStdScene.AccountUnregistration(this.getActivity(),  param);
        }else if(cls.equals(AccountAuthStdScene.ForceSignOut.class)) {
            handler = new AccountAuthStdScene.ForceSignOut(this.getActivity(),  param);
        }


        // Classes outside this list only log a warning and leave the stack unchanged.
        if(handler == null) {
            Log.w("PUBLIS", "AccountAuthStdSceneControlle :" + "cls was specified unexcepted paramater.");
            return;
        }
        // The handler is added before start so that getCurrentHandler already returns it while the
        // scene starts.
        handlers.add(handler);
        handler.start();
    }


    private static String sceneNameOf(Intent param) {
        // The intent must carry extras, since getExtras returns null otherwise. Lookup order is
        // intentextra_start_scene, then data, then the default com-access-signin, so an intent
        // with only data set to com-access-signout opens SignOut.
        String sceneName = param.getExtras().getString("intentextra_start_scene");
        if(sceneName == null) {
            sceneName = param.getExtras().getString("data");
        }
        if(sceneName == null) {
            sceneName = "com-access-signin";
        }
        return sceneName;
    }
}
