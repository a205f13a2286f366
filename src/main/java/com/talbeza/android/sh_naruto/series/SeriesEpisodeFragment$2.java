package com.talbeza.android.sh_naruto.series;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

import java.util.List;

/**
 * Handles an episode lookup. Any open dialog is dismissed, then the first episode is opened
 * directly when a password is stored, or else through the viewer or the billing confirmation.
 */
class SeriesEpisodeFragment$2 implements WorksInfoConnect.GetWorksEpisodeListListener {
        final SeriesEpisodeFragment fragment;

		SeriesEpisodeFragment$2(SeriesEpisodeFragment fragment) {
            this.fragment = fragment;
		}

		/**
		 * エピソード情報の取得に成功した際の処理を実行します. 処理完了後、通常のリーダー起動処理を実行します.
		 */
		@Override
		public final void onEpisodeListLoaded(List<WorksInfo.EpisodeData> episodeDataList) {
			if (episodeDataList != null && episodeDataList.size() > 0) {
				if (fragment.dialog != null) {
					fragment.dialog.dismiss();
					fragment.dialog = null;
				}
                // Only the first episode of the reply is used.
                WorksInfo.EpisodeData episodeData = episodeDataList.get(0);
				((SeriesScreenActivity) fragment.getActivity()).verifyViewingRights();
				String passw = ViewerUtil.getPassword(fragment.databaseManager);

                String sample = SeriesUtils.getSampleId(episodeData.contentId);

				if(null != passw){
					int rights = Integer.valueOf(ViewerUtil.getRights(fragment.databaseManager));
					String workId = episodeData.contentId;

                    // A downloadable episode is opened by its sample id instead of its content id.
                    if(SeriesUtils.isDownloadable(fragment.downloadableIds, episodeData.contentId)) {
						workId = sample;
					}

                    ((SeriesScreenActivity) fragment.getActivity()).requestEpisodeOpen(passw, workId, null, rights, episodeData, null);
				} else {
                    if (SeriesUtils.isDownloadable(fragment.downloadableIds, episodeData.contentId)){
                        ((SeriesScreenActivity) fragment.getActivity()).prepareViewer(sample, -2);
					}else
                        ((SeriesScreenActivity) fragment.getActivity()).prepareBillingConfirm(null,
                                episodeData, null);
                }
			} else {
				// An empty reply is treated like a failure and shows the connection error alert.
				if (fragment.dialog != null) {
					fragment.dialog.dismiss();
					fragment.dialog = null;
				}
				MGDialogManager
						.showSingleBtnAlertSimple(
								fragment.getActivity(),
								fragment.getResources().getString(
										R.string.connect_error_msg),
								fragment.getResources().getString(
										R.string.dialog_ok),
                                new SeriesEpisodeFragment$6(fragment));
			}
		}

		/**
		 * エピソード情報の取得に失敗した際の処理を実行します.
		 */
		@Override
		public final void onEpisodeListFailed() {
			if (fragment.dialog != null) {
				fragment.dialog.dismiss();
				fragment.dialog = null;
			}
			MGDialogManager
					.showSingleBtnAlertSimple(
							fragment.getActivity(),
							fragment.getResources().getString(
									R.string.connect_error_msg),
							fragment.getResources()
									.getString(R.string.dialog_ok),
                            new SeriesEpisodeFragment$6(fragment));
		}
	}
