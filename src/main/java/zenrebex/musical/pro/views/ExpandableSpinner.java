/*
 * A spinner whose choices come from a grouped expandable list adapter. setListAdapter flattens the
 * title of every child into a plain spinner adapter, and a click opens a dialog that shows the
 * grouped list instead of the normal dropdown. A child tapped in that dialog is converted back to
 * its flat index, so the spinner's selection matches the flattened list. setListAdapter has to be
 * called before the first click, because performClick hands the stored grouped adapter to the
 * dialog.
 */
package zenrebex.musical.pro.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import java.util.Map;

public class ExpandableSpinner extends Spinner implements ExpandableListView.OnChildClickListener
{
    ExpandableListAdapter adapter;
    Dialog dialog;

    public ExpandableSpinner(Context context)
    {
            super(context);
    }

    public ExpandableSpinner(Context context, AttributeSet attrs, int defStyle)
    {
            super(context, attrs, defStyle);
    }

    public void setListAdapter(ExpandableListAdapter newAdapter)
    {
            adapter = newAdapter;
            // The first pass counts the children across all groups to size the flat array; for
            // example, groups of 3 and 2 children give 5 entries.
            int total = 0;
        for(int x=0;x<adapter.getGroupCount();x++){
            total+=adapter.getChildrenCount(x);
        }
       String[] flattenedNames = new String[total];
       int count = 0;
            for(int x=0;x<adapter.getGroupCount();x++){
                for(int y=0;y<adapter.getChildrenCount(x);y++){
                		/**
                		 * children of the adapter are expected to be maps with a "title" key
                		 * holding the name shown in the spinner.
                		 */
                		Map<String, String> m = (Map<String, String>)adapter.getChild(x, y);
                        // Entries are filled in group order, so each flat index equals the
                        // children of all earlier groups plus the child position.
                        flattenedNames[count] = m.get("title").toString();
                     count++;
                    }
                }
           
       setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, flattenedNames));
           
    }

    @Override
    public boolean performClick()
    {
            // show the grouped entries in an expandable list dialog instead of the flat spinner list
            Context c = getContext();
        ExpandableListView expand = new ExpandableListView(c);
        expand.setAdapter(adapter);
            expand.setCacheColorHint(Color.TRANSPARENT);
            expand.setOnChildClickListener(this);
        dialog = new AlertDialog.Builder(c)
                    .setTitle(getPrompt())
                    .setView(expand)
                .show();
       
            return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
          // The dialog field holds the one opened by the latest performClick, so that dialog is
          // the one closed here.
          dialog.dismiss();

            //find the index by adding all preceding children of previous groups
            int item = childPosition;
            // With groups of 3 and 2 children, group 1 child 0 becomes 3 + 0 = 3, the fourth flat
            // entry.
            for(int x=0;x<groupPosition;x++){
               item += adapter.getChildrenCount(x);
            }
            setSelection(item);

            // Returning false reports the click as not consumed by this listener.
            return false;
    }
}
