package com.talbeza.android.sh_naruto.common.connect;

import android.content.Context;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;

/**
 * Fields are package-private so ContentsListBySequelId$1 can read and update them.
 */
public class ContentsListBySequelId {
    Context context;
    MGAccountManager accountManager;
    MGFileManager fileManager;
    volatile int retryCount;
}
