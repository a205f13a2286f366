/*
 * Turns raw server response bytes into model objects in three steps. The bytes are decoded as
 * UTF-8, the JSON is parsed with Gson into a ForGson class, and the needed fields are copied into
 * TakeoverCodeData or TakeoverPostStoreServerResult. Each public method returns null instead of
 * throwing when the input is null, cannot be decoded or is not valid JSON.
 */
package com.talbeza.android.sh_naruto.takeover;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.takeover.connect.gson.TakeoverCodeDataForGson;
import com.talbeza.android.sh_naruto.takeover.connect.gson.TakeoverPostResultForGson;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverCodeData;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverPostStoreServerResult;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * 復帰関連のサーバ処理の結果の生データを、使いやすい内部変数に変換するためのツール。
 */
public class TakeoverConnectTools {
   /** byte配列をデコードして復帰コードを取り出す */
   public static TakeoverCodeData parseTakeoverCodeData(byte[] dataSrc) {
      if (dataSrc == null) {
         Log.e("PUBLIS", "TakeoverConnectTools::parseTakeoverCodeDataJson() dataSrc is null.");
         return null;
      }
      String json;
      try {
         // UTF-8 is a charset every Java platform must support, so the catch below only completes
         // the checked-exception contract.
         json = new String(dataSrc, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
         return null;
      }
      // JSONをgson変換
      TakeoverCodeDataForGson info = parseTakeoverCodeJson(json);
      // Also covers Gson returning null for empty input.
      if (info == null) {
         return null;
      }
      // If the JSON has no takeover_code field this is null, and the null is wrapped unchanged.
      String code = info.takeover_code;
      // TakeoverCodeDataに変換
      TakeoverCodeData result = new TakeoverCodeData(code);
      return result;
   }

   /**
    * 指定したJSON文字列をGsonで解析して、{@link TakeoverCodeDataForGson}オブジェクトを作成して返す。
    * @return parserが明示的な例外を発したときはnullを返す。
    */
   private static TakeoverCodeDataForGson parseTakeoverCodeJson(String json) {
      Gson gson = new Gson();
      try {
         TakeoverCodeDataForGson dataSrc = gson.fromJson(json, TakeoverCodeDataForGson.class);
         return dataSrc;
      } catch (JsonSyntaxException e) {
         e.printStackTrace();
         return null;
      } catch (JsonParseException e) {
         e.printStackTrace();
         return null;
      }
   }

   /** byte配列をデコードして結果を取り出す */
   public static TakeoverPostStoreServerResult parseTakeoverPostResult(byte[] dataSrc) {
      if (dataSrc == null) {
         Log.e("PUBLIS", "TakeoverConnectTools::parseTakeoverPostJson() dataSrc is null.");
         return null;
      }
      String json;
      try {
         json = new String(dataSrc, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
         return null;
      }
      // JSONをgson変換
      TakeoverPostResultForGson info = parseTakeoverPostJson(json);
      if (info == null) {
         return null;
      }
      // When the JSON has no error object, the result keeps code 0 and null messages.
      int error_code = 0;
      String error_message = null;
      String error_message_client = null;
      if (info.error != null) {
         TakeoverPostResultForGson.ErrorInfo errorInfo = info.error;
         // The server's error code arrives as a string; MGConnectionManager maps it to the int the
         // client compares against.
         error_code = MGConnectionManager.errorStringToCode(errorInfo.code);
         error_message = errorInfo.message;
         // message_for_client becomes the messageForClient that RestoreClickListener prefers over
         // its bundled texts.
         error_message_client = errorInfo.message_for_client;
      }
      return new TakeoverPostStoreServerResult(error_code, error_message, error_message_client);
   }
   
   /** Gsonにデータを変換させる */
   private static TakeoverPostResultForGson parseTakeoverPostJson(String json) {
      Gson gson = new Gson();
      try {
         // Same null-on-failure handling as parseTakeoverCodeJson, applied to the post-result
         // type.
         TakeoverPostResultForGson dataSrc = gson.fromJson(json, TakeoverPostResultForGson.class);
         return dataSrc;
      } catch (JsonSyntaxException e) {
         e.printStackTrace();
         return null;
      } catch (JsonParseException e) {
         e.printStackTrace();
         return null;
      }
   }
}
