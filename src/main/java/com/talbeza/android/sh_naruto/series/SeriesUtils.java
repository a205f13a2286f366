package com.talbeza.android.sh_naruto.series;

import java.util.List;

public class SeriesUtils {

    /**
	 * 指定されたworkIdを無料ワークIDに変換した上で、指定されたリスト内に含まれているかを判定する.
	 * @param workIdList 判定対象のリスト.
	 * @param workId 判定対象のワークID.
	 * @return 含まれていればtrue. そうでなければfalse.
	 */
	static boolean isInList(final List workIdList, final String workId) {
	    // Null or empty list, or null workId, gives false.
	    if (workIdList == null || workIdList.size() <= 0) {
	        return false;
	    } else if (workId == null) {
	        return false;
	    }
	    // The id is converted before the lookup, e.g. "SHSA_PAY01" is looked up as "SHSA_FREE1".
	    // The raw List compares with equals, so entries must be Strings to match.
	    if (workIdList.contains(toFreeWorkId(workId))) {
            return true;
        }
        return false;
	}

	/**
	 * 指定されたワークIDを無料ワークIDに変換する.
	 * ワークID中の "PAY0" を "FREE" に置き換える.
	 * @param workId 対象のワークID.
	 * @return 無料ワークID
	 */
	static String toFreeWorkId(final String workId) {
	    // Replaces every occurrence of "PAY0". workId must not be null.
	    return workId.replace("PAY0", "FREE");
	}

	/**
	 * "SHSA" を含むワークIDを、パラメーターで渡されたリストに応じて無料分・有料分のどちらかに置き換える.<br><br>
	 *
	 * 変換ルール<br>
	 * ・FREE のワークID かつ 同じ無料ワークIDがリスト内にない -> FREE を PAY0 に置き換えたワークID<br>
	 * ・PAY0 のワークID かつ 対応する無料ワークIDがリスト内にある -> 無料ワークID<br>
	 * ・上記以外 -> 変換なし<br>
	 * @param workIdList 判定対象のリスト.
	 * @param workId 判定対象のワークID.
	 * @return 置き換え結果のワークID. 置き換えを行わない場合は引数のworkIdをそのまま返却する.
	 */
	static String resolveWorkId(final List workIdList, final String workId) {
        // workId must not be null; the contains calls below throw otherwise.
        String resultworkId = workId;
        // FREE is tested first, so an id containing both FREE and PAY0 follows only this branch.
        if (resultworkId.contains("FREE") && resultworkId.contains("SHSA")) {
            if (!isInList(workIdList, resultworkId)) {
                resultworkId = resultworkId.replace("FREE", "PAY0");
            }
        } else if (resultworkId.contains("PAY0") && resultworkId.contains("SHSA")) {
            // isInList converts again, which does nothing once PAY0 is already replaced.
            String replaceId = toFreeWorkId(resultworkId);
            if (isInList(workIdList, replaceId)) {
                resultworkId = replaceId;
            }
        }
        return resultworkId;
    }


}
