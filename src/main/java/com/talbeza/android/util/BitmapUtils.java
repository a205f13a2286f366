package com.talbeza.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.Base64;

import com.talbeza.android.sh_naruto.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers that decode image files and streams into RGB_565 bitmaps kept near a requested size,
 * plus scaling and Base64 encoding.
 */
public final class BitmapUtils {
    /**
     * FIT_XY stretches to exactly the target size and ignores aspect ratio; SCALE_MATCH keeps the
     * aspect ratio and fits inside the target box.
     */
    public static enum ScaleType {
        FIT_XY,
        SCALE_MATCH
    }
    public static enum FlipType {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * 指定サイズに合わせて縮小した画像を読み込む。
     * 但し、この場合にIOExceptionが発生する可能性があるので、呼び出し先でtry/catch励行。
     * @param path ファイルパス
     * @param dst_width デバイス横幅
     * @param dst_height デバイス高さ
     * @return ビットマップ
     * @throws IOException
     */
    public static Bitmap decodeScaledFile(String path, int dst_width, int dst_height) throws IOException {
        // A null path yields null, but a file that cannot be opened still throws.
        if (path == null) {
            return null;
        }
        Bitmap rtn = null;
        File file = new File(path);
        InputStream is1 = null;
        InputStream is2 = null;
        // Two streams are opened because the bounds pass consumes the first one, and pixels must
        // be decoded from the start of the file.
        try {
            is1  = new FileInputStream(file);
            is2 = new FileInputStream(file);
            Options options = new Options();

            // 先に画像の縦横サイズを取得する
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is1, null, options);

            // 画像の生成(サイズが取得できなければnull)
            if (options.mCancel) {
            } else {
                // Unreadable or non-image data leaves the bounds at -1, so null is returned.
                if (options.outWidth == -1 || options.outHeight == -1) {
                } else {
                    float ratio = 1f;
                    // The longer side sets the ratio. For example, 3000x2000 against a width of
                    // 1080 gives 2.78, which rounds to a sample size of 3.
                    if (options.outWidth > options.outHeight) {
                        ratio = (float)options.outWidth / dst_width;
                    } else {
                        ratio = (float)options.outHeight / dst_height;
                    }
    
                    int sample_size = 1;
                    // Images already smaller than the target keep a sample size of 1 and are never
                    // upscaled.
                    if (ratio < 1f) {
                    } else {
                        sample_size = Math.round(ratio);
                    }
                    Options scale_options = new Options();
                    scale_options.inSampleSize = sample_size;
                    // Without inScaled false, density scaling would resize the sampled result
                    // again. RGB_565 needs half the memory of ARGB_8888 but drops alpha.
                    scale_options.inScaled = false;
                    scale_options.inPreferredConfig = Bitmap.Config.RGB_565;
                    rtn = BitmapFactory.decodeStream(is2, null, scale_options);
                }
            }
        } finally {
            // Both streams are closed even when decoding throws; close failures are only logged.
            if (is1 != null) {
                try {
                    is1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is2 != null) {
                try {
                    is2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rtn;
    }

    /**
     * The raw resource is opened twice because decodeStreams needs one stream for bounds and one
     * for pixels.
     */
    public static Bitmap decodeLoadingResource(Context context, int maxSize) {
        return decodeStreams(context.getResources().openRawResource(R.drawable.loading),
                context.getResources().openRawResource(R.drawable.loading),
                maxSize);
    }

    /**
     * Returns null when either stream cannot be opened, closing the first if only the second
     * failed.
     */
    public static Bitmap decodeFile(String path, int maxSize) {
        InputStream is1 = null;
        InputStream is2;

        try {
            is1 = new FileInputStream(path);
            is2 = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                if (is1 != null) {
                    is1.close();
                }
            } catch (IOException e1) {
                    e1.printStackTrace();
            }
            return null;
        }
        return decodeStreams(is1, is2, maxSize);
    }

    /**
     * Takes ownership of both streams and closes them. A maxSize of -1 means 1024.
     */
    public static Bitmap decodeStreams(InputStream is1, InputStream is2, int maxSize) {
        Bitmap bitmap = null;
        Options options = new Options();
        InputStream patchIs1 = null;

        if (maxSize == -1) {
            maxSize = 1024;
        }
        // The bounds pass reads through PatchInputStream so that skips over header data advance by
        // the full requested count.
        patchIs1 = new PatchInputStream(is1);
        // 先に画像の縦横サイズを取得する
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        BitmapFactory.decodeStream(patchIs1, null, options);

        // 画像の生成
        Options scaledOptions = new Options();
        int sampleSize = 1;
        if (options.outHeight > maxSize
                || options.outWidth > maxSize) {
            // The exponent is log2 of the size ratio, rounded. A 3000px side with maxSize 1024
            // gives 1.55, which rounds to 2, so the sample size is 4 (750px). A 2500px side gives
            // 1.29, which rounds to 1, so the sample size is 2 and the result is 1250px, still
            // above maxSize.
            sampleSize = (int) Math.pow(2, (int)Math.round(Math.log(maxSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
        }
        scaledOptions.inSampleSize = sampleSize;
        scaledOptions.inScaled = false;
        scaledOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeStream(is2, null, scaledOptions);
        try {
            patchIs1.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            is2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap scaleBitmap(ScaleType type, Bitmap src, int dst_width, int dst_height) {
        int target_width = dst_width;
        int target_height = dst_height;
        float ratio;
        switch (type) {
        case FIT_XY:
            break;
        case SCALE_MATCH:
        default:
            // Width is matched when the target is relatively narrower than the source; otherwise
            // height is matched. For example, 1000x500 into 400x400 gives 400x200.
            if ((float)dst_width / (float)dst_height <= (float)src.getWidth() / (float)src.getHeight()) {
                ratio = (float)dst_width / (float)src.getWidth();
                target_height = (int)(src.getHeight() * ratio);
            } else {
                ratio = (float)dst_height / (float)src.getHeight();
                target_width = (int)(src.getWidth() * ratio);
            }
            break;
        }
        return Bitmap.createScaledBitmap(src, target_width, target_height, true);
    }

    /**
     * Encodes lossless PNG without line breaks. Returns null for a null bitmap, an I/O error or
     * running out of memory.
     */
    public static String encodeToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream outputStream = null;
        try {
            if (bitmap != null) {
                outputStream = new ByteArrayOutputStream();
                bitmap.compress(CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
                return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * After each read, for every byte equal to 44, a following byte in 1..48 is zeroed when the
     * byte after it is 0, at offsets +1/+2 and +3/+4. The loop bounds keep i+4 inside the buffer.
     */
    public static class PlurkInputStream extends FilterInputStream {
        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            int ret = super.read(buffer, byteOffset, byteCount);
            for (int i = 6; i < buffer.length - 4; i++) {
                if (buffer[i] != 44) {
                    continue;
                }
                if (buffer[i + 2] == 0) {
                    if (buffer[i + 1] > 0 && buffer[i + 1] <= 48) {
                        buffer[i + 1] = 0;
                    }
                }
                if (buffer[i + 4] == 0) {
                    if (buffer[i + 3] > 0 && buffer[i + 3] <= 48) {
                        buffer[i + 3] = 0;
                    }
                }

            }
            return ret;
        }
        
        protected PlurkInputStream() {
            super(null);
        }
    }

    /**
     * Underlying streams may skip fewer bytes than asked, so skip repeats until the full count is
     * reached.
     */
    public static class PatchInputStream extends FilterInputStream {
        public PatchInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long byteCount) throws IOException {
            long skip_size = 0;

            while (skip_size < byteCount) {
                long ret = in.skip(byteCount - skip_size);
                // Zero means no progress, usually end of stream; stopping here avoids looping
                // forever and returns the partial count.
                if (ret == 0) {
                    break;
                }
                skip_size += ret;
            }
            return skip_size;
        }
    }
}
