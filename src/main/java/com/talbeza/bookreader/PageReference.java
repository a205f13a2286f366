/*
 * Wraps a position reference for the viewer. The constructor converts a reference Uri once, then
 * sorts it into one of four kinds and keeps both the converted string and a normalized form. For
 * character-index references it also keeps the parsed start and end values. toInitialReference
 * then builds the viewer's starting position from that kind.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.talbeza.bookreader.container.cfi.CfiParser;

import jp.welvimex.android.mars.core.MarsView;

/**
 * BookReaderでの位置参照を行うオブジェクト
 */
class PageReference {
	enum UriType {
		URI,
		CFI,
		ACS_POSITION,
		CHAR_INDEX,
	}

	private final String mRawReference;
	private final String mReference;
	private final UriType mUriType;

	private final MarsView.CharIndexContainer mCharIndexContainer;

	/**
	 * Mars参照用のUriからPageReferenceを生成する
	 */
	@NonNull
	static PageReference newMarsReference(@NonNull Uri marsReferenceUri) throws ViewerError {
		return new PageReference(marsReferenceUri);
	}

	/**
	 * A conversion that returns null, or a character-index string that cannot be parsed, is
	 * reported as INVALID_CFI.
	 */
	private PageReference(@NonNull Uri marsReference) throws ViewerError {
		String tmpReference;

		// Mars参照用のUriを変換する
		tmpReference = UriUtils.convertMarsReference(marsReference);
		if (tmpReference == null) {
			throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
		}

		mRawReference = tmpReference;

		MarsView.CharIndexContainer charIndexContainer = null;

		// Checks run in a fixed order: CFI, then ACS position, then character index, and anything
		// else is a plain URI, so a string matching more than one test takes the earlier kind.
		if (UriUtils.isEpubCfi(mRawReference)) {
			// Assertions are stripped and the range rearranged, so mReference holds the normalized
			// CFI while mRawReference keeps the converted original.
			tmpReference = CfiParser.rearrangeCfiRange(CfiParser.removeAssertion(mRawReference));
			mUriType = UriType.CFI;
		} else if (UriUtils.isAcsPosition(mRawReference)) {
			mUriType = UriType.ACS_POSITION;
		} else if (UriUtils.isCharIndex(mRawReference)) {
			charIndexContainer = UriUtils.convertToCharIndexContainer(mRawReference);
			if (charIndexContainer == null) {
				throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
			}
			mUriType = UriType.CHAR_INDEX;
		} else {
			// For plain URIs the stored reference is the decoded full original Uri, not the
			// converted string.
			tmpReference = Uri.decode(marsReference.toString());
			mUriType = UriType.URI;
		}

		mReference = tmpReference;
		mCharIndexContainer = charIndexContainer;
	}

	/**
	 * 参照文字列を返す
	 *
	 * @return 参照文字列
	 */
	@NonNull
	String getReference() {
		// Throws rather than return null, to keep the @NonNull contract.
		if (mReference == null) {
			throw new NullPointerException();
		}
		return mReference;
	}

	@NonNull
	UriType getUriType() {
		return mUriType;
	}

	/**
	 * @return mCharIndexContainerがある場合はそのstartIndex。ない場合は-1。
	 */
	int getSpineIndex() {
		return mCharIndexContainer != null ? mCharIndexContainer.startIndex : -1;
	}

	/**
	 * @return mCharIndexContainerがある場合はそのendIndex。ない場合は-1。
	 */
	int getCharCount() {
		return mCharIndexContainer != null ? mCharIndexContainer.endIndex : -1;
	}

	/**
	 * MarsViewに開画面開始位置を指定 {@link MarsView.InitialReference}
	 *
	 * @return InitialPosition
	 */
	@NonNull
	MarsView.InitialReference toInitialReference() throws ViewerError {
		switch (mUriType) {
			case CFI:
				return MarsView.InitialReference.createCfi(mReference);
			case CHAR_INDEX:
				// CHAR_INDEXのとき、mCharIndexContainerはnullではない
				return MarsView.InitialReference.createCharIndex(mCharIndexContainer);
			// ACS positions and plain URIs both start from the converted raw string, not from the
			// decoded or normalized one.
			case ACS_POSITION:
			case URI:
				return MarsView.InitialReference.createAcsPosition(mRawReference);
			default:
				throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
		}
	}

}
