/*
 * Shows the issues of the parser's active publication in a list under a padding header, and
 * reports clicked rows to the host activity. In onCreate it takes the JSONParser singleton.
 * onCreateView builds the list, gives it an empty adapter and fills it through update(). update()
 * can be called again whenever the parser's data or active publication changes. onAttach requires
 * the activity to implement OnFragmentInteractionListener, and onItemClick forwards the issue
 * index to it.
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
import de.bravovia.wkar.helper.IssueArrayListAdapter;
import de.bravovia.wkar.model.Issue;
import de.bravovia.wkar.model.Publication;

import java.util.ArrayList;

/**
 * List of the active publication's issues. A click reports the issue index to the host activity.
 */
public class IssuesFragment extends Fragment implements AdapterView.OnItemClickListener{
	
	/**
	 * The list and adapter are created in onCreateView, so update() must not run before the view
	 * exists.
	 */
	private ListView listview;
	private IssueArrayListAdapter adapter;
	/**
	 * Null after onDetach, so clicks arriving then are dropped.
	 */
	private OnFragmentInteractionListener mListener;
	private JSONParser parser;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The parser is a shared singleton, so the issues shown here are whatever it last loaded.
		this.parser = JSONParser.getInstance(this.getActivity().getApplicationContext());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_issues_list, container, false);
		// The host must pass arguments with SINGLE_PANE; without an arguments bundle
		// getArguments() returns null and this line throws.
		Boolean singlePaneMode = this.getArguments().getBoolean("SINGLE_PANE");
		
		if (singlePaneMode){
			// 50 dip converted to pixels for this screen's density, applied to the title only in
			// single pane mode.
			int height  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
	        TextView issuesTitle = (TextView) view.findViewById(R.id.issues_list_title);
	        issuesTitle.setHeight(height);
	        issuesTitle.requestLayout();
		}
		
		this.listview = (ListView) view.findViewById(android.R.id.list);
		// The same padding header as in PublicationFragment, so list positions are shifted by one.
		int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, this.getResources().getDisplayMetrics());	
		// In single pane mode the header view stays in the list but has zero height.
		if (singlePaneMode ) paddingTop = 0;
		
		View paddingView = new View(this.getActivity());
		paddingView.setMinimumHeight(paddingTop);
		listview.setHeaderDividersEnabled(true);
		// Passing false for isSelectable keeps the header from being clickable, yet it still
		// occupies adapter position 0.
		listview.addHeaderView(paddingView, null, false);

		// The adapter gets its own list: updateIssueList empties it before copying the issues in.
		adapter = new IssueArrayListAdapter(new ArrayList<Issue>());
	    listview.setAdapter(adapter);	    
	    // Click positions count the header, so onItemClick has to subtract one.
	    listview.setOnItemClickListener(this);
	    // A recreated fragment shows the issues that the parser already holds.
	    this.update();
	    
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast checks the host's contract at attach time rather than at the first click.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps the fragment from holding a detached activity.
		mListener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// A click after detach has no receiver and is ignored.
		if (null != mListener) {
			Log.v("NWZPLUS", "Issues Fragment Listener called");
			// skip the padding header view
			if (position >0) position --;
			// Example: clicking the second issue row gives position 2, which is reported as index
			// 1.
			mListener.onFragmentInteraction(this, position);
		}
	}
	
	protected void update(){
		Log.v("NWZPlus", "IssuesFragment update()");
		// A load that found no publications leaves the list empty.
		ArrayList<Publication> pubList = this.parser.getPublications();
		// Both a null list and an empty list clear the rows, so getActivePublication() is only
		// reached when a publication exists.
		if (pubList == null || pubList.isEmpty()) this.adapter.updateIssueList(new ArrayList<Issue>());
		else this.adapter.updateIssueList(this.parser.getActivePublication().getIssues());
	}
	
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * The position is the issue's index in the active publication's issue list, with the
		 * header already subtracted.
		 */
		public void onFragmentInteraction(Fragment fragment, Integer position);
	}

}
