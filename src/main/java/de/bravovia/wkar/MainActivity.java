/*
 * Lists publications and their issues in two fragments, loads the data as JSON on a background
 * task and then loads thumbnails. The layout picks the mode. If it has fragment_container, both
 * fragments share that container and the issues list goes on the back stack; otherwise each
 * fragment has its own container. After the JSON load, one thumbnail task starts per publication.
 * When the last of those finishes, every issue is queued and loaded one at a time, each finished
 * task starting the next. A network observer starts the load once a connection appears and shows a
 * dialog when it drops.
 */
package de.bravovia.wkar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.bravovia.wkar.data.JSONParser;
import de.bravovia.wkar.helper.NetworkObservable;
import de.bravovia.wkar.helper.NetworkUtil;
import de.bravovia.wkar.model.BooleanSetting;
import de.bravovia.wkar.model.Issue;
import de.bravovia.wkar.model.Publication;
import de.bravovia.wkar.model.StringSetting;
import de.bravovia.wkar.service.ImageService;
import de.bravovia.wkar.service.ServiceHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class MainActivity extends ActionBarActivity 
							implements PublicationFragment.OnFragmentInteractionListener,
										IssuesFragment.OnFragmentInteractionListener,
										Observer{

	
	private int  mProgressStatus = 0;
	private ProgressBar mProgress;
	private static final int PROGRESS = 0x1;
	private Integer INFO_CALL;
	private ArrayList<Publication> pubList;
	
	private NetworkObservable netObs;
	private ListView listview;
	private PublicationFragment publicationsFragment;
	private IssuesFragment issuesFragment;
	private FragmentManager fm;
	private FragmentTransaction ft1;
	private JSONParser parser;
	/**
	 * Issues still waiting for a thumbnail. loadIssueImages builds it anew, and
	 * AsyncIssueImgLoadTask drains it one entry per finished task.
	 */
	private ArrayDeque<Issue> issueImageLoadQueue;
	private ServiceHandler handler;
	
	/**
	 * Counts of thumbnail tasks not yet finished. They are raised in loops on the UI thread and
	 * lowered in onPostExecute, which also runs there.
	 */
	private Integer asyncPubTaskCount = 0;
	private Integer asyncIssueTaskCount = 0;
	/**
	 * Set false when the layout has no fragment_container. It decides whether a publication click
	 * also switches to the issues fragment.
	 */
	private Boolean singlePaneMode = true;
	/**
	 * Set true as soon as a load starts, so later network events do not start a second one.
	 */
	private Boolean dataLoaded = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.mProgress = (ProgressBar)this.findViewById(R.id.progress_bar);
		// The fragments get the parser the same way. It holds the publications, the active
		// publication and the settings that this activity reads.
		this.parser = JSONParser.getInstance(this.getApplicationContext());
		this.handler = ServiceHandler.getInstance(getApplicationContext());
		
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setCustomView(R.layout.action_bar_icon);
		actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        
		View fragment_container = findViewById(R.id.fragment_container);
		// On recreation the fragment manager has restored the fragments; the fields point at them.
		this.fm = this.getFragmentManager();
		this.publicationsFragment = (PublicationFragment) this.fm.findFragmentByTag("publications");
		this.issuesFragment = (IssuesFragment) this.fm.findFragmentByTag("issues");
		
		if (fragment_container != null) {
			Log.v("NWZPlus", "Single Pane Mode");
			// On recreation the restored fragments are kept and the method returns here. No new
			// load starts, and the observer is added only by onResume.
			if (savedInstanceState != null) return;
			
			Bundle fragment_bundle = new Bundle();
			fragment_bundle.putBoolean("SINGLE_PANE", true);
			
			this.ft1 = fm.beginTransaction();
			
			this.publicationsFragment = new PublicationFragment();
			this.publicationsFragment.setArguments(fragment_bundle);
			this.ft1.add(R.id.fragment_container, publicationsFragment, "publications");
			this.issuesFragment = new IssuesFragment();
			this.issuesFragment.setArguments(fragment_bundle);
			this.ft1.add(R.id.fragment_container, issuesFragment, "issues");
			// Both fragments share one container. The publications list is added shown, then the
			// issues list is shown over it on the back stack, so Back shows the publications.
			this.ft1.hide(issuesFragment);
			this.ft1.show(publicationsFragment);
			this.ft1.commit();
			// This second transaction is the back stack entry that onBackPressed counts.
			this.showFragment("issues");
		}		
		
		else{
			Log.v("NWZPlus", "Dual Pane Mode");
			this.singlePaneMode = false;
			if (savedInstanceState != null) return;
			
			Bundle fragment_bundle = new Bundle();
			fragment_bundle.putBoolean("SINGLE_PANE", false);
			
			FragmentTransaction ft1 = this.fm.beginTransaction();
			
			this.publicationsFragment = new PublicationFragment();
			this.publicationsFragment.setArguments(fragment_bundle);
			ft1.add(R.id.publications_fragment_container, publicationsFragment, "publications");
			ft1.commit();
			
			FragmentTransaction ft2 = this.fm.beginTransaction();
			
			this.issuesFragment = new IssuesFragment();
			this.issuesFragment.setArguments(fragment_bundle);
			ft2.add(R.id.Issues_fragment_container, issuesFragment, "issues");
			ft2.commit();
		}
		
		// Only a fresh start loads. Offline, the dialog shows, and update starts the load later
		// when the connection returns, because dataLoaded is still false.
		if (savedInstanceState == null) {
			if (isConnected()){
				AsyncJSONLoadTask loadJSONTask = new AsyncJSONLoadTask();
				loadJSONTask.execute();
				this.dataLoaded = true;
			}else{
				DialogFragment dialog = new InfoDialogFragment();
				dialog.show(this.getFragmentManager(), "connection");	
			}
		}
		Log.v("NWZPlus", "Connected: " + isConnected());
		NetworkObservable.getInstance().addObserver(this);
	}
	
	private void useSettings(){
		// Runs after the JSON load, once settings are parsed. The splash URL opens only when the
		// show-splash setting exists and is true.
		BooleanSetting splashSetting = (BooleanSetting) this.parser.getShowSplashSetting();
		if (splashSetting != null && splashSetting.getValue()){
			this.showWebView((String) this.parser.getSplashSetting().getValue(), "Weiter");
		}
	}
	
	
	@Override
	public void update(Observable obs, Object obj) {
		// The observable passes the connection state as a Boolean.
		Boolean connected = (Boolean)obj;
		Log.v("NWZPlus", "Connected: " + isConnected());
		// dataLoaded is never reset to false, so this path starts at most one load per activity
		// instance.
		if (!this.dataLoaded  && connected){
			AsyncJSONLoadTask loadJSONTask = new AsyncJSONLoadTask();
			loadJSONTask.execute();
			this.dataLoaded = true;
		}
			
		// Each disconnect notification opens a new dialog.
		if (!connected){
			//Show Dialog
			DialogFragment dialog = new InfoDialogFragment();
			dialog.show(this.getFragmentManager(), "connection");	
		}
	}
	
	/**
	 * Also shown when the help or impress setting is missing. The OK button adds nothing beyond
	 * the dialog's own dismissal.
	 */
	public static class InfoDialogFragment extends DialogFragment{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.dialog_connection_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
			return builder.create();
		}

	}
	
	/**
	 * Passes the URL and the back button label to WebViewActivity as the "URL_TO_LOAD" and
	 * "BACK_LABEL" extras.
	 */
	private void showWebView(String url, String backLabel){
		Intent intent= new Intent(getApplicationContext(), WebViewActivity.class);
		intent.putExtra("URL_TO_LOAD", url);
		intent.putExtra("BACK_LABEL", backLabel);
		this.startActivity(intent);
	}
	
	private class AsyncJSONLoadTask extends AsyncTask<String, String , ArrayList<Publication>>{	
				
		@Override
		protected ArrayList<Publication> doInBackground(String... params) {
			Log.v("NWZPlus", "loading JSON");
			// doInBackground runs off the UI thread, so the progress bar changes are posted to it.
			// The bar is indeterminate because the total work is not known yet.
			runOnUiThread(new Runnable () {
		          public void run() { 
		        	  mProgress.setIndeterminate(true);
		        	  mProgress.setVisibility(View.VISIBLE);
		          }
		    });
			
			// The returned list goes to onPostExecute. loadIssueImages later reads the
			// publications back through parser.getPublications.
			return parser.loadJSON();
		}
		
		@Override
		protected void onPostExecute(ArrayList<Publication> pubList) {
			super.onPostExecute(pubList);
			// Order: settings first, then both lists refreshed with the text data, then
			// thumbnails.
			useSettings();
			notifyFragments();
			loadPublicationImages(pubList);	
	    }
	}
	
	private void notifyFragments(){
		// A fragment that is not added yet is skipped. PublicationFragment refreshes itself in
		// onCreateView once the parser has data.
		if (this.issuesFragment.isAdded()) this.issuesFragment.update();
		if (this.publicationsFragment.isAdded()) this.publicationsFragment.update();
	}
	
	private void notifyImageService(){
		// Called after every thumbnail task, but acts only when both counters are zero. Example: 2
		// publications with 3 issues. The publication counter goes 2→1, then →0, which calls
		// loadIssueImages and raises the issue counter to 3 before this check. The bar is hidden
		// and the cache cleared only after the third issue task.
		if (this.asyncIssueTaskCount == 0 && this.asyncPubTaskCount == 0){
			this.mProgress.setIndeterminate(false);
        	this.mProgress.setVisibility(View.GONE);
			ImageService.getInstance(getApplicationContext()).clearImageCache();
		}
		
	}
	
	private class AsyncPubImgLoadTask extends  AsyncTask<Publication, Void, Void>{
		
		@Override
		protected Void doInBackground(Publication[] params) {
			// Each task loads the thumbnail of exactly one publication.
			params[0].loadThumb();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params){
			super.onPostExecute(params);
			notifyFragments();
			// Runs after notifyFragments, so the new thumbnail is already on screen.
			this.publisherThreadFinished();
		}
		
		private void publisherThreadFinished(){
			asyncPubTaskCount --;
			// Issue thumbnails start only after every publication thumbnail has finished.
			if (asyncPubTaskCount==0) loadIssueImages();
			notifyImageService();
		}
		
		
	}
	
	/**
	 * Unlike the publication tasks, these run one after another. Each finished task starts the
	 * next queued issue.
	 */
	private class AsyncIssueImgLoadTask extends  AsyncTask<Issue, Void, Void>{
		
		@Override
		protected Void doInBackground(Issue[] params) {
			params[0].loadThumb();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params){
			super.onPostExecute(params);
			this.issueThreadFinished();
		}
		
		private void issueThreadFinished(){
			asyncIssueTaskCount--;
			notifyFragments();
			notifyImageService();
			dataLoaded = true;
						
			// poll returns null once the queue is empty, which ends the chain.
			Issue i = issueImageLoadQueue.poll();
			if (i!=null){
				AsyncIssueImgLoadTask task = new AsyncIssueImgLoadTask();
				task.execute(i);
			}
		}
	}
	
	private void loadPublicationImages(ArrayList<Publication> pubList){
		Log.v("NWZPlus", "loadPublicationImages");
		
		for (Publication pub: pubList){
			Log.v("NWZPlus", "loadPublicationImages: " + pub.getTitle());
			AsyncPubImgLoadTask	loadPubImgTask = new AsyncPubImgLoadTask();
		    // The counter is raised on the UI thread, and onPostExecute also runs there. So no
		    // task can lower it to zero before this loop ends. With an empty list no task starts,
		    // and issue images are not queued from here, so the progress bar is hidden below.
		    this.asyncPubTaskCount++;
			loadPubImgTask.execute(pub);			
		}
		if (pubList.isEmpty()) {
			this.mProgress.setIndeterminate(false);
			this.mProgress.setVisibility(View.GONE);
		}
	}
	
	private void loadIssueImages(){
		Log.v("NWZPlus", "enque Images");
		// Every issue is counted before the first task starts. So the counter drops to zero only
		// after the last issue finishes, not between tasks.
		this.issueImageLoadQueue = new ArrayDeque<Issue>();
		ArrayList<Publication>  pubList = this.parser.getPublications();
						
		for (Publication pub: pubList){
			Log.v("NWZPlus", "loadIssueImages for pub: " + pub.getTitle());
			for (Issue issue: pub.getIssues()){
				Log.v("NWZPlus", "loadIssueImages: " + issue.getTitle());
			    this.asyncIssueTaskCount ++;
				this.issueImageLoadQueue.add(issue);				
			}
		}
		
		// Start First Thread
		Issue issue = this.issueImageLoadQueue.poll();
		// The remaining issues are started by issueThreadFinished. With no issues, no task runs
		// and the counter stays zero.
		if (issue!=null){
			AsyncIssueImgLoadTask task = new AsyncIssueImgLoadTask();
			task.execute(issue);
		}
	}

	@Override
	public void onFragmentInteraction(Fragment fragment, Integer position) {
		Log.v("NWZPlus", "onFragmentInteraction " + fragment.toString() + " " + position);
		// Compares exact classes, so only these two fragment classes are handled. The fragment has
		// already removed its header row from the position.
		if (fragment.getClass() == PublicationFragment.class){
			this.PubListItemClicked(position);
		}
		else if (fragment.getClass() == IssuesFragment.class){
			this.IssueListItemClicked(position);
		}
	}
	
	private void PubListItemClicked( Integer position){
		// The active publication lives in the shared parser, and notifyFragments then refreshes
		// both lists from it.
		this.parser.setActivePublication(position);
		if (this.singlePaneMode) this.showFragment("issues");
		this.notifyFragments();
	}	
	
	private void IssueListItemClicked(Integer position){
		// The position indexes the active publication's issue list. The report is sent after the
		// viewer is started.
		String evvivoUrl = this.parser.getActivePublication().getIssues().get(position).getUrl();
		Intent intent= new Intent(getApplicationContext(), ArchitectViewActivity.class);
		intent.putExtra("EVVIVO_URL", evvivoUrl);
		this.startActivity(intent);
		
		handler.sendReport(this.parser.getActivePublication(), position);
	}
	
	/**
	 * Only the "issues" branch adds a back stack entry. onBackPressed pairs the "publications"
	 * branch with popBackStack to undo it.
	 */
	private void showFragment(String fragment){
		FragmentTransaction ft = this.fm.beginTransaction();
		
		if (fragment == "issues"){
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
	        ft.hide(this.publicationsFragment);
	        ft.show(this.issuesFragment);
	        ft.addToBackStack(null);
		}
		else if (fragment == "publications"){
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
	        ft.hide(this.issuesFragment);
	        ft.show(this.publicationsFragment);
		}
			
		ft.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	private boolean isConnected(){
		return NetworkUtil.isConnected(this.getApplicationContext());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Removed while paused, so no connection dialogs appear in the background. onResume adds
		// it again.
		NetworkObservable.getInstance().deleteObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		NetworkObservable.getInstance().addObserver(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		NetworkObservable.getInstance().deleteObserver(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_help) {
			// A missing help or impress setting, for example before the JSON has loaded, shows the
			// connection dialog instead.
			StringSetting helpSetting = (StringSetting) this.parser.getHelpSetting();
			if (helpSetting!= null) this.showWebView(helpSetting.getValue(), "Zurück");
			else{
				DialogFragment dialog = new InfoDialogFragment();
				dialog.show(this.getFragmentManager(), "connection");	
			}
		}
		
		else if (id == R.id.action_impress) {
			StringSetting impressSetting = (StringSetting) this.parser.getImpressSetting();
			if (impressSetting!= null) this.showWebView(impressSetting.getValue(), "Zurück");
			else{
				DialogFragment dialog = new InfoDialogFragment();
				dialog.show(this.getFragmentManager(), "connection");	
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// An empty back stack means nothing is layered over the publications, as in dual pane
		// mode, so Back closes the activity.
		if (this.getFragmentManager().getBackStackEntryCount() == 0) {
			this.finish();
		} 
		else {
			// Shows the publications again, then removes the entry that showed the issues.
			this.showFragment("publications");
			getFragmentManager().popBackStack();			
		}
	}
}
