/*
 * Reads images that were stored encrypted in the app's private file area. loadBitmap URL-encodes
 * the name, reads the bytes through DataEncryptExecutor.readFile, decrypts them with the cached
 * AES key and decodes the result into a Bitmap. The key is built once per instance from the string
 * TopUtils.loadSecretKey returns and is kept in secretKey. DataEncryptExecutor also holds the
 * matching encrypt and saveFile steps, so a file written under the same encoded name with the same
 * key can be read back here. Each failure along the way ends in null rather than an exception.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 画像データ保存クラスです
 */
public class LocalDataSaveManager {
    private static LocalDataSaveManager instance = null;

    SecretKeySpec secretKey = null;

    /**
     * コンストラクタ
     */
    private LocalDataSaveManager(){
    }

    /**
     * インスタンスを取得します。
     * @return インスタンス
     */
    public static LocalDataSaveManager getInstance(){
        // Creates the single instance on the first call and returns the same one afterwards.
        if(instance == null){
            instance = new LocalDataSaveManager();
        }
        return instance;
    }

    //画像を読み込む
    public final Bitmap loadBitmap(String fileName, Context context) {

        Bitmap bitmap = null;
        try{
            // The stored file must use the UTF-8 URL-encoded form of the name; a missing file
            // makes readFile return null, and this method then returns null.
            byte[] readData = DataEncryptExecutor.readFile(URLEncoder.encode(fileName, "UTF-8"),context);
            if(readData != null) {
                //復号化
                byte[] decodedData = DataEncryptExecutor.decrypt(getSecretKey(context),readData);
                //bitmapへ変換
                if(decodedData != null) {
                    bitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);
                }
            }
        }catch(Exception e){
        }
        // Any exception is swallowed and leaves bitmap null, and BitmapFactory also returns null
        // for bytes it cannot decode, so callers only ever see a Bitmap or null.
        return bitmap;
    }

    /**
     * フィールドとして持つ秘密鍵を取得します。
     * 未作成の場合は作成します。
     * @return フィールドとして持つ秘密鍵
     */
    final SecretKeySpec getSecretKey(Context context){
        // The key is cached only once it exists; if createKey returns null, the next call tries
        // again.
        if(secretKey == null){
            secretKey = DataEncryptExecutor.createKey(context);
        }
        return secretKey;
    }

    /**
     * データ暗復号実施クラスです。
     */
    static class DataEncryptExecutor {

        private DataEncryptExecutor(){

        }

        /**
         * 秘密鍵を作成します。
         * @return 秘密鍵
         */
        public static SecretKeySpec createKey(Context context) {
            String secretKeyStr = TopUtils.loadSecretKey(context);
            if(secretKeyStr != null) {
                // The key bytes come from getBytes with the platform default charset; AES accepts
                // only 16, 24 or 32 bytes, so any other length makes cipher init fail and encrypt
                // and decrypt return null.
                return new SecretKeySpec(secretKeyStr.getBytes(), "AES");
            }else {
                return null;
            }
        }

        /**
         *<p>対象データを暗号化します。</p>
         * @param key  秘密鍵
         * @param data 対象データ
         * @return 暗号化データ
         */
        public static byte[] encrypt(SecretKeySpec key, byte[] data) {
            // A null key returns null; "AES" alone leaves mode and padding to the provider's
            // default, so decrypt must use the same transformation string.
            if (key == null) return null;
            try {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, key);

                return cipher.doFinal(data);

            } catch (Exception e) {
                return null;
            }
        }

        /**
         *<p>対象データを暗号化解除します。</p>
         * @param key  秘密鍵
         * @param data 対象データ
         * @return 平文データ
         */
        public static byte[] decrypt(SecretKeySpec key, byte[] data) {
            // A null key or any cipher failure, such as a padding error on altered data, returns
            // null.
            if (key == null) return null;

            try {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, key);

                return cipher.doFinal(data);
            } catch (Exception e) {
                return null;
            }
        }


        /**
         * データ保存処理を行います。
         * @param fileName ファイル名
         * @param data 保存データ
         * @param context Context
         */
        public static final void saveFile(String fileName, byte[] data, Context context) {
            BufferedOutputStream buffOs = null;
            try {
                //データ保存

                final int OPEN_FILE_MODE = Context.MODE_PRIVATE;
                // MODE_PRIVATE replaces any existing file of that name; write failures are dropped
                // silently, so callers cannot tell whether the data was saved.
                FileOutputStream fileOs = context.openFileOutput(fileName, OPEN_FILE_MODE);

                buffOs = new BufferedOutputStream(fileOs);
                buffOs.write(data);
                buffOs.flush();

            } catch(Exception e) {
                //保存失敗
            } finally {
                try {
                    // Closing the buffered stream also closes the file stream beneath it.
                    if(buffOs != null) buffOs.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * データ読み込み処理を行います。
         * @param fileName ファイル名
         * @param context Context
         */
        public static final byte[] readFile(String fileName, Context context) {
            BufferedInputStream buffIn = null;
            final int BUFFER_SIZE = 8 * 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(BUFFER_SIZE);

            try{
                //データファイルの内容を読み込むためのInputStreamを開く
                FileInputStream fileIn = context.openFileInput(fileName);
                buffIn = new BufferedInputStream(fileIn, BUFFER_SIZE);

                int length;
                // Copies the file in chunks of up to 8 KiB until read signals the end, so a 20 KiB
                // file needs at least three reads before that.
                while ((length = buffIn.read(buffer, 0, BUFFER_SIZE)) > 0) {
                    byteArrayOutputStream.write(buffer, 0, length);
                }
                // toByteArray returns a copy, so the reset in finally does not touch the returned
                // array.
                return byteArrayOutputStream.toByteArray();
            } catch (Exception e){
                //読み込み失敗
                return null;

            } finally {
                //バッファ開放
                byteArrayOutputStream.reset();
                if(buffIn != null) {
                    try {
                        buffIn.close();
                    } catch (Exception e2) {
                        //読み込み失敗
                    }
                }
            }
        }

    }

}
