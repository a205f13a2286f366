/*
 * Shows one licensed wallpaper set, chosen by the "CONTENT_ID" intent extra, in a WallpaperView.
 * onCreate makes that content current in the shared contents manager, installs a modified copy of
 * its info, counts pages by probing files, and passes the count and managers to the view. If any
 * step fails, the activity finishes. The view then pulls images through the anonymous interface.
 * For each request the interface reads the encrypted file and the license key, then decrypts
 * natively with the current device id, retrying with the old device id. Any failure there gives
 * the view a null stream.
 */
package com.talbeza.android.sh_naruto.viewer.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGNativeManager;
import com.talbeza.android.sh_naruto.wallpaper.WallpaperView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class WallpaperViewerActivity extends CustomActivity
{
    private MGFileManager fileManager;
    private MGContentsManager contentsManager18;
    private String deviceId;
    private WallpaperView wallpaperView;
    private String contentId;
    private String oldDeviceId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_activity);

        // Stays false unless every step in the block below succeeds; each break leaves it false
        // and falls through to the finish check.
        boolean result = false;

        Intent intent = getIntent();
        contentId = intent.getStringExtra("CONTENT_ID");

        PBApplication app      = (PBApplication) getApplication();
        deviceId    = app.getDeviceId_2();
        oldDeviceId = app.getOldDeviceId();
        contentsManager18 = app.getContentsManager();
        fileManager = app.getFileManager();

        // A single-pass block: break jumps straight to the result check, so later steps are
        // skipped once one fails.
        do {
            if (!contentsManager18.setCurrentContentsById(contentId)) {
                break;
            }
            ContentsInfo contentsInfo = contentsManager18.getCurrentContentsInfo();
            // Copy of the current info with 0, ".enc" and the current time in fixed positions and
            // the content id repeated as the image prefix; this copy then becomes the current contents.
            contentsInfo = new ContentsInfo(
                contentsInfo.version,
                contentsInfo.contentId,
                contentsInfo.contentName,
                contentsInfo.licenseVersion,
                contentsInfo.contentFormat,
                contentsInfo.isMultiLanguage,
                contentsInfo.multiLanguageList,
                contentsInfo.isIndex,
                contentsInfo.indexList,
                contentsInfo.isDailyPage,
                contentsInfo.dailyPageList,
                contentsInfo.indexDailyList,
                contentsInfo.screenOrientation,
                0,
                contentsInfo.bindingType,
                contentsInfo.contentId,
                ".enc",
                contentsInfo.textSuffix,
                contentsInfo.jsonSuffix,
                contentsInfo.coverType,
                contentsInfo.mediumImageWidth,
                contentsInfo.mediumImageHeight,
                contentsInfo.largeImageWidth,
                contentsInfo.largeImageHeight,
                new Date());
            if (!contentsManager18.setCurrentContents(contentsInfo)) {
                break;
            }

            //読み取れるページをチェックして枚数を設定する
            int page;
            // Probes page indices upward from 0 until a file is missing; for example, if files for
            // pages 0, 1 and 2 exist and page 3 does not, page ends at 3. The paths come from the
            // current contents, so setCurrentContents must run before this loop.
            for (page = 0; MGFileManager.existsFile(contentsManager18.getContentsFilePath(page, 1)); page++)
                ;
            // A content with no readable page gets 0 and still counts as success.
            contentsInfo.pageCount = page;

            result = true;
        } while(false);

        // Ends the activity when lookup or install failed; the return keeps the view fields unset.
        if (!result) {
            finish();
            return;
        }

        int pageNum = contentsManager18.getCurrentContentsInfo().pageCount;
        wallpaperView = findViewById(R.id.wallpaper_activity_view);
        wallpaperView.setWallpaperViewInterface(wallpaperViewInterface);
        wallpaperView.setWallpaperCount(pageNum);
        wallpaperView.setManager(fileManager, contentsManager18);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Keys go to the wallpaper view first; only keys it does not consume reach the default
        // CustomActivity handling.
        if (wallpaperView.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private final WallpaperView.WallpaperViewInterface wallpaperViewInterface = new WallpaperView.WallpaperViewInterface() {
        @Override
        public final String getWallpaperName(int position) {
            // The name is the file path of the page at position, built with the same second
            // argument as the probe loop.
            return contentsManager18.getContentsFilePath(position, 1);
        }

        @Override
        public final InputStream getWallpaperStream(int position) {
            String path = contentsManager18.getContentsFilePath(position, 1);

            // The license is read again on every image request; without a key no file is read and
            // the view gets null.
            byte[] contentsKey = contentsManager18.readLicenseFile(contentId);
            if(contentsKey == null){
                return null;
            }

            byte[] encryptedBytes;
            byte[] decryptedBytes;

            try {
                encryptedBytes = MGFileManager.readFileBytes(path);
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // Uses the device id's bytes in the platform default charset as the second key input.
            decryptedBytes = MGNativeManager.decryptContentWithKeys(encryptedBytes, contentsKey, deviceId.getBytes());

            // The fallback runs only when the first attempt returned null and an old id exists.
            if (decryptedBytes == null && oldDeviceId != null) {
                decryptedBytes = MGNativeManager.decryptContentWithKeys(encryptedBytes, contentsKey, oldDeviceId.getBytes());
            }


            if (decryptedBytes == null) {
                return null;
            } else {
                return new ByteArrayInputStream(decryptedBytes);
            }
        }

        @Override
        public final InputStream getThumbnailStream(int position) {
            // Thumbnails are the full decrypted images, so each thumbnail costs a full read and
            // decrypt.
            return getWallpaperStream(position);
        }
    };
}
