/*
 * Feeds a list view with one row per search category label. The constructor resolves each string
 * resource ID to its text and stores it in a map. getView shows that text in a reused or freshly
 * inflated row.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
	 *	検索軸一覧のアダプタ
	 */
	public class SearchByListAdapter extends BaseAdapter
	{
		/**
		 * Each map holds TITLE, the resolved text, and fixed -1 values under DIGIT, SORT_TYPE,
		 * SECTION and ORG. Only TITLE is read by this adapter.
		 */
		final List<HashMap<String, Object>>	items	= new LinkedList<HashMap<String, Object>>();
		/**
		 * Counts rows added by the constructor, so after construction it equals items.size().
		 */
		int									itemTotal	= 0;	// "item"の総数
		int									selected;

		private final LayoutInflater	inflater;

		/**
		 * @param context
		 * @param categories	画面に表示したい検索軸を表すリソースID列
		 */
		SearchByListAdapter(final Context context, final int[] categories)
		{
			this.selected = 0;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < categories.length; i++)
			{
				final HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("TITLE", context.getText(categories[i]));
                item.put("DIGIT", -1);
                item.put("SORT_TYPE", "-1");
                item.put("SECTION", "-1");
                item.put("ORG", "-1");
				itemTotal++;
				items.add(item);
			}
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(final int position)
		{
			return items.get(position).get("TITLE");
		}

		@Override
		public long getItemId(final int position)
		{
			// Row ids are simply positions, so an id stays tied to a row only while the list is
			// unchanged.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			View view;
			// A recycled row is reused as it is and only its text is replaced, which avoids
			// inflating a layout for every row.
			if (convertView == null)
				view = inflater.inflate(R.layout.search_list_item, null);
			else
				view = convertView;
			((TextView) view.findViewById(R.id.search_category)).setText((String) items.get(position)
					.get("TITLE"));

			return view;
		}

	}
