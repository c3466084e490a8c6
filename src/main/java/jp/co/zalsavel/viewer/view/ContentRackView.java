/*
 * One row of a grid shelf. It keeps as many RackItemView children as columns fit the screen width,
 * and binds an IndexItem's records to them in order. bindContents first resizes the row, then
 * fills each child, clearing any children beyond the record count. Touches that reach the row
 * itself are consumed.
 */
package jp.co.zalsavel.viewer.view;

import app.error.ContentException;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixtezo.dlsiteviewer.R;

import app.storage.ContentRecord;

import app.registry.ContentRegistry;

import java.util.ArrayList;

public class ContentRackView extends LinearLayout {
	/**
	 * Runs after the super constructor, so getContext already returns the inflating context.
	 */
	private LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	public ContentRackView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * 行あたりの表示コンテント数に合わせてLinearLayoutの子要素数を調整する。
	 */
	private void updateChildCount() {
		// The context must be an Activity, because the column count needs its window manager and
		// context-menu registration needs the activity.
		Activity activity = (Activity) this.getContext();

		int count = this.getColumnCount(activity);

		// Example: 3 columns and 5 existing children give remaining -2, so the loop below runs for
		// i = -2 and -1 and removes the last two children.
		int remaining = count - getChildCount();
		if (remaining > 0) {
			for (int i = 0; i < remaining; i++) {
				RackItemView view = (RackItemView) inflater.inflate(
						R.layout.content_rack,
						this, false);
				// MATCH_PARENT with weight 1 gives every child an equal share of the row width.
				view.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
				view.setGravity(Gravity.CENTER);
				this.addView(view);

				// Context menus are registered once, when a child is created; reused children keep
				// their registration.
				activity.registerForContextMenu(view);
				view.registerContextMenus(activity);
			}
		} else if (remaining < 0) {
			for (int i = remaining; i < 0; i++) {
				this.removeViewAt(this.getChildCount() - 1);
			}
		}
	}

	public static int getColumnCount(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Converts pixel width to density-independent units before dividing. For example, 1080 px
		// at density 3.0 gives 360; with an item width of 120 that gives 3 columns. The integer
		// division drops any remainder.
		int width = (int) (display.getWidth() / metrics.density);
		return width
				/ (int) ContentRegistry.getItemWidth(activity);
	}

	/**
	 * 画面上に表示できるアイテム数に合わせて表示を行う。
	 * 
	 * @param content 表示するアイテム群
	 * @param clickListener クリックリスナー
	 * @param displayCheckbox チェックボックスを表示するか
	 * @throws ContentException
	 */
	public void bindContents(IndexItem content,
			android.view.View.OnClickListener clickListener,
			boolean displayCheckbox) throws ContentException {
		ArrayList<ContentRecord> sublist = content.getItems();
		
		this.updateChildCount();

		// Records beyond the child count are not shown; children beyond the record count get null
		// content and no click listener.
		int rackCount = sublist.size();
		for (int i = 0; i < this.getChildCount(); ++i) {
			RackItemView v = (RackItemView) this.getChildAt(i);
			if (i < rackCount) {
				ContentRecord item = sublist.get(i);
				// The record keeps a reference to the view it is bound to.
				item.setView(v);
				v.setContent(item);

				// クリックリスナーを設定
				v.setOnClickListener(clickListener);
			} else {
				// 無効なアイテム
				v.setContent(null);
				v.setOnClickListener(null);
			}

			// チェックボックスの表示
			if (displayCheckbox) {
				v.setCheckBoxVisibirity(View.VISIBLE);
			} else {
				v.setCheckBoxVisibirity(View.GONE);
			}
		}
	}

	/**
	 * タッチイベントをすべて消費する。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not consumed by a child stop at this row instead of reaching its parent.
		return true;
	}

}
