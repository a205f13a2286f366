/*
 * Detects an image format from its leading signature bytes and loads bitmaps from the app's
 * assets. The signatures table currently holds only the two-byte JPEG marker. maxSignatureLength
 * is computed once in the static initializer as the longest signature, which tells callers how
 * many leading bytes to pass to detectImageType. detectImageType tries the signatures in enum
 * order and falls back to OTHER.
 */
package com.talbeza.android.sh_naruto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

public final class ImageUtil {
    private static final byte[] jpegMagic = {(byte)0xff, (byte)0xd8};
    /**
     * EnumMap iterates in ImageType declaration order, which fixes the order in which signatures
     * are tested.
     */
    private static final Map<ImageType, byte[]> signatures = new EnumMap<ImageType, byte[]>(ImageType.class) {
         {
            put(ImageType.JPG, jpegMagic);
        }
    };
    private static final int maxSignatureLength;

    static {
        // Runs after signatures is filled because static initializers execute in textual order;
        // with only the JPEG entry the result is 2.
        int len = 0;
        for (byte[] sig : signatures.values()) {
            if (len < sig.length) {
                len = sig.length;
            }
        }
        maxSignatureLength = len;
    }
    private ImageUtil() {
        // インスタンス化されないクラスなのでprivateなコンストラクタを実装しておく
    }

    /**
     * バイナリデータから画像形式を判定する際に必要となるデータ長の最大値を返します。<br>
     * @return 画像形式を判定する際に必要となるデータ長の最大値。
     */
    public static int getMaxSignatureLength() {
        return maxSignatureLength;
    }

    /**
     * バイナリデータから画像形式を判定します。<br>
     * @param rawImageData 先頭にシグネチャが付与された画像データ。
     *                     フォーマットが特定できるのに必要な数だけのデータがあれば、画像データ自体が渡されなくても動作します。
     * @return 画像形式。
     */
    public static ImageType detectImageType(final byte[] rawImageData) {
        if (rawImageData == null) {
            return ImageType.OTHER;
        }
        for (ImageType testType : signatures.keySet()) {
            byte[] testData = signatures.get(testType);
            boolean isMatch = true;

            int testDataLength = testData.length;
            // Data shorter than the signature cannot match, so a one-byte array {0xff} yields
            // OTHER.
            if (testData.length < testDataLength || rawImageData.length < testDataLength) {
                isMatch = false;
            } else {
                // Only the leading bytes are compared and trailing data is ignored, so {0xff,
                // 0xd8, 0x00} yields JPG.
                for (int i = 0; i < testDataLength; ++i) {
                    if (testData[i] != rawImageData[i]) {
                        isMatch = false;
                        break;
                    }
                }
            }
            if (isMatch) {
                return testType;
            }
        }
        return ImageType.OTHER;
    }

    /**
     * Assetsフォルダから画像のBitmapを読み込みます。
     * @param context Context
     * @param filename 読み込む画像のファイル名。
     * @return ファイルから生成したBitmap。ファイルの読み込みに失敗したらnullを返します
     */
    public static Bitmap loadBitmapFromAssets(final Context context, final String filename) {
        Bitmap decodeBitmap = null;

        try {
            InputStream stream = context.getAssets().open(filename);
            BufferedInputStream bufStream = new BufferedInputStream(stream);
            try {
                // decodeStream returns null for data it cannot decode, so a null result can mean
                // either a missing file or an undecodable image.
                decodeBitmap = BitmapFactory.decodeStream(bufStream);
            } finally {
                stream.close();
                bufStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }  catch (IOException e) {
            e.printStackTrace();
        }
        return  decodeBitmap;
    }

    /**
     * Declaration order is the test order in detectImageType; OTHER has no signature and is only
     * the fallback.
     */
    public enum ImageType {
        JPG,
        OTHER
    }
}
