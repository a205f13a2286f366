/*
 * Plain holder for one shelf book's metadata, file location, reading figures and dates; it has no
 * methods, and its fields are package-private, so only the bookshelf package reads or fills them.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import com.talbeza.android.sh_naruto.util.BookInfoUtils;

import java.util.Date;

public class ShelfBookInfo
{
	String author;
	BookInfoUtils.Category category;
	String coverUrl;
	Date lastOpenDate;
	String fileName;
	String filePath;
	int pageCount;
	int progress;
	int readPosition;
	String sortKey;
	String title;
	Date purchaseDate;
	Date updateDate;
	int volume;
	String seriesName;
	String publisher;
}
