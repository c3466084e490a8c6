/*
 * Header row that shows an IndexItem's name in its child TextView with id name. It reports a null
 * item as VE_04001 and a layout without that view as VE_04002.
 */
package jp.co.zalsavel.viewer.view;

import app.error.ContentException;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtezo.dlsiteviewer.R;

import app.error.ErrorCode;

public class ContentIndexView extends LinearLayout {

	public ContentIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Both checks throw ContentException instead of skipping silently, so callers must handle it.
	 */
	public void setContentCollectionItem(IndexItem contentCollectionItem) throws ContentException {
		if (contentCollectionItem == null) {
			throw new ContentException(ErrorCode.VE_04001);
		}
		TextView nameText = (TextView) this.findViewById(R.id.name);
		if(nameText != null) {
			nameText.setText(contentCollectionItem.getName());
		} else {
			throw new ContentException(ErrorCode.VE_04002);
		}
	}

}
