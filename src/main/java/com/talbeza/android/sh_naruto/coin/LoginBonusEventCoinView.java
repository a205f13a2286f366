package com.talbeza.android.sh_naruto.coin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * One day's coin in the login bonus dialog (login_bonus_event_get_coin_result_dialog); its look
 * comes from the layout.
 */
public class LoginBonusEventCoinView extends View {
    public LoginBonusEventCoinView(Context context) {
        super(context);
    }

    public LoginBonusEventCoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginBonusEventCoinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
