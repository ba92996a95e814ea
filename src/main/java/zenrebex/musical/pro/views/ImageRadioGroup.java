package zenrebex.musical.pro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A radio group of plain views (images): tapping a child checks it. The checked child is shown
 * selected, every other child unselected, so a selector background can tell them apart.
 */
public class ImageRadioGroup extends LinearLayout implements View.OnClickListener {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(ImageRadioGroup group, int checkedId);
	}

	private int checkedId = View.NO_ID;
	private OnCheckedChangeListener listener;

	public ImageRadioGroup(Context context) {
		super(context);
	}

	public ImageRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener aListener) {
		listener = aListener;
	}

	/**
	 * Every addView ends here, so children from a layout become choices too.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		child.setOnClickListener(this);
	}

	public void onClick(View v) {
		check(v.getId());
	}

	/**
	 * Checks the child with this id; the listener hears only of a change.
	 */
	public void check(int id) {
		if (id == checkedId) {
			return;
		}
		checkedId = id;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(getChildAt(i).getId() == id);
		}
		if (listener != null) {
			listener.onCheckedChanged(this, id);
		}
	}
}
