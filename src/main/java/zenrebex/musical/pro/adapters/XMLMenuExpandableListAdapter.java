/*
 * Builds an expandable list's data once from an XML pull parser, keeping every group and its items
 * in allGroups and allChildren. It then filters them into groups and children whenever
 * setVisiblePacks is called. The adapter getters read only the filtered lists, so positions refer
 * to what is visible and shift when the visible packs change. getGroupView and getChildView
 * inflate or reuse a row and copy the map values named in the from arrays into the views whose ids
 * stand at the same index of the to arrays.
 */
package zenrebex.musical.pro.adapters;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An expandable list read from an XML resource of &lt;group&gt; elements holding &lt;item&gt;
 * elements. Each group and item is a HashMap of its attributes: plain values as strings,
 * references (@id, @drawable, @string) as their resource ids. An item's "id" is its child id.
 * A group or item with a "pack" attribute shows only while that pack is among the visible packs.
 */
public class XMLMenuExpandableListAdapter extends BaseExpandableListAdapter {
	Context context;
	LayoutInflater inflater;
	/**
	 * bind walks a from array and reads the to array at the same index, so each to array needs at
	 * least as many entries as its from array.
	 */
	int groupLayout, childLayout;
	String[] groupFrom, childFrom;
	int[] groupTo, childTo;

	/**
	 * allChildren.get(g) holds the items of allGroups.get(g); the constructor grows both lists
	 * together and nothing changes them afterwards.
	 */
	List<HashMap<String, Object>> allGroups = new ArrayList<HashMap<String, Object>>();
	List<List<HashMap<String, Object>>> allChildren = new ArrayList<List<HashMap<String, Object>>>();
	// what shows: the groups and items of allGroups/allChildren whose pack is visible
	List<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
	/**
	 * children.get(g) belongs to groups.get(g); setVisiblePacks replaces both lists rather than
	 * editing them.
	 */
	List<List<HashMap<String, Object>>> children = new ArrayList<List<HashMap<String, Object>>>();

	public XMLMenuExpandableListAdapter(Context aContext, XmlResourceParser parser, int aGroupLayout,
			String[] aGroupFrom, int[] aGroupTo, int aChildLayout, String[] aChildFrom, int[] aChildTo) {
		context = aContext;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		groupLayout = aGroupLayout;
		groupFrom = aGroupFrom;
		groupTo = aGroupTo;
		childLayout = aChildLayout;
		childFrom = aChildFrom;
		childTo = aChildTo;
		try {
			// Only start tags matter and nesting is not checked: an item is filed under the last
			// group start tag met before it.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("group")) {
					allGroups.add(attributes(parser));
					allChildren.add(new ArrayList<HashMap<String, Object>>());
				} else if (parser.getName().equals("item") && !allChildren.isEmpty()) {
					allChildren.get(allChildren.size() - 1).add(attributes(parser));
				}
			}
		} catch (XmlPullParserException e) {
			// Parse failures become unchecked exceptions, so constructing the adapter fails
			// outright.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		parser.close();
		// Starting with no packs shows only the groups and items that have no pack attribute.
		setVisiblePacks(new HashSet<String>());
	}

	private static HashMap<String, Object> attributes(XmlResourceParser parser) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			// The default 0 comes back when the attribute is not a resource reference, so
			// name="Songs" stays a String while icon="@drawable/x" becomes an Integer id.
			int resource = parser.getAttributeResourceValue(i, 0);
			if (resource != 0) {
				map.put(parser.getAttributeName(i), resource);
			} else {
				map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
		}
		return map;
	}

	/**
	 * Shows the groups and items marked with one of these packs; unmarked ones always show.
	 */
	public void setVisiblePacks(Set<String> packs) {
		groups = new ArrayList<HashMap<String, Object>>();
		children = new ArrayList<List<HashMap<String, Object>>>();
		// A hidden group drops together with all its items; a visible group is kept even when
		// every item is hidden, leaving it with zero children.
		for (int g = 0; g < allGroups.size(); g++) {
			if (!visible(allGroups.get(g), packs)) {
				continue;
			}
			List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
			for (HashMap<String, Object> item : allChildren.get(g)) {
				if (visible(item, packs)) {
					items.add(item);
				}
			}
			groups.add(allGroups.get(g));
			children.add(items);
		}
		notifyDataSetChanged();
	}

	private static boolean visible(HashMap<String, Object> entry, Set<String> packs) {
		Object pack = entry.get("pack");
		// The pack is compared by its string form, so pack="expert1" passes for the set
		// {"expert1"} and fails for an empty set.
		return pack == null || packs.contains(pack.toString());
	}

	public int getGroupCount() {
		return groups.size();
	}

	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return id(groups.get(groupPosition), groupPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return id(children.get(groupPosition).get(childPosition), childPosition);
	}

	/**
	 * Without an Integer "id" the position stands in, so an item with no id at child position 2
	 * gets id 2.
	 */
	private static long id(HashMap<String, Object> entry, int position) {
		Object id = entry.get("id");
		return id instanceof Integer ? (Integer) id : position;
	}

	public boolean hasStableIds() {
		// Ids can fall back to positions, which shift when the visible packs change.
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A reused row is rebound through the same from/to pairs, which overwrites each mapped
		// view.
		View v = convertView != null ? convertView : inflater.inflate(groupLayout, parent, false);
		bind(v, groups.get(groupPosition), groupFrom, groupTo);
		return v;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : inflater.inflate(childLayout, parent, false);
		bind(v, children.get(groupPosition).get(childPosition), childFrom, childTo);
		return v;
	}

	/**
	 * Text goes into TextViews (a reference as a string resource), a drawable reference into
	 * ImageViews.
	 */
	private static void bind(View row, HashMap<String, Object> data, String[] from, int[] to) {
		for (int i = 0; i < from.length; i++) {
			// A to id missing from the row gives null, which matches neither branch, so that pair
			// is skipped.
			View v = row.findViewById(to[i]);
			Object value = data.get(from[i]);
			if (v instanceof TextView) {
				// An Integer here is taken as a string resource id.
				if (value instanceof Integer) {
					((TextView) v).setText((Integer) value);
				} else {
					((TextView) v).setText(value == null ? "" : value.toString());
				}
			} else if (v instanceof ImageView) {
				// A plain string cannot name a drawable, so the image is cleared.
				if (value instanceof Integer) {
					((ImageView) v).setImageResource((Integer) value);
				} else {
					((ImageView) v).setImageDrawable(null);
				}
			}
		}
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
