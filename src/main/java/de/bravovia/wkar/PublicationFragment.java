/*
 * Shows the publications held by the shared JSONParser in a ListView and reports clicks to the
 * host activity. onCreate gets the parser. onCreateView builds the list with a padding header
 * whose height, and the title height, depend on the "SINGLE_PANE" argument. update reloads the
 * list from the parser into the adapter, and MainActivity calls it after each load. onAttach
 * requires the activity to implement the listener. A click is shifted past the header and passed
 * on as an index into the publication list.
 */
package de.bravovia.wkar;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.bravovia.wkar.data.JSONParser;
import de.bravovia.wkar.helper.PublicationArrayListAdapter;
import de.bravovia.wkar.model.Publication;

import java.util.ArrayList;

public class PublicationFragment extends Fragment implements AdapterView.OnItemClickListener{
	
	private ListView listview;
	private PublicationArrayListAdapter adapter;
	private OnFragmentInteractionListener mListener;
	private JSONParser parser;
	/**
	 * Starts empty so the adapter has a list before any data has loaded.
	 */
	private ArrayList<Publication> pubList = new ArrayList<Publication>();
	
	/**
	 * The framework needs a public no-argument constructor to recreate the fragment.
	 */
	public PublicationFragment(){
	}
	
	/**
	 * Factory method creating a new instance of this fragment.
	 *
	 * @return A new instance of fragment PublicationFragment.
	 */
	
	public static PublicationFragment newInstance() {
		PublicationFragment fragment = new PublicationFragment();		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		this.parser = JSONParser.getInstance(this.getActivity().getApplicationContext());
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_publication_list, container, false);
		
		// MainActivity sets this argument before adding the fragment.
		Boolean singlePaneMode = this.getArguments().getBoolean("SINGLE_PANE");
		
		if (singlePaneMode){
			// 50dp converted to pixels; at a density of 2.0 this gives 100 px.
			int height  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
	        TextView pubTitle = (TextView) view.findViewById(R.id.publication_list_title);
	        pubTitle.setHeight(height);
	        pubTitle.requestLayout();
		}
		
       
		this.listview = (ListView) view.findViewById(android.R.id.list);
		// 65dp of top space in dual pane mode; at a density of 1.5 that is 97.5, cast to 97 px.
		// Single pane mode uses 0.
		int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, this.getResources().getDisplayMetrics());	
		if (singlePaneMode ) paddingTop = 0;
		
		View paddingView = new View(this.getActivity());
		paddingView.setMinimumHeight(paddingTop);
		
		listview.setHeaderDividersEnabled(true);
		// The header occupies position 0, which onItemClick subtracts. It takes no clicks.
		listview.addHeaderView(paddingView, null, false);

		// The adapter keeps the pane mode, so row layout can differ between the modes.
		adapter = new PublicationArrayListAdapter(this.pubList, singlePaneMode, this.getActivity().getApplicationContext());
	    listview.setAdapter(adapter);	    
	    listview.setOnItemClickListener(this);
	    // A recreated fragment shows the publications that the parser already holds.
	    if (this.parser.getPublications() != null) this.update();
	    
		return view;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// An activity without the listener fails here with a message naming it.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so onItemClick ignores clicks after detach.
		mListener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if (null != mListener) {
			Log.v("NWZPLUS", "Publication Fragment Listener called");
			// skip the padding header view
			if (position >0) position --;
			
			// Example: the row at list position 3 becomes publication index 2, which MainActivity
			// uses as the active publication.
			mListener.onFragmentInteraction(this, position);
		}
	}

	public void setEmptyText(CharSequence emptyText) {
		// If no empty view is set, or it is not a TextView, nothing changes.
		View emptyView = this.listview.getEmptyView();

		if (emptyView instanceof TextView) {
			((TextView) emptyView).setText(emptyText);
		}
	}
	
	/**
	 * Needs onCreateView to have run, since the adapter is created there.
	 */
	protected void update(){
		Log.v("NWZPlus", "PublicationFragment update()");
		this.pubList = this.parser.getPublications();
		this.adapter.updatePublicationList(this.pubList);
	}
	
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * The fragment passes itself so the activity can tell which list sent the click.
		 */
		public void onFragmentInteraction(Fragment fragment, Integer position);
	}

}
