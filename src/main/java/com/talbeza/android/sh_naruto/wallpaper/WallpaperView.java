/*
 * Shows a grid of wallpaper thumbnails and, on a tap, a full-screen preview with one button that
 * either sets the image as the device wallpaper or saves it to storage, depending on
 * WallpaperConfig.enabled. The host supplies images through WallpaperViewInterface and is asked
 * for a new stream on each use; several paths request the same item twice. Thumbnails are decoded
 * lazily by the adapter and cached in an array that it shares with a background task under
 * bitmapLock. The tapped index is kept in selectedPosition. The button starts a WallpaperTask
 * subclass that crops or copies the image off the UI thread, reports the outcome in a toast and
 * returns to the grid, with currentTask allowing only one task at a time.
 */
package com.talbeza.android.sh_naruto.wallpaper;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.permission.PermissionConfig;
import com.talbeza.android.sh_naruto.util.ImageUtil;
import com.talbeza.android.sh_naruto.util.PermissionUtils;
import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.util.ImageViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WallpaperView extends LinearLayout {
    
    /* ImageAdapter param */
    private static final float ASPECT_RATIO = 0.85333335f;
    
    private GridView wallpaperGrid;
    private ImageAdapter imageAdapter;
    /**
     * Holds either the list layout id or the wallpaper panel id; showPanel compares against it to
     * skip redundant switches, and onKeyDown uses it to decide whether Back is consumed.
     */
    private int currentPanelId;
    private ImageView wallpaperImage;
    /**
     * Index of the last tapped grid item; the set and save tasks read it from their worker thread
     * to reopen the full-size image and to look up its name.
     */
    private int selectedPosition;
    private WallpaperViewInterface viewInterface;
    /**
     * Target width passed to thumbnail decoding, two thirds of the screen width, e.g. (720 * 2) /
     * 3 = 480 for a 720-pixel screen.
     */
    private int thumbnailWidth;
    private int screenWidth, screenHeight;
    private View listLayout;
    private View wallpaperPanelLayout;
    private View buttonLayout;
    /**
     * Non-null while a set or save task is in flight; the button ignores clicks until
     * onPostExecute clears it.
     */
    private WallpaperTask currentTask;
    
    private MGFileManager fileManager;
    private MGContentsManager contentsManager;
    
    /**
     * Guards ImageAdapter.bitmaps, which getView reads and fills on the UI thread and
     * thumbnailTask fills from its worker thread.
     */
    private final Object bitmapLock = new Object();
    private final Context context;
    
    /**
     * Crop strategies for decodeWallpaperBitmap: FIT_START scales the whole image inside the
     * target and centers it, and FIT_END fills the target and crops whatever overflows.
     */
    enum FIT_TYPE {
        FIT_START,
        FIT_END
    }
    
    /**
     * Supplies image data by grid position; a null stream is treated as an unavailable image, and
     * the callers close every stream they receive.
     */
    public interface WallpaperViewInterface {
        public InputStream getWallpaperStream(int position);
        public InputStream getThumbnailStream(int position);
        public String getWallpaperName(int position);
    }
    
    public WallpaperView(Context context) {
        super(context);
        this.context = context;
        init();
    }
    
    public WallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    
    /**
     * Inflates the layout into this view and sizes thumbnails from the default display. It wires
     * the grid to its adapter and click listener, starts on the list panel, and labels the button
     * after WallpaperConfig.enabled, the same flag the button handler checks.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflated = inflater.inflate(R.layout.wallpaper_view, null);
        LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
        
        addView(inflated, layoutParams);
        
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        thumbnailWidth = (screenWidth * 2) / 3;
        
        listLayout = findViewById(R.id.wallpaper_view_list_layout);
        wallpaperPanelLayout = findViewById(R.id.wallpaper_view_wallpaper_view_layout);
        buttonLayout = findViewById(R.id.wallpaper_view_wallpaper_view_button_layout);
        
        wallpaperGrid = (GridView)findViewById(R.id.wallpaper_view_list);
        imageAdapter = new ImageAdapter(getContext());
        wallpaperGrid.setAdapter(imageAdapter);
        wallpaperGrid.setOnItemClickListener(gridItemClickListener);
        
        // Starting on the grid means the first Back press goes to super, and the first tap's
        // showPanel call is not short-circuited.
        this.currentPanelId = R.id.wallpaper_view_list_layout;
        
        wallpaperImage = (ImageView)findViewById(R.id.wallpaper_view_wallpaper_view_image);
        
        Button saveButton = (Button)findViewById(R.id.wallpaper_view_wallpaper_view_button);
        if (WallpaperConfig.enabled) {
            saveButton.setText(R.string.save_wallpaper);
        } else {
            saveButton.setText(R.string.set_wallpaper);
        }
        saveButton.setOnClickListener(buttonClickListener);
    }
    
    /**
     * インタフェースの参照を設定する。
     * 
     * @param manager
     * @param contentsMgr
     *            MGContentsManager
     */
    public void setManager(MGFileManager manager, MGContentsManager contentsMgr) {
        // Both references are cleared in onDetachedFromWindow; contentsManager is read when the
        // save task builds its target path, so this must be called before a save.
        this.fileManager = manager;
        this.contentsManager = contentsMgr;
    }
    
    /** 壁紙の上限枚数を設定する。 */
    public void setWallpaperCount(int count) {
        // Replaces the thumbnail cache with an empty array of the new size, dropping any decoded
        // thumbnails, then redraws so getView decodes them again. Until this runs, count is 0 and
        // bitmaps is null, so the grid shows no items.
        imageAdapter.count = count;
        imageAdapter.bitmaps = new Bitmap[imageAdapter.count];
        imageAdapter.notifyDataSetChanged();
    }
    
    /** WallpaperViewInterfaceを設定する。 */
    public void setWallpaperViewInterface(WallpaperViewInterface viewInterface) {
        // Must be set before the grid draws any item, because getView decodes thumbnails through
        // it.
        this.viewInterface = viewInterface;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // デバイスのBackキーが押された場合
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // 壁紙一覧に戻る
            if (currentPanelId != R.id.wallpaper_view_list_layout) {
                // Consumes Back only while the preview is showing; on the grid, Back falls through
                // to the default handling.
                showPanel(R.id.wallpaper_view_list_layout);
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onDetachedFromWindow() {
        // Releases the images held by both panels and by the preview before detaching, then drops
        // the manager references, so saving needs another setManager call afterwards.
        ImageViewUtil.releaseImageViews((ViewGroup) listLayout);
        ImageViewUtil.releaseImageViews((ViewGroup) wallpaperPanelLayout);
        ImageViewUtil.unbindImageView(wallpaperImage);
        
        // マネージャへの参照を破棄
        this.fileManager = null;
        this.contentsManager = null;
        
        super.onDetachedFromWindow();
    }
    
    /**
     * Grid adapter whose size and cache are set by setWallpaperCount. Items carry no data object,
     * and each cell shows the cached thumbnail for its position, decoding it on demand when
     * absent.
     */
    class ImageAdapter extends BaseAdapter {
        
        private final Context context;
        private final LayoutInflater inflater;
        int count = 0;
        Bitmap[] bitmaps;
        /**
         * Set to false in the constructor, so getView never shows the loading drawable and instead
         * decodes a missing thumbnail synchronously.
         */
        private final boolean showPlaceholder;
        
        public ImageAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            showPlaceholder = false;
        }
        
        @Override
        public int getCount() {
            return count;
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View v;
            if (convertView == null) {
                v = inflater.inflate(R.layout.wallpaper_item, null);
                
                // 縦横比を指定
                int thumbnailHeight = (int)(((screenWidth / 3) * ASPECT_RATIO));
                // Only newly inflated cells get the fixed height; recycled cells keep the params
                // they were given when first inflated.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, thumbnailHeight);
                v.setLayoutParams(layoutParams);
            } else {
                v = convertView;
            }
            
            ImageView img = (ImageView)v.findViewById(R.id.wallpaper_item_img);
            
            Bitmap bitmap;
            
            synchronized (bitmapLock) {
                bitmap = bitmaps[position];
            }
            
            if ((bitmap == null) && showPlaceholder) {
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                img.setImageResource(R.drawable.loading);
            } else {
                
                // The decode runs inside the lock so a concurrent thumbnailTask write to the same
                // slot cannot interleave; a null result stays null and is retried on the next
                // getView for that position.
                if (bitmap == null) {
                    synchronized (bitmapLock) {
                        bitmaps[position] = loadThumbnail(position);
                        bitmap = bitmaps[position];
                    }
                }
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageBitmap(bitmap);
            }
            
            return v;
        }
        
        /**
         * Opens two streams for the same item and passes both, with thumbnailWidth, to
         * BitmapUtils.decodeStreams. If either is null, it closes the one that did open and
         * returns null, so no stream is left open.
         */
        private Bitmap loadThumbnail(int position) {
            Bitmap bitmap = null;
            InputStream thumbnailStream = viewInterface.getThumbnailStream(position);
            InputStream thumbnailStream2 = viewInterface.getThumbnailStream(position);
            if (thumbnailStream == null || thumbnailStream2 == null) {
                if (thumbnailStream != null) {
                    try {
                        thumbnailStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (thumbnailStream2 != null) {
                    try {
                        thumbnailStream2.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return bitmap;
            }
            
            bitmap = BitmapUtils.decodeStreams(thumbnailStream, thumbnailStream2, thumbnailWidth);
            return bitmap;
        }
        
        /**
         * Preloads thumbnails for positions 0 to count - 1 in order on a worker thread. Each
         * non-null result is stored under bitmapLock, and progress is published after every item
         * so the grid refreshes as thumbnails arrive; a final refresh runs on completion.
         */
        AsyncTask<Void, Void, Long> thumbnailTask = new AsyncTask<Void, Void, Long>() {
            @Override
            protected void onProgressUpdate(Void... values) {
                imageAdapter.notifyDataSetChanged();
            }
            
            @Override
            protected void onPostExecute(Long result) {
                imageAdapter.notifyDataSetChanged();
            }
            
            @Override
            protected Long doInBackground(Void... params) {
                
                for (int i = 0; i < count; i++) {
                    Bitmap bitmap = loadThumbnail(i);
                    if (bitmap != null) {
                        // bitmapLockと同期をとる
                        synchronized (bitmapLock) {
                            bitmaps[i] = bitmap;
                        }
                    }
                    publishProgress();
                }
                
                return 0L;
            }
        };
    }
    
    /**
     * Opening the preview makes its panel visible and fades it in over the grid, hides the list
     * when the fade ends, then slides the button bar in. Returning plays the button exit animation
     * first, then shows the list and fades the panel out, hiding it at the end.
     */
    private void showPanel(int panelId) {
        
        // 選択した壁紙を表示する画面はwallpaperPanelLayout
        // 壁紙一覧画面はlistLayout
        if (currentPanelId == panelId) {
            return;
        }
        
        if (panelId == R.id.wallpaper_view_wallpaper_view_layout) {
            
            Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);   // 透明度: 0->1
            alphaAnimation.setDuration(250);
            
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    buttonLayout.setVisibility(View.INVISIBLE);
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    listLayout.setVisibility(View.INVISIBLE);
                    buttonLayout.setVisibility(View.VISIBLE);
                    buttonLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.option_panel_enter));
                }
            });
            
            wallpaperPanelLayout.setVisibility(View.VISIBLE);
            wallpaperPanelLayout.startAnimation(alphaAnimation);
            
            // Recorded right away, so a Back press during the fade-in already takes the return
            // path.
            this.currentPanelId = R.id.wallpaper_view_wallpaper_view_layout;
            
        } else {
            
            Animation animation1 = AnimationUtils.loadAnimation(getContext(), R.anim.option_panel_exit);
            
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    buttonLayout.setVisibility(View.INVISIBLE);
                    
                    Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f); // 透明度: 1->0
                    alphaAnimation.setDuration(250);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            wallpaperPanelLayout.setVisibility(View.INVISIBLE);
                        }
                    });
                    listLayout.setVisibility(View.VISIBLE);
                    wallpaperPanelLayout.startAnimation(alphaAnimation);
                    
                    // Updated only when the button exit animation ends, so until then
                    // currentPanelId still names the preview.
                    currentPanelId = R.id.wallpaper_view_list_layout;
                }
            });
            
            buttonLayout.startAnimation(animation1);
        }
    }
    
    /** clickListenerのインナークラス */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentTask != null) {
                return;
            }

            // フラグがFalseの場合は壁紙の保存を実行しない
            if (!WallpaperConfig.enabled) {
                currentTask = new WallpaperSetTask();
                currentTask.execute();
                return;
            }

            PermissionUtils.requestPermission(context, PermissionConfig.PERMISSION_STORAGE, new PermissionUtils.CheckPermissionListener() {
                @Override
                public void onGranted() {
                    currentTask = new WallpaperSaveTask();
                    currentTask.execute();
                }

                @Override
                public void onDenied() {
                    // nop
                }
            });
        }
    };
    
    /** onItemClickListenerのインナークラス */
    private final AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
            selectedPosition = position;
            InputStream in1 = viewInterface.getWallpaperStream(selectedPosition);
            InputStream in2 = viewInterface.getWallpaperStream(selectedPosition);
            if (in1 == null || in2 == null) {
                if (in1 != null) {
                    try {
                        in1.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in2 != null) {
                    try {
                        in2.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            Bitmap image = BitmapUtils.decodeStreams(in1, in2, screenWidth);
            wallpaperImage.setImageBitmap(image);
            wallpaperImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            showPanel(R.id.wallpaper_view_wallpaper_view_layout);
        }
    };

    /**
     * Subclasses fill in the three message ids in their constructors and implement
     * runInBackground, returning resultSuccess or resultFailure. The progress dialog shown before
     * the work cannot be cancelled, which blocks further input until onPostExecute dismisses it.
     */
    abstract class WallpaperTask extends AsyncTask {
        private ProgressDialog progressDialog;
        protected int progressMessageId;
        protected int successMessageId;
        protected int failureMessageId;
        protected final Long resultSuccess = 0L;
        protected final Long resultFailure = -1L;

        @Override
        protected final void onPreExecute() {
            progressDialog = MGDialogManager.createProgressDialog(getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getContext().getString(progressMessageId));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            Long longResult = (Long)result;

            // Runs on the UI thread: it closes the dialog, returns to the grid, shows the success
            // or failure toast and clears currentTask so the button accepts clicks again.
            progressDialog.dismiss();
            showPanel(R.id.wallpaper_view_list_layout);

            if (longResult == resultSuccess) {
                Toast.makeText(getContext(), successMessageId, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), failureMessageId, Toast.LENGTH_SHORT).show();
            }
            currentTask = null;
        }

        protected abstract Long runInBackground();

        /**
         * Returns the bitmap for selectedPosition sized to the wallpaper target, or null when a
         * stream is missing, the image can't be decoded or memory runs out. The bounds pass
         * consumes its stream, so each later decode opens a new one.
         */
        protected final Bitmap decodeWallpaperBitmap() {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getContext());
            InputStream wallpaperInputStream = viewInterface.getWallpaperStream(selectedPosition);
            if (wallpaperInputStream == null) {
                return null;
            }

            System.gc();
            int desiredWidth = wallpaperManager.getDesiredMinimumWidth();
            int desiredHeight = wallpaperManager.getDesiredMinimumHeight();
            // When the wallpaper manager reports no size, this falls back to the display height
            // and twice the display width; a 720x1280 display gives a 1440x1280 target.
            if (desiredHeight <= 0 || desiredWidth <= 0) {
                Display default_display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                desiredHeight = default_display.getHeight();
                desiredWidth = default_display.getWidth() * 2;
            }

            // 壁紙画像ファイルのサイズを取得
            BitmapFactory.Options decodeOptions1 = new BitmapFactory.Options();
            // Fills only outWidth and outHeight; this pass allocates no pixel memory.
            decodeOptions1.inJustDecodeBounds = true;
            decodeOptions1.inScaled = false;
            BitmapFactory.decodeStream(wallpaperInputStream, null, decodeOptions1);
            try {
                wallpaperInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            int decodedWallpaperWidth = decodeOptions1.outWidth;
            int decodedWallpaperHeight = decodeOptions1.outHeight;

            try {
                BitmapFactory.Options decodeOptions2 = new BitmapFactory.Options();
                decodeOptions2.inScaled = false;
                // RGB_565 stores two bytes per pixel with no alpha channel, half the memory of
                // ARGB_8888; the cropped target below uses the same config.
                decodeOptions2.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap wallpaperBitmap = null;
                // The crop path runs whenever the image differs from the target in either
                // dimension; an exact match is decoded as is in the else branch.
                if (decodedWallpaperWidth != desiredWidth || decodedWallpaperHeight != desiredHeight) {
                    wallpaperInputStream = viewInterface.getWallpaperStream(selectedPosition);
                    if (wallpaperInputStream == null) {
                        return null;
                    }
                    Bitmap originalBitmap = BitmapFactory.decodeStream(wallpaperInputStream, null, decodeOptions2);
                    try {
                        wallpaperInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (originalBitmap == null) {
                        return null;
                    }

                    // With the flag set, the target takes the decoded image's own size, so when
                    // that matches the bounds pass, both ratios are equal and the FIT_END
                    // arithmetic copies the whole image at scale 1.
                    if (WallpaperConfig.enabled) {
                        desiredWidth = originalBitmap.getWidth();
                        desiredHeight = originalBitmap.getHeight();
                    }

                    // 壁紙画像ファイルのサイズが想定と異なる場合はトリミング
                    wallpaperBitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.RGB_565);
                    Canvas bgCanvas = new Canvas();
                    bgCanvas.setBitmap(wallpaperBitmap);
                    bgCanvas.drawColor(Color.TRANSPARENT);

                    Rect srcRect = new Rect(0, 0, 0, 0);
                    Rect dstRect = new Rect(0, 0, 0, 0);

                    // Example for FIT_END with a 1440x1280 target and a 960x800 image: the target
                    // ratio 0.889 exceeds the image ratio 0.833, so the scale is 1280 / 800 = 1.6
                    // and the half width is 768. That gives a source x range of (768 - 720) / 1.6
                    // = 30 to (768 + 720) / 1.6 = 930, a 900x800 slice with the target's ratio.
                    FIT_TYPE fitType = FIT_TYPE.FIT_END;
                    float screenHeightWidthRatio = desiredHeight / (float)desiredWidth;
                    float wallpaperHeightWidthRatio = decodedWallpaperHeight / (float)decodedWallpaperWidth;
                    if (fitType == FIT_TYPE.FIT_START) {
                        srcRect.top = 0;
                        srcRect.left = 0;
                        srcRect.bottom = decodedWallpaperHeight;
                        srcRect.right = decodedWallpaperWidth;

                        // A relatively taller image spans the full target height and is centered
                        // horizontally; otherwise it spans the full width and is centered
                        // vertically, with the uncovered margins left as the blank background.
                        if (screenHeightWidthRatio < wallpaperHeightWidthRatio) {
                            float scaleFactor = desiredHeight / (float)decodedWallpaperHeight;
                            int scaledWallpaperWidth = (int)(decodedWallpaperWidth * scaleFactor);
                            int wallpaperStartPointX = desiredWidth / 2 - scaledWallpaperWidth / 2;
                            int wallpaperEndPointX = desiredWidth / 2 + scaledWallpaperWidth / 2;
                            dstRect.top = 0;
                            dstRect.left = wallpaperStartPointX;
                            dstRect.bottom = desiredHeight;
                            dstRect.right = wallpaperEndPointX;
                        } else {
                            float scaleFactor = desiredWidth / (float)decodedWallpaperWidth;
                            int scaledWallpaperHeight = (int)(decodedWallpaperHeight * scaleFactor);
                            int wallpaperStartPointY = desiredHeight / 2 - scaledWallpaperHeight / 2;
                            int wallpaperEndPointY = desiredHeight / 2 + scaledWallpaperHeight / 2;
                            dstRect.top = wallpaperStartPointY;
                            dstRect.left = 0;
                            dstRect.bottom = wallpaperEndPointY;
                            dstRect.right = desiredWidth;
                        }

                    } else {
                        dstRect.top = 0;
                        dstRect.left = 0;
                        dstRect.bottom = desiredHeight;
                        dstRect.right = desiredWidth;

                        if (screenHeightWidthRatio > wallpaperHeightWidthRatio) {
                            float scaleFactor = desiredHeight / (float)decodedWallpaperHeight;
                            int halfScaledWallpaperWidth = (int)(decodedWallpaperWidth * scaleFactor / 2.0f);
                            int scaledWallpaperStartPointX = (int)((halfScaledWallpaperWidth - desiredWidth / 2) / scaleFactor);
                            int scaledWallpaperEndPointX = (int)((halfScaledWallpaperWidth + desiredWidth / 2) / scaleFactor);
                            srcRect.top = 0;
                            srcRect.left = scaledWallpaperStartPointX;
                            srcRect.bottom = decodedWallpaperHeight;
                            srcRect.right = scaledWallpaperEndPointX;
                        } else {
                            // Example with a 1440x1280 target and a 960x1200 image: the scale is
                            // 1440 / 960 = 1.5 and the half height is 900. The source rows run
                            // from (900 - 640) / 1.5 = 173 to (900 + 640) / 1.5 = 1026, cropping
                            // the top and bottom evenly.
                            float scaleFactor = desiredWidth / (float)decodedWallpaperWidth;
                            int halfScaledWallpaperHeight = (int)(decodedWallpaperHeight * scaleFactor / 2.0f);
                            int scaledWallpaperStartPointY = (int)((halfScaledWallpaperHeight - desiredHeight / 2) / scaleFactor);
                            int scaledWallpaperEndPointY = (int)((halfScaledWallpaperHeight + desiredHeight / 2) / scaleFactor);

                            srcRect.top = scaledWallpaperStartPointY;
                            srcRect.left = 0;
                            srcRect.bottom = scaledWallpaperEndPointY;
                            srcRect.right = decodedWallpaperWidth;
                        }
                    }

                    Paint paint = new Paint();
                    paint.setFilterBitmap(true);
                    // Filtering smooths the scaled draw, and the full-size source is recycled
                    // right after drawing because only the cropped copy is returned.
                    bgCanvas.drawBitmap(originalBitmap, srcRect, dstRect, paint);
                    originalBitmap.recycle();
                } else {
                    wallpaperInputStream = viewInterface.getWallpaperStream(selectedPosition);
                    if (wallpaperInputStream == null) {
                        return null;
                    }

                    // 壁紙画像ファイルのサイズが想定と同じなのでそのまま返す
                    wallpaperBitmap = BitmapFactory.decodeStream(wallpaperInputStream, null, decodeOptions2);
                    try {
                        wallpaperInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return wallpaperBitmap;
            } catch (OutOfMemoryError e) {
                // 壁紙設定中にOOMが発生したら例外処理してnullを返す
                System.gc();
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Installs the decoded bitmap with WallpaperManager.setBitmap; an IOException becomes
     * resultFailure, and the bitmap is recycled in finally on both outcomes.
     */
    class WallpaperSetTask extends WallpaperTask {
        public WallpaperSetTask() {
            progressMessageId = R.string.wallpaper_setting_progress;
            successMessageId = R.string.wallpaper_setting_done_success;
            failureMessageId = R.string.wallpaper_setting_done_fail;
        }

        @Override
        protected Long runInBackground() {

            Bitmap bitmap = decodeWallpaperBitmap();
            if (null == bitmap) {
                return resultFailure;
            }

            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(getContext());
                wallpaperManager.setBitmap(bitmap);

            } catch (IOException e) {
                return resultFailure;
            } finally {
                bitmap.recycle();
            }

            return resultSuccess;
        }
    }

    /**
     * Writes the decoded bitmap to storage and registers it with the media store. The format comes
     * from the leading bytes of the original stream, and only JPG is mapped; any other type leaves
     * compressFormat null, which raises IOException and reports failure.
     */
    class WallpaperSaveTask extends WallpaperTask {
        public WallpaperSaveTask() {
            progressMessageId = R.string.wallpaper_saving_progress;
            successMessageId = R.string.wallpaper_saving_done_success;
            failureMessageId = R.string.wallpaper_saving_done_fail;
        }

        @Override
        protected Long runInBackground() {
            Bitmap bitmap = decodeWallpaperBitmap();
            if (null == bitmap) {
                return resultFailure;
            }

            try {
                ImageUtil.ImageType imageType = ImageUtil.detectImageType(readImageBytes());
                String extension;
                switch (imageType) {
                    case JPG: extension = "jpg"; break;
                    default: Log.e("PUBLIS", "getExtension() unknown ImageType"); extension = ""; break;
                }
                String path = generateSharePath(extension);

                OutputStream out = null;
                try {
                    Bitmap.CompressFormat compressFormat = null;
                    switch (imageType) {
                        case JPG: compressFormat = Bitmap.CompressFormat.JPEG; break;
                        default: Log.e("PUBLIS", "getCompressFormat() unknown ImageType"); break;
                    }
                    if (compressFormat == null) {
                        throw new IOException();
                    }
                    out = new FileOutputStream(path);

                    // Quality 100 re-encodes at maximum JPEG quality; a false return is turned
                    // into IOException so the shared failure path runs.
                    boolean success = bitmap.compress(compressFormat, 100, out);
                    if (!success) {
                        Log.e("PUBLIS", "writeToPath() bitmap.compress not success");
                        throw new IOException();
                    }
                    out.flush();

                } catch (IOException e) {
                    Log.e("PUBLIS", "writeToPath() IOException");
                    // throwするだけだけど例外処理はした
                    throw e;
                } finally {
                    // The stream is closed whether the write succeeded or threw, and a failure on
                    // close is ignored so it cannot hide the write result.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        // ignore
                    }
                }

                // メディア登録
                String mimeType;
                switch (imageType) {
                    case JPG: mimeType = "image/jpeg"; break;
                    default: Log.e("PUBLIS", "getMimeType() unknown ImageType"); mimeType = "application/octet-stream"; break;
                }
                // Registers the written file by its path, size and name; DATE_MODIFIED is in
                // seconds, hence the division of the millisecond clock by 1000.
                File file = new File(path);
                ContentValues values = new ContentValues();
                ContentResolver contentResolver = context.getContentResolver();
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                values.put(MediaStore.Images.Media.SIZE, file.length());
                values.put(MediaStore.Images.Media.TITLE, file.getName());
                values.put(MediaStore.Images.Media.DATA, path);
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            } catch (IOException e) {
                return resultFailure;
            } finally {
                // The bitmap is recycled on every exit from the try, including the failure
                // returns.
                bitmap.recycle();
            }

            return resultSuccess;
        }

        /**
         * Builds the save path from the wallpaper name: the directory part and everything from the
         * first dot are removed, then the extension is added back when non-empty. For example,
         * "dir/wall_01.large.jpg" with "jpg" becomes "wall_01.jpg" under storageDir and the
         * current content id.
         */
        private String generateSharePath(String extension) throws IOException {
            String wallpaperPath = viewInterface.getWallpaperName(selectedPosition);

            // 壁紙名のベースとなる文字列を生成
            String baseName = wallpaperPath;

            // 壁紙名に「ディレクトリパス」と「拡張子」が含まれていたら除去
            if (baseName.indexOf(File.separatorChar) >= 0) {
                baseName = baseName.substring(baseName.lastIndexOf(File.separatorChar) +1, baseName.length());
            }
            if (baseName.indexOf('.') >= 0) {
                baseName = baseName.substring(0, baseName.indexOf('.'));
            }

            StringBuilder builder = new StringBuilder();
            builder.append(baseName);
            // 拡張子に何か指定されていたら（where !empty）それを利用
            if (extension.length() > 0) {
                builder.append(".");
                builder.append(extension);
            }
            String saveFileName = builder.toString();

            String saveFullPath
                    = WallpaperConfig.storageDir
                    + File.separatorChar
                    + contentsManager.getCurrentContentsInfo().contentId
                    + File.separatorChar
                    + saveFileName;
            // Fails with IOException when the parent directory can't be ensured, which the caller
            // reports as a failed save.
            if (!MGFileManager.ensureParentDirectory(saveFullPath)) {
                throw new IOException();
            }

            return saveFullPath;
        }

        /**
         * Reads exactly getMaxSignatureLength bytes from a new stream, looping because read may
         * return fewer bytes than asked. It returns null if the stream ends first or reading
         * throws, and closes the stream in every case where one was opened.
         */
        private byte[] readImageBytes() {
            byte[] signature = null;
            int length = ImageUtil.getMaxSignatureLength();
            InputStream in = null;
            try {
                in = viewInterface.getWallpaperStream(selectedPosition);
                // N バイトを読み出す
                signature = new byte[length];
                byte[] buff = new byte[length];
                int offset = 0;
                while (length > 0) {
                    int size = in.read(buff);
                    if (size == -1) {
                        Log.e("PUBLIS", "readNbytes() can't read N bytes");
                        return null;
                    }
                    // Clamps an overlong read to the remaining space: with 8 wanted and 5 already
                    // copied, a read of 8 copies only 3, and length reaches 0.
                    if (offset+size > signature.length) {
                        size = signature.length - offset;
                    }
                    System.arraycopy(buff, 0, signature, offset, size);
                    length -= size;
                    offset += size;
                }
                return signature;

            } catch (IndexOutOfBoundsException e) {
                Log.e("PUBLIS", "readNbytes() IndexOutOfBoundsException");
            } catch (IOException e) {
                Log.e("PUBLIS", "readNbytes() IOException");
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }

            return null;
        }
    }

}
