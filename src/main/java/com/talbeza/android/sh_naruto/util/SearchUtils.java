/*
 * Matches keywords against fields of content list items and turns item lists into sorted,
 * header-grouped SearchIndexContentsItem lists. The match methods pick fields by a bit mask: 1
 * tests the lower-cased genre, 2 the lower-cased name, 4 the author field and 8 the subtitle, the
 * last two as stored. The search methods feed each source item through addSearchItems or
 * addAuthorItems, which split slash-separated text and readings into paired entries labelled by
 * the first reading character, then sortAndGroup sorts the list and may insert a header before
 * each run of equal search keys.
 */
package com.talbeza.android.sh_naruto.util;

import com.talbeza.android.sh_naruto.common.AuthorsConnectTools;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.SerialsConnectTools;
import com.talbeza.android.sh_naruto.store.SearchConfig;
import com.talbeza.android.sh_naruto.store.SearchIndexContentsItem;
import com.talbeza.android.sh_naruto.store.TagSearchItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 検索用のユーティリティクラス
 */

public class SearchUtils {

	/**
	 * Holds the text to show with the lower-cased or reading form it was matched against.
	 */
	public static class MatchedString {
		public String original;
		public String normalized;

		public MatchedString(String original, String normalized) {
			this.original = original;
			this.normalized = normalized;
		}

	}


	//MGOnlineContentsListItemsに含まれるプロパティから
	//引数SearchTypeに該当するプロパティの文字列でマッチング
	//参照
	//aSearchType：コンテンツ一覧からの検索種類(ビットフラグ)
	//aKeyword：検索キーワード
	//aListItem：MGOnlineContentsListItemコンテンツリスト
	public static boolean matchesAnyField(int aSearchType,
											   String aKeyword, MGOnlineContentsListItem aListItem) {
		//コンテンツリストごとのキーワードマッチング

		//小文字化
		String lowerKeyword = com.talbeza.android.util.StringUtils.toKatakana(aKeyword).toLowerCase();
		// Both forms are lower-cased after conversion; the loop tries the katakana form across all
		// selected fields before the hiragana form.
		String hiraganaKeyword = com.talbeza.android.util.StringUtils.toHiragana(aKeyword).toLowerCase();

		String[] lowerKeywords = {lowerKeyword, hiraganaKeyword};

		//lowerKeywordはカタカナに変換、hiraganaKeywordはひらがなに変換
		//2回マッチングを行う(相互マッチングにより誤検出の可能性有り
		for (String tmpKeyword : lowerKeywords) {

			// Example: aSearchType 3 tests the genre, then the name, for each keyword form and
			// returns on the first hit; 0 tests nothing and returns false.
			if ((aSearchType & 1) != 0) {
				if (matchesAuthor(aListItem, tmpKeyword)) {
					return true;
				}
			}
			if ((aSearchType & 2) != 0) {
				if (matchesTitle(aListItem, tmpKeyword)) {
					return true;
				}
			}
			//フリガナ検索
			if ((aSearchType & 4) != 0) {
				if (matchesAuthorReading(aListItem, tmpKeyword)) {
					return true;
				}
			}
			if ((aSearchType & 8) != 0) {
				if (matchesSortCode(aListItem, tmpKeyword)) {
					return true;
				}
			}
		}

		return false;
	}

