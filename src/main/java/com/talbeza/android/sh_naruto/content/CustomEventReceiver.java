/*
 * Receives broadcasts for the actions listed in the actions array on behalf of an activity,
 * registering and unregistering itself through that activity. With the array empty, register and
 * unregister do nothing and onReceive never matches an action. When an action does match and the
 * activity implements CustomEventInterface, onReceive asks it for an InquiryResult and passes it
 * to InquiryResult.isOk.
 */
package com.talbeza.android.sh_naruto.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class CustomEventReceiver extends BroadcastReceiver{

    /** カスタムイベント受付で終了結果を受け取る場合に使用する種類 */
    public static enum InquiryResult{
     RESULT_OK,
     RESULT_NG;

        /*終了結果判定*/
        static boolean isOk(final InquiryResult result){
            // Only RESULT_OK yields true; RESULT_NG falls to default. A null result throws
            // NullPointerException at the switch.
            switch(result){
                case RESULT_OK:
                    return true;

                default:
                    return false;
            }
        }
    }

    private final Activity activity; //登録・解除・メッセージを受け取る側(アクティビティ)

    /*アクティビティ側のインターフェース*/
    public static interface CustomEventInterface{
        public InquiryResult getResult();
    }
    
    /*受け付けるアクション*/
    public static final String[] actions = {
    };

    /** コンストラクタ */
    public CustomEventReceiver(final Activity original){
        super();
        activity = original;
    }
    
    /** レシーバの登録 */
    public final void register(){
    	// The same length check as in unregister keeps the two calls paired, so unregisterReceiver
    	// runs only when registerReceiver could have run.
    	if(CustomEventReceiver.actions.length > 0){
	        IntentFilter filter = new IntentFilter();
	        for(String action : CustomEventReceiver.actions){
	            filter.addAction(action);
	        }
	        this.activity.registerReceiver(this, filter);
    	}
    }
    
    /** レシーバの登録解除 */
    public final void unregister(){
    	if(CustomEventReceiver.actions.length > 0){
    		this.activity.unregisterReceiver(this);
    	}
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent){
        String action = intent.getAction();
        boolean filterResult = false;
        
        // Checks the incoming action against the array again, so a broadcast of any other action
        // is ignored.
        for(String val : CustomEventReceiver.actions){
            if(val.equals(action)){
                filterResult = true;
                break;
            }
        }

        if(filterResult){
            if(this.activity instanceof CustomEventInterface){
                InquiryResult result = ((CustomEventInterface)this.activity).getResult();
                // The boolean from isOk is not stored or acted on here.
                InquiryResult.isOk(result);
            }
        }
    }
}
