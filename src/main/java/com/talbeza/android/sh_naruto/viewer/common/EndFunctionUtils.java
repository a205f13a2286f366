/*
 * Loads and decrypts a content's top or end layer file, turns it into the end-of-content and
 * questionnaire dialog info, and runs a background task that picks the next content to open.
 * getLayerData locates the encrypted layer file and checks it with the content checker. It then
 * tries to decrypt it with the primary key, an empty key and the secondary key, in that order.
 * prepareNextContent starts a CheckAndPrepareNextContentTask, whose background step calls
 * prepareEndFunctionDialog to read the end layer's target. The task's result is stored in
 * nextContentId and prepared and passed to prepareFinishedListener, and prepareNextTask keeps a
 * second task from starting while one is pending.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGNativeManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.viewer.magazine.MGLayerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class EndFunctionUtils {
    private final Activity activity;
    private final String contentId;
    private final MGPurchaseContentsManager purchaseManager;
    private final MGFileManager fileManager;
    private final String primaryKey;
    private final String secondaryKey;
    private final ContentCheckUtil.ContentCheckUtilForViewer contentChecker;

    /**
     * Non-null from the moment prepareNextContent starts a task until the result callback clears
     * it; while it is set, prepareNextContent returns false.
     */
    private MGLayerView.PrepareNextContentTask prepareNextTask = null;

    /**
     * prepared turns true when a task result arrives, whether it succeeded or not. nextContentId
     * is null before the first result; afterwards it is the chosen ID, or an empty string when
     * preparation failed or the ID is not in the online list.
     */
    public boolean prepared = false;
    public String nextContentId = null;
    public OnPrepareFinishedListener prepareFinishedListener = null;

    public EndFunctionUtils(Activity activity, String contentId, MGPurchaseContentsManager purchaseManager, MGFileManager fileManager, String primaryKey, String secondaryKey, ContentCheckUtil.ContentCheckUtilForViewer contentChecker) {
        this.activity = activity;
        this.contentId = contentId;
        this.purchaseManager = purchaseManager;
        this.fileManager = fileManager;
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
        this.contentChecker = contentChecker;
    }

    /**
     * Returns the decrypted top layer when isHeader is true, otherwise the end layer. It returns
     * null when neither file name exists, the check fails or throws, reading fails, the content is
     * missing from the online list, or no key decrypts the data.
     */
    private byte[] getLayerData(boolean isHeader) {
        byte[] key = primaryKey.getBytes();
        byte[] key2 = null;
        if (null != secondaryKey) {
            key2 = secondaryKey.getBytes();
        }
        byte[] contentKey = MGContentsManager.readLicenseFile(contentId);

        String layerFilename;
        String suffix;
        if (isHeader) {
            suffix = "top";
        } else {
            suffix = "end";
        }
        // Builds the .enc name first and falls back to the .json.enc name. For example, content id
        // A with suffix end gives A/A_end_layer.enc, then A/A_end_layer.json.enc.
        layerFilename = contentId + File.separatorChar + contentId + "_"+suffix+"_layer.enc";
        layerFilename = MGFileManager.getFilePathWithLookup(layerFilename, false);

        if (!MGFileManager.existsFile(layerFilename)) {
            layerFilename = contentId + File.separatorChar + contentId + "_"+suffix+"_layer.json.enc";
            layerFilename = MGFileManager.getFilePathWithLookup(layerFilename, false);
            if (!MGFileManager.existsFile(layerFilename)) {
                return null;
            }
        }
        //check for content layer file validity
        boolean valid = false;
        // An IOException from the checker counts as an invalid file, so the method returns null
        // instead of throwing.
        try {
            valid = contentChecker.checkContent(layerFilename);
        } catch (IOException ex) {
            ex.printStackTrace();
            valid = false;
        }
        if (!valid) {
            return null;
        }
        //load content layer file
        byte[] data = null;
        try {
            data = MGFileManager.readFileBytes(layerFilename);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        byte[] decData = null;

        //decode content layer file
        MGOnlineContentsListItem boookInfo = MGContentsManager.getOnlineItem(contentId);
        // Only the presence of the online item is used here; without it nothing is decrypted.
        if(boookInfo==null){
            Log.e("PUBLIS","EndFunctionUtils:getJsonArray() item is null");
            return null;
        }
        MGContentsManager.MGLicense license = purchaseManager.loadLicenseForId(contentId, MGContentsManager.LoadLicenseSortMode.NONE);
        // With no license the format is 0, so the non-AES routine is used. Format 12 selects
        // decryptAesContent here and in every later attempt.
        int encryptType = license == null ? 0 : license.contentFormat;
        if (encryptType==12) {
            decData = MGNativeManager.decryptAesContent(data, contentKey, key);
        } else {
            decData = MGNativeManager.decryptContentWithKeys(data, contentKey, key);
        }
        // A null result means this key failed. The method then tries the empty key and, only if
        // that also fails and a secondary key was given, the secondary key, returning the first
        // non-null result or null.
        if (null != decData) {
            return decData;
        }

        byte[] emptyKey = new byte[0];
        if (encryptType==12) {
            decData = MGNativeManager.decryptAesContent(data, contentKey, emptyKey);
        } else {
            decData = MGNativeManager.decryptContentWithKeys(data, contentKey, emptyKey);
        }
        if (null == decData && null != secondaryKey) {
            if (encryptType==12) {
                decData = MGNativeManager.decryptAesContent(data, contentKey, key2);
            } else {
                decData = MGNativeManager.decryptContentWithKeys(data, contentKey, key2);
            }
        }

        return decData;
    }

    /**
     * Fills dlgInfo and enqueteInfo from the end layer and returns false if the layer can't be
     * loaded, the JSON doesn't parse, or fillEndFunctionDlgInfo reports failure. The task below
     * also calls it on its background thread, using throwaway info objects.
     */
    public final boolean prepareEndFunctionDialog(EndFunction.EndFunctionDlgInfo dlgInfo, EndFunction.EnqueteDlgInfo enqueteInfo) {
        byte[] data = getLayerData(false);
        if (null == data) {
            return false;
        }

        //parse json of decoded data
        ArrayList<MGLayerView.MGLayerItem> dataList = null;
        try {
            dataList = MGLayerView.parseLayerItems(data, 1);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        if (!MGLayerView.fillEndFunctionDlgInfo(dataList, dlgInfo,enqueteInfo)) {
            return false;
        }
        return true;
    }

    /**
     * Does the same for the top layer, filling only the questionnaire info through
     * fillEnqueteDlgInfo.
     */
    public final boolean prepareEnqueteDialog(EndFunction.EnqueteDlgInfo dlgInfo) {
        byte[] data = getLayerData(true);
        if (null == data) {
            return false;
        }

        //parse json of decoded data
        ArrayList<MGLayerView.MGLayerItem> dataList = null;
        try {
            dataList = MGLayerView.parseLayerItems(data, 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        if (!MGLayerView.fillEnqueteDlgInfo(dataList, dlgInfo)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true once a new task has been started with this content's ID, or false if the
     * previous one hasn't reported back yet.
     */
    public final boolean prepareNextContent() {
        // 実行中のタスクがある場合は何もしない
        if (null != prepareNextTask) {
            return false;
        }
        prepareNextTask = new CheckAndPrepareNextContentTask(activity, purchaseManager, new MGLayerView.PrepareNextContentTask.OnResultListener() {
            @Override
            public final void onResult(int result, String nextContentId) {
                // A result that arrives while the activity is finishing is dropped.
                // prepareNextTask then stays set, so this instance won't start another task.
                if (activity.isFinishing())
                    return;
                EndFunctionUtils.this.nextContentId = "";  // 前の結果をリセット
                if (result == 0 && null != MGContentsManager.getOnlineItem(nextContentId)) {
                    // 次のコンテンツの準備に成功した場合のみ、次のコンテンツIDを保持する
                    EndFunctionUtils.this.nextContentId = nextContentId;
                }
                prepared = true;
                prepareNextTask = null;
                if (null == prepareFinishedListener) {
                    return;
                }
                // fileReady depends only on result 0, so it can be true while nextContentId is
                // empty because the ID wasn't in the online list.
                prepareFinishedListener.onFinished(result == 0, EndFunctionUtils.this.nextContentId);
            }
        });
        prepareNextTask.execute(contentId);

        return true;
    }

    public interface OnPrepareFinishedListener {
        void onFinished(boolean fileReady, String nextContentId);
    }

    /**
     * Replaces the parent's background step. It reads the end layer's target and either hands the
     * target "next" to the parent's own logic or prepares the named content ID, returning 0 on
     * success and -1 otherwise.
     */
    class CheckAndPrepareNextContentTask extends MGLayerView.PrepareNextContentTask {
        public CheckAndPrepareNextContentTask(Context context, MGPurchaseContentsManager pcMgr, OnResultListener listener) {
            super(context, pcMgr, listener);
        }

        @Override
        protected final Long doInBackground(String... args) {
            EndFunction.EndFunctionDlgInfo dlgInfo = new EndFunction.EndFunctionDlgInfo();
            EndFunction.EnqueteDlgInfo enqueteInfo = new EndFunction.EnqueteDlgInfo();
            if (!prepareEndFunctionDialog(dlgInfo, enqueteInfo)) {
                return (long) -1;
            }
            // An end layer that loads but names no target counts as failure, so no next content is
            // prepared.
            if (null == dlgInfo.target) {
                return (long) -1;
            }

            // The target is lowercased before comparing, so "Next" or "NEXT" also selects the
            // parent's logic.
            if (dlgInfo.target.toLowerCase().equals("next")) {
                // "next" 指定時は親クラスの処理で次のコンテンツを準備する
                return super.doInBackground(args);
            } else {
                // コンテンツIDが指定された場合はそのコンテンツを準備する
                if (prepareAndCheck(dlgInfo.target) == null) {
                    return (long) -1;
                }
            }
            // Records the target in the parent's preparedContentId field before reporting success
            // with 0.
            preparedContentId = dlgInfo.target;
            return (long) 0;
        }
    }
}
