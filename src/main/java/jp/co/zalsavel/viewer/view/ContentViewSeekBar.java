/*
 * SeekBar whose direction can be mirrored. In left mode the raw progress is max minus the content
 * position, and the ToContents methods convert between the two. setLeftMode keeps the content
 * position when switching modes. The public refreshing flag is true while refresh re-sets the
 * progress, so listeners can ignore those changes.
 */
package jp.co.zalsavel.viewer.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.ixtezo.dlsiteviewer.R;

public class ContentViewSeekBar extends SeekBar {
	boolean leftMode = false;
	public boolean refreshing = false;

	public ContentViewSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void refresh() {
		refreshing = true;
		Drawable drawable = null;
		if (leftMode) {
			drawable = getContext().getDrawable(R.drawable.thumb_left);
		} else {
			drawable = getContext().getDrawable(R.drawable.thumb);
		}
		int p = getProgress();
		// Setting 0 and then p forces a progress change to be reported even when p is unchanged.
		setProgress(0);
		setProgress(p);
		refreshing = false;
	}

	public synchronized int getProgressToContents() {
		// Example: max 100 and raw progress 30 give content position 70 in left mode.
		if (leftMode)
			return getMax() - super.getProgress();
		else
			return super.getProgress();
	}

	public void setLeftMode(boolean r) {
		if (r != leftMode) {
			// The position is read in the old mode and written in the new one. Content 20 with max
			// 100 becomes raw 80 when switching to left mode.
			int p = getProgressToContents();
			leftMode = r;
			setProgressToContents(p);
		}

		if (leftMode) {
			setProgressDrawable(getContext().getDrawable(
					R.drawable.thumb_left));
		} else {
			setProgressDrawable(getContext().getDrawable(R.drawable.thumb));
		}
		postInvalidate();
	}

	public synchronized void setProgressToContents(int p) {
		if (leftMode)
			super.setProgress(getMax() - p);
		else
			super.setProgress(p);
	}
}
