package com.talbeza.android.sh_naruto.common.connect.listjson;

/**
 * list.jsonの通信用データモデル
 */
public class ListJsonConnect {
}
