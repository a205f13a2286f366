/*
 * Fixes the activity's shelf setting to purchase-date sorting whenever this menu action fires,
 * then passes the same setting object to the shelf controller to apply.
 */
package com.talbeza.android.sh_naruto.bookshelf;

// ソートタイプの変更を行うアイテムがタップされたことを通知するリスナ
class ShelfActivity$9 implements MenuData.OnActionListener
{
	final ShelfActivity shelfActivity;

	ShelfActivity$9(ShelfActivity paramShelfActivity)
	{
		this.shelfActivity = paramShelfActivity;
	}

	@Override
	public final boolean onAction()
	{
		this.shelfActivity.shelfSetting.sortType = Bookshelf.SortType.PURCHASED_DATE;
		this.shelfActivity.shelfController.applySetting(this.shelfActivity.shelfSetting);
		return true;
	}
}
