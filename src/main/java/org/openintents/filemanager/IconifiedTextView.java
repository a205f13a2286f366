/*
 * List row view that inflates its layout into itself and caches the child views that the adapter
 * fills for each row.
 */
package org.openintents.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

/**
 * List view item containing an icon, text, info text and an arrow.
 */
public class IconifiedTextView extends LinearLayout {
	
	private LinearLayout background;
	private TextView textView;
	private TextView infoView;
    private ImageView iconView;
    /**
     * Package-visible so the adapter can toggle the arrow's visibility directly.
     */
    ImageView arrowView;

	public IconifiedTextView(Context context) {
		super(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes this LinearLayout the parent of the inflated layout, so the
        // findViewById calls below search its own children.
        li.inflate(R.layout.folder_activity_item, this, true);
        background = (LinearLayout) findViewById(R.id.filelist_item_background);
        iconView = (ImageView) findViewById(R.id.icon);
        textView = (TextView) findViewById(R.id.text);
        infoView = (TextView) findViewById(R.id.info);
        arrowView = (ImageView) findViewById(R.id.folder_activity_right_arrow);
	}

	public void setText(String words) {
		textView.setText(words);
	}

	public void setCellBackground(Boolean isSelected, Boolean isEven) {
		// Selection takes priority over the stripe flag; both are boxed Booleans, so passing null
		// throws on unboxing.
		if (isSelected) {
			background.setBackgroundResource(R.color.default_selected_cell_background);
		} else if (isEven) {
			background.setBackgroundResource(R.color.default_even_cell_background);
		} else {
			background.setBackgroundResource(R.color.default_background);
		}
	}

	public void setInfo(String words) {
		infoView.setText(words);
	}

	public void setIcon(Drawable bullet) {
		iconView.setImageDrawable(bullet);
	}
}
