/*
 * RackItemView subclass that adds only the two-argument constructor used for inflation from XML.
 */
package jp.co.zalsavel.viewer.view;

import android.content.Context;
import android.util.AttributeSet;

public class ContentListView extends RackItemView {

	public ContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
