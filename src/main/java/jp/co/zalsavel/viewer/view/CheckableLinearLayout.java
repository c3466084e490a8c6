/*
 * Row layout that makes itself Checkable by forwarding every check call to its RadioButton child
 * with id checkbox, so list views that check rows drive that button.
 */
package jp.co.zalsavel.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.ixtezo.dlsiteviewer.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private RadioButton checkBox;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checkBox.isChecked();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child is looked up only after inflation, so isChecked, setChecked and toggle need
		// onFinishInflate to have run and a layout that contains that id.
		checkBox = (RadioButton) this.findViewById(R.id.checkbox);
	}

	@Override
	public void setChecked(boolean isChecked) {
		checkBox.setChecked(isChecked);
	}

	@Override
	public void toggle() {
		checkBox.toggle();
	}

}