	//MGOnlineContentsListItemsに含まれるプロパティから
	//引数SearchTypeに該当するプロパティの文字列でマッチング(キーワードは変換しない)
	//参照
	//aSearchType：コンテンツ一覧からの検索種類(ビットフラグ)
	//aKeyword：検索キーワード
	//aListItem：MGOnlineContentsListItemコンテンツリスト
	public static boolean matchesFields(int aSearchType,
											   String aKeyword, MGOnlineContentsListItem aListItem) {

		//コンテンツリストごとのキーワードマッチング

		String lowerKeyword = aKeyword;

		// The keyword is used as given, so the caller must normalize it; the author field and
		// subtitle are not lower-cased, so case must match for masks 4 and 8.
		if ((aSearchType & 1) != 0) {
			if (matchesAuthor(aListItem, lowerKeyword)) {
				return true;
			}
		}
		if ((aSearchType & 2) != 0) {
			if (matchesTitle(aListItem, lowerKeyword)) {
				return true;
			}
		}
		//フリガナ検索
		if ((aSearchType & 4) != 0) {
			if (matchesAuthorReading(aListItem, lowerKeyword)) {
				return true;
			}
		}
		if ((aSearchType & 8) != 0) {
			if (matchesSortCode(aListItem, lowerKeyword)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchesTitle(MGOnlineContentsListItem aListItem,
											String aKeyword) {
		final String title = aListItem.getName();
		if (title == null) {
			return false;
		}

		// Only the name is lower-cased; the keyword must already be lower-case to match.
		return title.toLowerCase().contains(aKeyword);
	}

	private static boolean matchesAuthor(MGOnlineContentsListItem aListItem,
											 String aKeyword) {

		final String author = getLowerAuthor(aListItem);
		if (author == null) {
			return false;
		}
		return author.contains(aKeyword);
	}

	private static boolean matchesSortCode(MGOnlineContentsListItem aListItem,
											 String aKeyword) {
		// The subtitle is compared as stored, without lower-casing.
		final String sortCode = aListItem.getSubtitle();
		if (sortCode == null) {
			return false;
		}
		//部分一致
		return sortCode.contains(aKeyword);
	}

	private static boolean matchesAuthorReading(MGOnlineContentsListItem aListItem,
											String aKeyword) {

		// The author field is compared as stored, without lower-casing.
		final String reading = aListItem.getAuthor();
		if (reading == null) {
			return false;
		}
		//フリガナも部分一致
		return reading.contains(aKeyword);
	}

	/**
	 * Produces the same hiragana lower-case form that matchTitle and splitMatches use for reading
	 * and subtitle comparisons.
	 */
	public static String toSearchKey(String title){
		return com.talbeza.android.util.StringUtils.toHiragana(title).toLowerCase();
	}

	private static String getLowerAuthor(MGOnlineContentsListItem aListItem){

		if(aListItem.getGenre() == null){
			return null;
		}
		return aListItem.getGenre().toLowerCase();
	}

	public static String toLowerKey(String key){
		return key.toLowerCase();
	}

	public static MatchedString matchTitle(String rawKeyword, MGOnlineContentsListItem item){
		String transformedKeyword = com.talbeza.android.util.StringUtils.toHiragana(rawKeyword).toLowerCase();

		// The name is tested with the lower-case keyword and the subtitle with the hiragana
		// lower-case form.
		if(item.getName() == null || !matchesTitle(item, rawKeyword.toLowerCase()) && !matchesSortCode(item, transformedKeyword))
			return null;

		// Null is returned when the name is null, or when neither the name nor the subtitle
		// contains its keyword form; otherwise the pair is the name and its lower-cased copy,
		// whichever field matched.
		return new SearchUtils.MatchedString(item.getName(), item.getName().toLowerCase());
	}

	/**
	 * Splits the genre, its lower-cased copy and the author field on "/" and walks them in
	 * parallel, keeping segments whose lower-cased genre contains the lower-cased keyword or whose
	 * author segment contains the hiragana keyword. Example: genre "Foo/Bar", author "ふー/ばー",
	 * keyword "bar" matches index 1 and yields ("Bar", "ばー").
	 */
	public static List<MatchedString> splitMatches(String rawKeyword, MGOnlineContentsListItem item){
		String lowerKeyword = rawKeyword.toLowerCase();
		String transformedKeyword = com.talbeza.android.util.StringUtils.toHiragana(rawKeyword).toLowerCase();

		List<MatchedString> authors = new ArrayList<>();
		String lowerAuthor = getLowerAuthor(item);
		String fullAuthor = item.getGenre();

		// A null genre gives an empty list; a null author field only disables reading matches.
		if(fullAuthor == null || lowerAuthor == null)
			return authors;

		String[] fullAuthorArray = fullAuthor.split("/");
		String[] lowerAuthorArray = lowerAuthor.split("/");
		String[] readingsArray = null;
		if(item.getAuthor() != null)
			readingsArray = item.getAuthor().split("/");

		//どんだけあるかわからないけど
		int minLength = Math.min(fullAuthorArray.length, lowerAuthorArray.length);
		// Segments beyond the shortest array are ignored, so a missing reading drops the trailing
		// names.
		if(readingsArray != null)
			minLength = Math.min(minLength, readingsArray.length);

		for(int i = 0; i < minLength; i++){
			if(lowerAuthorArray[i].contains(lowerKeyword)
					|| (readingsArray != null && readingsArray[i].contains(transformedKeyword))){

				// The normalized form is the reading segment when readings exist, else the
				// lower-cased genre segment.
				if(readingsArray == null)
					authors.add(new SearchUtils.MatchedString(fullAuthorArray[i], lowerAuthorArray[i]));
				else
					authors.add(new SearchUtils.MatchedString(fullAuthorArray[i], readingsArray[i]));
			}
		}

		return authors;
	}

	public static LinkedList<SearchIndexContentsItem> searchOnlineContents(SearchConfig.SearchType searchType, TagSearchItem tagSearchItem, List<MGLightContentsListItem> source
			, Comparator<SearchIndexContentsItem> sorter){

		LinkedList<SearchIndexContentsItem> result = new LinkedList<>();

		// Every online item gets product id 0 and no extra; the tag item goes into each entry and
		// later decides whether headers are added.
		for (MGOnlineContentsListItem item : source)
			addSearchItems(searchType, tagSearchItem, item, 0, result, null);

		sortAndGroup(tagSearchItem, result, sorter);

		return result;
	}

	public static LinkedList<SearchIndexContentsItem> searchSerials(SearchConfig.SearchType searchType, List<SerialsConnectTools.SerialsGetItemInfo> source
			, Comparator<SearchIndexContentsItem> sorter, boolean skipGrouping){

		LinkedList<SearchIndexContentsItem> result = new LinkedList<>();

		for (SerialsConnectTools.SerialsGetItemInfo item : source)
			addSearchItems(searchType, null, item.latestContent, item.serialId, result, item);

		// With skipGrouping the entries keep source order and get no headers.
		if(!skipGrouping)
			sortAndGroup(null, result, sorter);
		return result;
	}

	public static LinkedList<SearchIndexContentsItem> searchAuthors(List<AuthorsConnectTools.AuthorsGetItemInfo> source
			, Comparator<SearchIndexContentsItem> sorter, boolean isCaseSensitive){

		LinkedList<SearchIndexContentsItem> result = new LinkedList<>();

		for (AuthorsConnectTools.AuthorsGetItemInfo item : source)
			addAuthorItems(item, result);

		// Sorting and headers happen only when isCaseSensitive is false; otherwise entries keep
		// source order.
		if(!isCaseSensitive){
			sortAndGroup(null, result, sorter);
		}

		return result;
	}

	private static void sortAndGroup(TagSearchItem item, LinkedList<SearchIndexContentsItem> result, Comparator<SearchIndexContentsItem> sorter){

		// addHeaders starts a new header at every change of searchKey, so the sorter must place
		// equal keys next to each other to get one header per group.
		Collections.sort(result, sorter);
		SearchConfig.SearchType type = SearchConfig.SearchType.AUTHOR;

		// Headers are added when there is no tag item, or when its tagGroupType is not "01" and
		// its tagCode is "1", since && binds tighter than ||.
		if(item == null || !item.tagGroupType.equals("01") && item.tagCode.equals("1"))
			addHeaders(item, result);
	}

	private static void addAuthorItems(AuthorsConnectTools.AuthorsGetItemInfo item, LinkedList<SearchIndexContentsItem> result){

		String textReadings = item.nameKana;
		String textAuthors = item.name;

		// Both the name and its reading must be present, otherwise the author adds no entry.
		if(textAuthors == null || textReadings == null)
			return;

		String[] authors = textAuthors.split("/");
		String[] readings = textReadings.split("/");

		String originalFirst = "";
		// Names and readings are paired by position; extra segments on the longer side are
		// ignored.
		for(int i = 0; i < readings.length && i < authors.length; i++) {

			// An empty reading keeps the previous segment's first character, so it files under the
			// same label; an empty first segment uses "". Example: readings "あ//か" split into "あ",
			// "" and "か", and the middle entry takes the label of "あ".
			if (readings[i].length() > 0)
				originalFirst = ""+readings[i].charAt(0);

			String indexLabel = StringUtils.getIndexLabel(originalFirst);

			result.add(new SearchIndexContentsItem(indexLabel, item.id, authors[i], readings[i], item));
		}
	}

	//MGOnlineContentsListItem => SearchIndexContentsItem
	private static void addSearchItems(SearchConfig.SearchType type, TagSearchItem tagSearchItem, MGOnlineContentsListItem itemObj, int baseProductId, LinkedList<SearchIndexContentsItem> result, Object extra){
		String textReadings = null;
		String textAuthors = null;

		// Title-like types take the subtitle as reading and the name as text; AUTHOR takes the
		// author field as reading and the genre as text; any other type leaves both null and adds
		// nothing.
		switch (type){
			case TITLE:
			case SEARCH_LIST_ITEMS_BY_SORTCODE:
			case SEARCH_LIST_ITEMS_BY_TITLE:
				textReadings = itemObj.getSubtitle();
				break;
			case AUTHOR:
				textReadings = itemObj.getAuthor();
				break;
			default:
				break;
		}

		switch (type){
			case TITLE:
			case SEARCH_LIST_ITEMS_BY_SORTCODE:
			case SEARCH_LIST_ITEMS_BY_TITLE:
				textAuthors = itemObj.getName();
				break;
			case AUTHOR:
				textAuthors = itemObj.getGenre();
				break;
			default:
				break;
		}

		if(textAuthors == null || textReadings == null)
			return;

		String[] authors;
		String[] readings;
		switch (type){
			case TITLE:
			case SEARCH_LIST_ITEMS_BY_SORTCODE:
			case SEARCH_LIST_ITEMS_BY_TITLE:
				authors = new String[1];
				readings = new String[1];
				authors[0] = textAuthors;
				readings[0] = textReadings;

				// The two list-item types keep the item only when it has tagSearchItem.rawTag in
				// the SEARCH_LIST_ITEMS group, so they need a non-null tag item; TITLE skips this
				// test.
				if(type != SearchConfig.SearchType.TITLE && !itemObj.hasTag(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, tagSearchItem.rawTag))
					return;
				break;
			default:
				// Only AUTHOR reaches here, and its slash-separated names and readings become one
				// entry per pair.
				authors = textAuthors.split("/");
				readings = textReadings.split("/");
		}

		String originalFirst = "";
		for(int i = 0; i < readings.length && i < authors.length; i++) {

			if (readings[i].length() > 0)
				originalFirst = ""+readings[i].charAt(0);

			String indexLabel = StringUtils.getIndexLabel(originalFirst);

			// baseProductId and extra come from the caller: 0 and null for online items, the
			// serial id and serial info for serials.
			result.add(new SearchIndexContentsItem(false, indexLabel, baseProductId, itemObj, type, authors[i], readings[i], tagSearchItem, extra));
		}
	}

	private static void addHeaders(TagSearchItem tagSearchItem, LinkedList<SearchIndexContentsItem> items){
		String lastHeader = null;

		for(int i = 0; i < items.size(); i++){
			SearchIndexContentsItem item = items.get(i);

			// Example: keys A, A, B become header A, A, A, header B, B.
			if(lastHeader == null || !item.searchKey.equals(lastHeader)){
				items.add(i, new SearchIndexContentsItem(true, item.searchKey, 0, item, item.searchType, item.subText, item.sortName, tagSearchItem, null));

				lastHeader = item.searchKey;
				// The insert shifted the current item to i + 1; this step and the loop's step move
				// past it, since its key already equals lastHeader.
				i++;
			}
		}
	}
}
