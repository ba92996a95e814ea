/*
 * Exercises XMLMenuExpandableListAdapter, GalleryStylePopup, ImageRadioGroup and ExpandableSpinner
 * on a fresh plain Activity that each test gets after Device.setUp. Each test drives a component
 * through its public calls and checks what shows or which callbacks fire. findList searches the
 * spinner's dialog for its ExpandableListView.
 */
package zenrebex.musical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zenrebex.musical.pro.adapters.XMLMenuExpandableListAdapter;
import zenrebex.musical.pro.popups.GalleryStylePopup;
import zenrebex.musical.pro.views.ExpandableSpinner;
import zenrebex.musical.pro.views.ImageRadioGroup;

/** The list adapter, popup, radio group and spinner that the screens are built from. */
@RunWith(RobolectricTestRunner.class)
public class UiPartsTest
{
	Activity activity;

	@Before
	public void open()
	{
		Device.setUp();
		// A bare Activity serves as the context and the window host for these parts.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void packMarkedSongsShowOnlyForOwnedPacks()
	{
		XMLMenuExpandableListAdapter songs = new XMLMenuExpandableListAdapter(activity,
				activity.getResources().getXml(R.xml.songs), android.R.layout.simple_list_item_1,
				new String[] { "name" }, new int[] { android.R.id.text1 }, android.R.layout.simple_list_item_1,
				new String[] { "name" }, new int[] { android.R.id.text1 });
		// With the initial empty pack set, one group shows. Adding "expert1" brings a second group
		// at index 1, so the pack-marked group follows the unmarked one.
		assertEquals(1, songs.getGroupCount());
		songs.setVisiblePacks(new HashSet<String>(Arrays.asList("expert1")));
		assertEquals(2, songs.getGroupCount());
		assertEquals("Expert Bundle 1", ((Map<?, ?>) songs.getGroup(1)).get("name"));
		// The path attribute is a plain value, so it is kept as a String.
		assertEquals("songs/canon_in_d.song", ((Map<?, ?>) songs.getChild(1, 0)).get("path"));
		// The filter is rebuilt from all groups on each call, so an empty set hides the pack group
		// again instead of keeping it.
		songs.setVisiblePacks(Collections.<String>emptySet());
		assertEquals(1, songs.getGroupCount());
	}

	@Test
	public void popupShowsItsContentBelowTheAnchorAndCloses()
	{
		Button anchor = new Button(activity);
		activity.setContentView(anchor);
		TextView content = new TextView(activity);
		content.setText("choices");
		GalleryStylePopup popup = new GalleryStylePopup(anchor, content);
		popup.show();
		// Idling the main looper lets the popup window lay out before positions are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(content.isShown());
		int[] a = new int[2], c = new int[2];
		anchor.getLocationOnScreen(a);
		content.getLocationOnScreen(c);
		// With no offsets, the content's top edge sits at the anchor's bottom edge, at the
		// anchor's y plus its height.
		assertEquals(a[1] + anchor.getHeight(), c[1]);
		popup.dismiss();
		assertFalse(content.isShown());
	}

	@Test
	public void aTapMovesTheCheckAndTellsTheListenerOnce()
	{
		ImageRadioGroup group = new ImageRadioGroup(activity);
		for (int id = 1; id <= 3; id++) {
			ImageView choice = new ImageView(activity);
			choice.setId(id);
			group.addView(choice);
		}
		List<Integer> heard = new ArrayList<Integer>();
		group.setOnCheckedChangeListener((g, checkedId) -> heard.add(checkedId));
		// check(1) reports 1 and the first tap on 3 reports 3. The second tap on 3 matches
		// checkedId and returns early, so heard is [1, 3].
		group.check(1);
		group.findViewById(3).performClick();
		group.findViewById(3).performClick();
		assertEquals(Arrays.asList(1, 3), heard);
		assertTrue(group.findViewById(3).isSelected());
		// check selects only the child whose id matches and deselects every other child.
		assertFalse(group.findViewById(1).isSelected() || group.findViewById(2).isSelected());
	}

	@Test
	public void aChildPickedFromTheDialogSelectsItsFlattenedPosition()
	{
		List<List<Map<String, String>>> children = Arrays.asList(
				Arrays.asList(Collections.singletonMap("title", "a"), Collections.singletonMap("title", "b"),
						Collections.singletonMap("title", "c")),
				Arrays.asList(Collections.singletonMap("title", "d"), Collections.singletonMap("title", "e")));
		List<Map<String, String>> groups = Arrays.asList(Collections.singletonMap("title", "1"),
				Collections.singletonMap("title", "2"));
		ExpandableSpinner spinner = new ExpandableSpinner(activity);
		activity.setContentView(spinner);
		spinner.setListAdapter(new SimpleExpandableListAdapter(activity, groups,
				android.R.layout.simple_expandable_list_item_1, new String[] { "title" }, new int[] { android.R.id.text1 },
				children, android.R.layout.simple_list_item_1, new String[] { "title" }, new int[] { android.R.id.text1 }));
		spinner.performClick();
		// Clicking the spinner opens a Dialog, fetched here as the newest one shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ExpandableListView list = (ExpandableListView) findList(dialog.getWindow().getDecorView());
		list.expandGroup(1);
		// The list row counts group headers: with only group 1 expanded, the rows run 0 (group 0),
		// 1 (group 1), 2 ("d"), 3 ("e"), so "e" is row 3.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
		// The spinner's position counts children across groups without group rows: group 0 holds
		// 3, so child 1 of group 1 is 3 + 1 = 4.
		assertEquals(4, spinner.getSelectedItemPosition());
		assertEquals("e", spinner.getSelectedItem());
		// Picking a child closes the dialog.
		assertFalse(dialog.isShowing());
	}

	/**
	 * Depth-first search that returns the first ExpandableListView found, or null when there is
	 * none.
	 */
	static android.view.View findList(android.view.View v)
	{
		if (v instanceof ExpandableListView) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View found = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
