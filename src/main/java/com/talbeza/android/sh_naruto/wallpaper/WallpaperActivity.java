/*
 * Shows the wallpapers bundled in the app's assets. Two string-array resources list the full-size
 * and thumbnail asset names, matched by index. The count comes from the full-size array, so each
 * position also indexes the thumbnail array. Streams are opened from assets only when the view
 * asks, and an open failure gives null.
 */
package com.talbeza.android.sh_naruto.wallpaper;

import android.os.Bundle;
import android.view.KeyEvent;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;

import java.io.IOException;
import java.io.InputStream;

public class WallpaperActivity extends CustomActivity {

    private WallpaperView wallpaperView;
    private String[] wallpaperNames;
    private String[] wallpaperThumbNames;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_activity);

        wallpaperView = findViewById(R.id.wallpaper_activity_view);
        wallpaperNames = getResources().getStringArray(R.array.wallpapers);
        wallpaperThumbNames = getResources().getStringArray(R.array.wallpapers_thumb);

        wallpaperView.setWallpaperViewInterface(wallpaperViewInterface);
        // For example, five entries in the wallpapers array make positions 0 to 4, and thumbnails
        // are read at those same positions.
        wallpaperView.setWallpaperCount(wallpaperNames.length);

        PBApplication app = (PBApplication)this.getApplication();
        MGFileManager fileManager = app.getFileManager();
        MGPurchaseContentsManager contentsManager = app.getContentsManager();
        wallpaperView.setManager(fileManager, contentsManager);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (wallpaperView.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private final WallpaperView.WallpaperViewInterface wallpaperViewInterface = new WallpaperView.WallpaperViewInterface() {
        @Override
        public final String getWallpaperName(int position) {
            // The name is the asset path itself, not a display title.
            return wallpaperNames[position];
        }

        @Override
        public final InputStream getWallpaperStream(int position) {
            try {
                // The stream is handed to the view open; nothing here closes it.
                return getAssets().open(wallpaperNames[position]);
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public final InputStream getThumbnailStream(int position) {
            try {
                // Read from the thumbnail array at the same index as the full-size image.
                return getAssets().open(wallpaperThumbNames[position]);
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
}
