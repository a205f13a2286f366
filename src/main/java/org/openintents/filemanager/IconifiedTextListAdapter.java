/*
 * Backs a list view with IconifiedText entries, keeping a full list and the subset currently
 * shown. getView binds each shown entry to a new or reused IconifiedTextView, highlighting the
 * selected position and striping rows. The inner filter builds a case-insensitive substring subset
 * of the full list on a worker thread and publishes it as the shown list. filterItems runs the
 * same matching on the caller's thread without publishing.
 */
package org.openintents.filemanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class IconifiedTextListAdapter extends BaseAdapter implements Filterable {

	private Context mContext;
	// Items currently shown (the filtered view of mAllItems)
	List<IconifiedText> mItems = new ArrayList<IconifiedText>();
	// Complete, unfiltered items
	List<IconifiedText> mAllItems = new ArrayList<IconifiedText>();
	int mSelectedPos;
	IconifiedFilter mFilter;
	/**
	 * Static, so the last filter string is shared by every adapter instance.
	 */
	static String mCurrentFilter;
	
	public IconifiedTextListAdapter(Context context) {
		super();
		mContext = context;
		// -1 matches no position, so no row starts highlighted.
		mSelectedPos = -1;
		mFilter = new IconifiedFilter();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the shown list, so they shift whenever filtering changes mItems.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IconifiedTextView btv;
		if (convertView == null) {
			btv = new IconifiedTextView(mContext);
		} else { // Reuse/Overwrite
			btv = (IconifiedTextView) convertView;
		}
		btv.setText(mItems.get(position).title);
		btv.setInfo(mItems.get(position).info);
		btv.setIcon(mItems.get(position).icon);

		boolean showArrow = mItems.get(position).showArrow;
		btv.arrowView.setVisibility(showArrow ? View.VISIBLE : View.INVISIBLE);
		// position % 2 == 1 is the stripe flag, so positions 1, 3, 5 get the alternate colour;
		// selection wins over striping.
		btv.setCellBackground(mSelectedPos == position, position % 2 == 1);

		return btv;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	class IconifiedFilter extends Filter {
		/*
		 * Note: this is run in a separate thread from the UI thread. Don't do
		 * any UI work in this function.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			mCurrentFilter = (prefix != null ? prefix.toString() : null);
			FilterResults fr = new FilterResults();
			ArrayList<IconifiedText> filtered = new ArrayList<IconifiedText>();
			if (mAllItems == null) {
				fr.count = 0;
				fr.values = null;
				return fr;
			}

			int count = mAllItems.size();

			if (prefix == null || prefix.length() == 0) {
				fr.count = count;
				// Hands over mAllItems itself rather than a copy, so after publishing mItems and
				// mAllItems are the same list object.
				fr.values = mAllItems;
			} else {
				// Both sides are lowercased, so the prefix "DOC" matches the title "my_docs.txt".
				String prefixString = prefix.toString().toLowerCase();

				int shown = 0;
				for (int i = 0; i < count; i++) {
					IconifiedText item = mAllItems.get(i);
					if (item.title.toLowerCase().contains(prefixString)) {
						// Only display files matching the pattern
						filtered.add(item);
						shown++;
					}
				}

				fr.count = shown;
				fr.values = filtered;
			}

			return fr;
		}

		/*
		 * Note: this is run in the UI thread.
		 */
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			mItems = (List<IconifiedText>) results.values;
			notifyDataSetChanged();
		}

		/**
		 * Returns the matching list without touching mItems or notifying the view, though it still
		 * updates mCurrentFilter.
		 */
		final List<IconifiedText> filterItems(CharSequence prefix) {
			return (List<IconifiedText>) performFiltering(prefix).values;
		}

	}

}
