package zenrebex.musical.pro.popups;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup window holding a content view, dropped down from the view that opens it. A touch
 * outside it or the back key closes it.
 */
public class GalleryStylePopup {
	View anchor;
	PopupWindow window;

	public GalleryStylePopup(View anAnchor, View content) {
		anchor = anAnchor;
		window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a background lets outside touches and back dismiss the window
		window.setBackgroundDrawable(new ColorDrawable(0xf0303030));
		window.setOutsideTouchable(true);
	}

	public void show() {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
