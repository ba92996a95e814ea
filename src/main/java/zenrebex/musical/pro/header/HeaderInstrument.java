package zenrebex.musical.pro.header;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import zenrebex.musical.R;
import zenrebex.musical.pro.popups.GalleryStylePopup;

/**
 * A class to handle instrument selection. 
 * 
 * Handles:
 * 
 * Selecting the instrument to play
 * Displaying a list of instruments
 * Broadcasting a message to listeners when the instrument changes
 * 
 * Also manages the select instrument screen.
 * 
 * Intended for use as a header element
 * 
 * Accepts a button element on load and assigns it to a button variable of this object.
 * That button launches the select instrument popup screen.
 * 
 * Implement an InstrumentChangeListener using interface InstrumentChangeListener to augment this class with custom behavior.
 *
 */
public class HeaderInstrument {
	/**
	 * Parallel to instrumentId: the name at each index labels the id at the same index, and the
	 * list rows appear in this order.
	 */
	final static String [] instrumentNames = {"Piano","Organ","Guitar","Violin","Synth Voice","Trumpet","Bells","Steel Drums"};
	/**
	 * Keep the same length and order as instrumentNames, because a list position picks both the id
	 * here and the name there.
	 */
	final static int [] instrumentId = {0,18,27,41,53,56,112,114};

	Context context;
	SharedPreferences preferences;

	//variables for the things in the header that affect this
	int currentInstrument; //can assign to this
	Button headerInstrumentButton; //need to assign to this

	//data for instrument button
	View headerInstrumentView;
	GalleryStylePopup headerInstrumentPopup;
	ListView instrumentListView;
	
	//notify listeners when instrument changes
	InstrumentChangeListener listener;

	/**
	 * current is always an entry of instrumentId. last is the id held before, which on the first
	 * change is the value passed to the constructor.
	 */
	public interface InstrumentChangeListener {
    	//override instrumentChanged to add custom behaviors to this class
        void instrumentChanged(int last, int current);
    }
	
	/**
	 * Sets up the header button and the instrument selection popup.
	 * 
	 * create a listener implementing interface InstrumentChangeListener to update anything that uses the selected instrument
	 * @param aContext
	 * @param aHeaderInstrumentButton
	 * @param aCurrentInstrument
	 * @param aListener
	 */
	public HeaderInstrument(Context aContext, Button aHeaderInstrumentButton, int aCurrentInstrument, InstrumentChangeListener aListener) {
		
		//setup
		context = aContext;
		listener = aListener;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		headerInstrumentButton = aHeaderInstrumentButton;
		currentInstrument = aCurrentInstrument;

		//load data for instrument button
		headerInstrumentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.general_midi_instrument_select, null);
		headerInstrumentPopup = new GalleryStylePopup(headerInstrumentButton, headerInstrumentView);
		instrumentListView = (ListView)headerInstrumentView.findViewById(R.id.general_midi_instrument_select_list_view);
		instrumentListView.setAdapter(new ArrayAdapter(context, R.layout.instrumentitem, instrumentNames));
		instrumentListView.setCacheColorHint(Color.TRANSPARENT);
		// A tapped row stores the id for that position, relabels the button and closes the popup
		// before telling the listener the previous and new ids.
		instrumentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			int previousInstrument = getCurrentInstrument();
    			currentInstrument = instrumentId[position];
    			headerInstrumentButton.setText(getInstrumentName());
    			headerInstrumentPopup.dismiss();
   	        	listener.instrumentChanged(previousInstrument, getCurrentInstrument());
    		}
    	});
		
		//trigger instrument selection screen
		headerInstrumentButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	headerInstrumentPopup.show();
	        }
	    });
		
		//set title for header
		headerInstrumentButton.setText(getInstrumentName());	
	}

	/**
	 * Used by instrument select list view and on load to find an instrument name string using instrument code
	 */
	private String getInstrumentName() {
    	// Linear search of the id table. An id that is not in the table, such as an unlisted
    	// starting instrument, gives an empty label.
    	for(int i=0;i<instrumentId.length;i++){
    		if(instrumentId[i]==getCurrentInstrument()){
    			return instrumentNames[i];
    		}
    	}
		return "";
	}

    /**
     * @return the currentInstrument
     */
    public int getCurrentInstrument() {
        return currentInstrument;
    }

}
