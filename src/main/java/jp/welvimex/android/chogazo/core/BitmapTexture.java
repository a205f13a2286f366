/*
 * Pairs a bitmap with a single GL texture id slot, where 0 means nothing has been uploaded. The
 * static helpers take any number of textures and skip nulls. generateTextures uploads only those
 * whose id is still 0, and deleteTextures releases only those with a non-zero id.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;

abstract class BitmapTexture {
    final int[] textureIds = new int[1];
    final Bitmap bitmap;

    BitmapTexture(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @NonNull
    final Canvas getCanvas() {
        // Each call returns a new Canvas that draws straight into the held bitmap.
        return new Canvas(bitmap);
    }

    static void generateTextures(@NonNull GL10 gl, @NonNull BitmapTexture...textures) {
        for (BitmapTexture texture : textures) {
            if (texture == null || texture.textureIds[0] != 0) {
                continue;
            }
            Ramen.uploadTexture(gl, texture.textureIds, 0, texture.bitmap);
        }
    }

    static void deleteTextures(@NonNull GL10 gl, @NonNull BitmapTexture...textures) {
        for (BitmapTexture texture : textures) {
            if (texture == null || texture.textureIds[0] == 0) {
                continue;
            }
            Ramen.deleteTextures(gl, texture.textureIds);
        }
    }
}
