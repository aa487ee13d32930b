/*
 * Searches for and picks a location. Text typed into inputField, or into a TextView passed to
 * attachTextView, goes through the LocationResultAdapter's filter, and the adapter's listener
 * callbacks drive the progress bar and message line. A pick can come from a list row, the nearby
 * or map buttons, voice input that fills the field, or the OK command. These meet in
 * onStationSelected, which routes by request code, and in onLocationSelected, which caches,
 * resolves or reports the location to resultHandler with this screen's requestCode. In dual-pane
 * mode onShowContent moves the input widgets into the action bar, and onHideContent restores the
 * options it saved, so the two must run in pairs.
 */
package de.talnolor.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.talnolor.android.ActivityResultListener;
import de.talnolor.android.LocationResultAdapter;
import de.talnolor.android.ResultListener;
import de.talnolor.android.ViewBuilder;
import de.talnolor.main.ItemSelectionTask;
import de.talnolor.main.Location2;
import de.talnolor.main.MatchMeScreen;
import de.talnolor.main.PageListener;
import de.talnolor.main.StationSelectListener;
import de.talnolor.main.StopCache;

import java.util.ArrayList;

/**
 * Acts as its own menu, page and station-select listener, so nested screens it opens
 * (ItemSelectionTask, BasePage, MatchMeScreen) report back here before a result reaches
 * resultHandler.
 */
public class LocationFinderScreen extends TalnolorFragment 
	implements ActivityResultListener, // only for voice
				ActionListener,
				PageListener,
				StationSelectListener
{
	/**
	 * okCommand and backCommand are static, so every instance shares them; onCommand compares
	 * commands by identity, so only these exact instances are recognised.
	 */
	public static final Command okCommand = new Command(Texts.getText("CMD_OK"), Command.OK, 0);
	public static final Command backCommand = new Command(Texts.getText("CMD_BACK"), Command.BACK, 1);
	
	private final Command titleCommand = new Command(Texts.getText("SE_TITLE"), Command.SCREEN, 4);
	private final Command deleteCommand = new Command(Texts.getText("CMD_DELETE"), Command.SCREEN, 5);
	private final Command editCommand = new Command(Texts.getText("CMD_EDIT"), Command.SCREEN, 6);
	private final Command abortCommand = new Command(Texts.getText("CMD_ABORT"), Command.CANCEL, 2);
	private final Command editEntryCommand = new Command(Texts.getText("CMD_EDIT"), Command.SCREEN, 3);
	
	protected EditText inputField;
	protected ListView resultList;
	protected TextView messageView;
	protected LocationResultAdapter resultAdapter;
	ProgressBar progressBar;
	private ViewGroup rootView = null;
    private ImageButton nearbyButton;
    private ImageButton mapButton;
    private ImageButton searchButton;
    private ImageButton voiceButton;
    private ImageButton clearButton;
    
	/**
	 * Receives the final location with requestCode; onCommand calls it without a null check, so it
	 * must be non-null whenever back or OK can fire.
	 */
	private StationSelectListener resultHandler = null;
	/**
	 * Echoed unchanged to resultHandler.onStationSelected with every result this screen reports.
	 */
	int requestCode;
	/**
	 * Target of back navigation and of page 1; while AppHelper.busy is set, menu population and
	 * menu item handling are also passed on to it.
	 */
	private final TalnolorFragment returnScreen;
	
	/**
	 * Null permits every type (see isTypeAllowed); the same array is handed to the result adapter.
	 */
	private int[] allowedTypes = null;
	
	// special entry types in the result list
	private final static int RES_NEARBY = 98;
	/**
	 * Types tagged on pseudo-rows in the result list; itemClickListener checks them before
	 * treating a row as a named location, and RES_NEARBY is also the type given to synthetic
	 * nearby entries.
	 */
	private final static int RES_MAP = 97;
	
	// for screen orientation changes
	private int orientation;
	/**
	 * Starts as the inflated input row; in dual-pane mode onShowContent replaces it with a new
	 * FrameLayout, which then becomes the action bar's custom view. The rebuild runs only while
	 * the current container still has a parent.
	 */
	private View inputContainer;
	
	// action bar options saved while the input is shown in the action bar
	private int savedActionBarOptions;
	
	/**
	 * Registers this screen for activity results, then launches the speech recognizer with request
	 * code 9022. Any exception while starting, such as no activity handling the intent, is shown
	 * as a short toast instead.
	 */
	private class VoiceClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			try {
			    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		
			    // Identify the calling package
			    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, talnolorContext.getContext().getPackageName());
	
			    //start voice search
			    //we evaluate the result in onActivityResult
			    talnolorContext.getTalnolorApp().addActivityResultListener((ActivityResultListener)LocationFinderScreen.this);
			    // The registration above must happen first so onActivityResult is reached when the
			    // recognizer returns; 9022 is the code that method checks.
			    talnolorContext.getTalnolorApp().startActivityForResult(intent, 9022);
			    
			} catch (Exception e) {
			    Toast.makeText(talnolorContext.getTalnolorApp(), 
			    		Texts.getText("SCR_NOVOICEAVAIL"), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	
	/**
	 * Set when the map button is hidden: no LOCATION_LAT1 key, busy mode, a location filter from
	 * setLocation, or setMapHidden(true). populateMenu adds the map action only while this is
	 * false.
	 */
	private boolean mapUnavailable;
	
	/**
	 * Forces the adapter into a remote search through resetResults.
	 */
	private OnClickListener searchClickListener = new OnClickListener() {
	
		@Override
		public void onClick(View v) {
			resetResults();
		}
	
	};
	
	/**
	 * Builds a RES_NEARBY entry that carries the filter stored by setLocation and resolves it,
	 * passing this screen as both listeners. A non-null result goes to onStationSelected with code
	 * 0, which opens an ItemSelectionTask; a null result changes nothing here.
	 */
	private OnClickListener nearbyClickListener = new OnClickListener() {
	
		@Override
		public void onClick(View v) {
			// resolve the nearby location
			Location2 l = new Location2();
			l.setType(RES_NEARBY);
			l.setProvider(locationName, locationId, locationType);
			l = AppHelper.resolveLocationWithDefault(talnolorContext, l, LocationFinderScreen.this, LocationFinderScreen.this, 0);
			if (l != null)
				LocationFinderScreen.this.onStationSelected(l, 0);
		}
	
	};
	
	/**
	 * Sends an empty Location2 with code 2, which makes onStationSelected open a BasePage whose
	 * selections come back with code 1.
	 */
	private OnClickListener mapClickListener = new OnClickListener() {
	
		@Override
		public void onClick(View v) {
			Location2 e = new Location2();
			if (e != null)
				LocationFinderScreen.this.onStationSelected(e, 2);
		}
	
	};
	
	private OnClickListener voiceClickListener;
	
	private ResultListener resultFilterListener = new ResultListener() {
        
		@Override
		public void onResultsUpdated() {
			
		}
		// Mode 2 means busy and mode 3 means message; any other mode hides both. The values are
		// worked out on the calling thread and captured as finals for the UI-thread Runnable. For
		// example, mode 3 gives progress GONE and a visible message with the adapter's error text,
		// while mode 2 gives progress VISIBLE and an empty, hidden message.
		@Override
		public void onPositionChanged(int mode) {
			// mode 2: busy, mode 3: message
			final int progressBarVisibility = mode == 2 ? View.VISIBLE : View.GONE;
			final boolean indeterminateProgress = mode == 2;
			final String msg = mode == 3 ? resultAdapter.getErrorMessage() : "";
			
			// A message result whose search text equals MarketUpdateHandler.marketId also triggers
			// the update prompt.
			if (mode == 3 && MarketUpdateHandler.marketId.equals(resultAdapter.getSearchText()))
				MarketUpdateHandler.askForUpdate(talnolorContext, LocationFinderScreen.this, 0);
			
			talnolorContext.getTalnolorApp().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// progressBar is read when the Runnable runs, so it targets whichever bar
					// onShowContent installed last; in busy mode the activity's indeterminate
					// progress indicator is used instead.
					if(!AppHelper.busy)
						progressBar.setVisibility(progressBarVisibility);
					else
						talnolorContext.getTalnolorApp().setProgressBarIndeterminateVisibility(indeterminateProgress);
					messageView.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
					messageView.setText(msg);
				}
				
			});
		}

		
		@Override
		public void onSuggestionClicked(CharSequence result) {
			// setQuery puts the suggestion into inputField; with an attached view the text is
			// mirrored there, otherwise the keyboard is hidden from inputField.
			LocationFinderScreen.this.setQuery(result.toString());
			
			if(attachedTextView != null)
			{
				attachedTextView.setText(result);
				// Places the cursor after the inserted text; the cast requires the attached view
				// to hold Editable text.
				Selection.setSelection((Editable)attachedTextView.getText(), result.length());
			}
			else
			{
				InputMethodManager imm = (InputMethodManager)talnolorContext.getTalnolorApp().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
			}
		}
        	
    };
    
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
    	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int which, long id) {		
			// Any pending adapter search is cancelled and the keyboard hidden before the tapped
			// row is handled.
			resultAdapter.cancelPendingSearch();
	
			InputMethodManager imm = (InputMethodManager)talnolorContext.getTalnolorApp().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
	        
	        Location2 l = resultAdapter.getResultAt(which);
	        
			// Nearby rows are resolved here only when RES_NEARBY is not an allowed type. When it
			// is allowed, such a row reaches the named-location branch if it has a name.
			if (l.getType() == RES_NEARBY && !isTypeAllowed(RES_NEARBY)) {
				// resolve the nearby location
				Location2 locEntry = new Location2();
				locEntry.setType(RES_NEARBY);
				locEntry.setProvider(locationName, locationId, locationType);
				locEntry = AppHelper.resolveLocationWithDefault(talnolorContext, locEntry, LocationFinderScreen.this, LocationFinderScreen.this, 0);
				if (locEntry != null)
					LocationFinderScreen.this.onStationSelected(locEntry, 0);
			
			} else if (l.getType() == RES_MAP) {
				// start the GPS tracking before resolving the location
				GpsLocationTracker.getInstance(talnolorContext).start();
				
				// Map row: GPS tracking is started first, then a RES_NEARBY entry is resolved with
				// code 3. A non-null result goes through onStationSelected(…, 3), which starts
				// MatchMeScreen matching.
				Location2 locEntry = new Location2();
				locEntry.setType(RES_NEARBY);
				locEntry = AppHelper.resolveLocationWithDefault(talnolorContext, locEntry, LocationFinderScreen.this, LocationFinderScreen.this, 3);
				if (locEntry != null)
					LocationFinderScreen.this.onStationSelected(locEntry, 3);
				
			} else if (l.getName().length() > 0) {
					
				// Named row: the adapter listener is detached, the content views are removed and
				// the list gets an empty adapter before handing off, so later adapter callbacks no
				// longer reach these views. Rows with an empty name match no branch and are
				// ignored.
				resultAdapter.setListener((ResultListener)null);
				((ViewGroup)getContentView()).removeAllViews();
				
				// clear the result list
				ArrayAdapter<String> emptyResults = 
					new ArrayAdapter<String>(talnolorContext.getTalnolorApp(), android.R.layout.simple_list_item_1, new String[0]);
				resultList.setAdapter(emptyResults);
				
				LocationFinderScreen.this.onLocationSelected(l);
            }
        }
    };
    
    /**
     * Shared by inputField and any attached TextView. Every edit re-runs the adapter filter with
     * the full current text and switches the voice and clear buttons between the empty and
     * non-empty states.
     */
    private TextWatcher queryTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { 
        	resultAdapter.getFilter().filter(s.toString());
        	updateButtonVisibility(s == null || s.length() == 0);
        	}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void afterTextChanged(Editable s) { }
   };
   
   /**
    * Built in the constructor with this screen and resultHandler, and set on inputField and on
    * every attached TextView.
    */
   private TextView.OnEditorActionListener editorActionListener;

	/**
	 * Order matters here. rootView is inflated before any findViewById, and voiceButton and
	 * clearButton are looked up before updateButtonVisibility(true). The adapter is created after
	 * the list is wired, and its isShowNearby then decides whether the search button is shown. The
	 * orientation is recorded so onConfigurationChanged can compare against it.
	 */
	public LocationFinderScreen(AppContext context, String hint, TalnolorFragment parent, StationSelectListener resultHandler,
			int requestCode, Location2 l, int[] allowedTypes, boolean forceResult, boolean isFilter) {
		super(context);
		
		// init
		this.resultHandler = resultHandler;
		this.requestCode = requestCode;
		this.returnScreen = parent;
		this.allowedTypes = allowedTypes;
        this.orientation = context.getTalnolorApp().getResources().getConfiguration().orientation;
        
        this.voiceClickListener = new VoiceClickListener();
		
		editorActionListener = new SearchEditorActionListener(this, resultHandler);
		
		// add menu items
		addMenuItem(backCommand);
		addMenuItem(okCommand);
		
		// set self as menu listener
		setMenuListener(this);
		
		// create root view for this fragment
		this.rootView = (ViewGroup)LayoutInflater.from(talnolorContext.getTalnolorApp()).inflate(de.talnolor.android.dbzugradarpv.R.layout.haf_location_finder_activity, null);
		
		// nearby button
        nearbyButton = (ImageButton)rootView.findViewById(de.talnolor.android.dbzugradarpv.R.id.stations_nearby_button);
        	
        
        // The nearby button icon comes from a CachedImage.
        CachedImage nearby = new CachedImage(talnolorContext, "haf_menu", "POI");			
	    nearbyButton.setImageBitmap(nearby.getBitmap());
        nearbyButton.setOnClickListener(nearbyClickListener);
        // Shown only when type 1 is allowed, the controller has a location server and the app is
        // not busy; for example, allowedTypes {2} hides it.
        nearbyButton.setVisibility(isTypeAllowed(1) && 
        		(talnolorContext.getController().hasLocationServer()) && 
        		!AppHelper.busy
        		?View.VISIBLE:View.GONE);
                
        inputContainer = rootView.findViewById(de.talnolor.android.dbzugradarpv.R.id.LinearLayout01);

        // hide country button
        View cButton = rootView.findViewById(de.talnolor.android.dbzugradarpv.R.id.buttonCountry);
        cButton.setVisibility(View.GONE);
				
        mapButton = (ImageButton)rootView.findViewById(de.talnolor.android.dbzugradarpv.R.id.stations_from_map_button);
        // if map not available, hide the from map button
        if (!talnolorContext.getController().hasKey("LOCATION_LAT1") || AppHelper.busy) {
        	// The map click listener is attached only when the map is available.
        	mapUnavailable = true;
        	mapButton.setVisibility(View.GONE);
        } else {
        	mapButton.setOnClickListener(mapClickListener);
        }
        
        // search button
        searchButton = (ImageButton)rootView.findViewById(de.talnolor.android.dbzugradarpv.R.id.search_button);
        searchButton.setOnClickListener(searchClickListener);
        
        // voice button
        voiceButton = (ImageButton)rootView.findViewById(de.talnolor.android.dbzugradarpv.R.id.stations_voice_search);
        // Speech counts as unavailable when the package manager finds no activity for
        // ACTION_RECOGNIZE_SPEECH; the button is then hidden and gets no click listener.
        boolean speechUnavailable = talnolorContext.getTalnolorApp().getPackageManager().
        		queryIntentActivities(  new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
        voiceButton.setVisibility(speechUnavailable ? View.GONE : View.VISIBLE);
        
        // deactivate voice search if it is disabled
    	if (!talnolorContext.getController().speechSearchEnabled()) 
    		voiceButton.setVisibility(View.GONE);
        
        if (!speechUnavailable) {
        	voiceButton.setOnClickListener(voiceClickListener);
        }
        
        clearButton = (ImageButton)rootView.findViewById(de.talnolor.android.dbzugradarpv.R.id.stations_clear_input);
        // setQuery("") empties the field and also switches the buttons back to the empty state.
        clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setQuery("");
			}
		});
        
        // Starts in the empty-input state: voice shown if speech search is enabled, clear hidden.
        updateButtonVisibility(true);
        
        progressBar = (ProgressBar)rootView.findViewById(de.talnolor.android.dbzugradarpv.R.id.activity_indicator);
                
        inputField = (EditText)rootView.findViewById(de.talnolor.android.dbzugradarpv.R.id.input_view);
		inputField.setHint(hint);
		
        inputField.addTextChangedListener(queryTextWatcher);
        inputField.setOnEditorActionListener(editorActionListener);
        
        messageView = (TextView)rootView.findViewById(de.talnolor.android.dbzugradarpv.R.id.message);
        applyTextSize(messageView);
        
        resultList = (ListView)rootView.findViewById(de.talnolor.android.dbzugradarpv.R.id.result_list);
        
        // Touching the list hides the keyboard; returning false lets the list still scroll and
        // receive item clicks.
        resultList.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager)talnolorContext.getTalnolorApp().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
				return false;
			}
		});
        
        resultList.setOnItemClickListener(itemClickListener);
        
        // set adapter
        resultAdapter = new LocationResultAdapter(talnolorContext.getTalnolorApp(), allowedTypes, isFilter);
        resultAdapter.setListener(resultFilterListener);
        
        resultList.setAdapter(resultAdapter);
        
        searchButton.setVisibility(resultAdapter.isShowNearby()?View.GONE:View.VISIBLE);
	}
	
	@Override
	public void onShowContent() {
		
		// If the input is blank after trimming, filter("") fills the list with its default
		// contents.
		super.onShowContent();
		
		if(inputField.getText().toString().trim().length()==0)
			resultAdapter.getFilter().filter("");
		
		// Dual pane: the value from c() is saved for onHideContent, c(0) is applied, and the input
		// widgets are moved into the action bar.
		if(isDualPane()){
			final ActionBar b = ((ActionBarActivity)talnolorContext.getContext()).getSupportActionBar();
			savedActionBarOptions = b.c();
			b.c(0);
			if(inputContainer!=null && inputContainer.getParent()!=null)
			{
				((ViewGroup)inputContainer.getParent()).removeView(inputContainer);
				FrameLayout fl = new FrameLayout(talnolorContext.getContext());
				
				//add edittext
				if(inputField.getParent()!=null)
					((ViewGroup)inputField.getParent()).removeView(inputField);
				FrameLayout.LayoutParams lpParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
				// Four density-independent pixels converted to pixels; at density 2.0 this gives
				// an 8 px margin on each side.
				final int margin = (int)(talnolorContext.getContext().getResources().getDisplayMetrics().density * 4f);
				lpParams.setMargins(margin, margin, margin, margin);

				fl.addView(inputField, lpParams);
				// From here on inputField lives in this frame; the inflated input row stays
				// detached.
				inputContainer = fl;
				
				
				//add voice icon
				voiceButton.setBackgroundResource(de.talnolor.android.dbzugradarpv.R.color.haf_transparent);
				voiceButton.setPadding(0,0,0,0);
				if(voiceButton.getParent()!=null)
					((ViewGroup)voiceButton.getParent()).removeView(voiceButton);
				lpParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				fl.addView(voiceButton, lpParams);
				
				//add clear icon
				clearButton.setPadding(0,0,0,0);
				if(clearButton.getParent()!=null)
					((ViewGroup)clearButton.getParent()).removeView(clearButton);
				lpParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				fl.addView(clearButton, lpParams);
				
				//add progress indicator
				if(progressBar.getParent()!=null)
					((ViewGroup)progressBar.getParent()).removeView(progressBar);
				// A fresh small progress bar replaces the previous one, so later busy updates from
				// resultFilterListener go to this bar.
				progressBar = ViewBuilder.createSmallProgressBar(talnolorContext.getTalnolorApp());
				progressBar.setVisibility(View.GONE);
				lpParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
				fl.addView(progressBar, lpParams);
			}
			
			
			b.setCustomView(inputContainer, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT));
			// Adds DISPLAY_SHOW_CUSTOM to the bits from d() and passes them to b().
			b.b(b.d() | ActionBar.DISPLAY_SHOW_CUSTOM);
			
			// Runs once after the next layout pass: it focuses the input, forces the keyboard
			// open, then removes itself.
			inputField.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					inputField.requestFocus();
					InputMethodManager imm = (InputMethodManager)talnolorContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					  if (imm != null) {
						  imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
						  imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
					  }
					  
					  inputField.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
			
		}else{
			//add icons
			FrameLayout inputFrame = (FrameLayout)rootView.findViewById(de.talnolor.android.dbzugradarpv.R.id.input_frame);
			//add voice icon
			voiceButton.setBackgroundResource(de.talnolor.android.dbzugradarpv.R.color.haf_transparent);
			voiceButton.setPadding(0,0,0,0);
			if(voiceButton.getParent()!=null)
				((ViewGroup)voiceButton.getParent()).removeView(voiceButton);
			FrameLayout.LayoutParams lpParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			inputFrame.addView(voiceButton, lpParams);
			
			//add clear icon
			clearButton.setPadding(0,0,0,0);
			if(clearButton.getParent()!=null)
				((ViewGroup)clearButton.getParent()).removeView(clearButton);
			lpParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			inputFrame.addView(clearButton, lpParams);
			
			//add progress indicator
			if(progressBar.getParent()!=null)
				((ViewGroup)progressBar.getParent()).removeView(progressBar);
			progressBar = ViewBuilder.createSmallProgressBar(talnolorContext.getTalnolorApp());
			progressBar.setVisibility(View.GONE);
			lpParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
			inputFrame.addView(progressBar, lpParams);
		}
	}
	
	/**
	 * Only records the new orientation; nothing is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		//check if orientation changed
		if(newConfig.orientation != orientation)
		{
			orientation = newConfig.orientation;
		}
	}
	
	/**
	 * Relies on onShowContent having run first in dual pane. The saved options are given back to
	 * c(), XOR clears the DISPLAY_SHOW_CUSTOM bit that onShowContent set, the custom view is
	 * removed and the stack is refreshed.
	 */
	@Override
	public void onHideContent() {
		
		super.onHideContent();
		
		if(attachedTextView != null && attachedTextView.hasFocus())
			attachedTextView.clearFocus();
		InputMethodManager imm = (InputMethodManager)talnolorContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(this.getContentView().getWindowToken(), 0);
		
		if(isDualPane()){
			final ActionBar b = ((ActionBarActivity)talnolorContext.getContext()).getSupportActionBar();
			b.c(savedActionBarOptions);
			b.b(b.d() ^ ActionBar.DISPLAY_SHOW_CUSTOM);
			b.setCustomView((View)null);
			
			talnolorContext.getTalnolorApp().refreshCurrentStack();
		}
	}
	
	
	/**
	 * Initialize a LocationFinderScreen.
	 * @param hint Hint of the input field
	 * @param parent Screen to return to on back
	 * @param resultHandler Listener that is notified on selection
	 * @param requestCode A code that is returned to the notified listener (onStationSelected)
	 * @param allowedTypes Types to allow
	 */
	public LocationFinderScreen(AppContext context, String hint, TalnolorFragment parent, StationSelectListener resultHandler,
			int requestCode, Location2 l, int[] allowedTypes) {
		// Defaults forceResult to true; the next overload defaults isFilter to false.
		this(context, hint, parent, resultHandler, requestCode, l, allowedTypes, true);
	}
	
	public LocationFinderScreen(AppContext context, String hint, TalnolorFragment parent, StationSelectListener resultHandler,
			int requestCode, Location2 l, int[] allowedTypes, boolean forceResult) {
		this(context, hint, parent, resultHandler, requestCode, l, allowedTypes, forceResult, false);
	}

	private TextView attachedTextView;
	
	/**
	 * The attached view drives the same search. Afterwards, suggestion clicks write into it and
	 * onHideContent clears its focus.
	 */
	public void attachTextView(TextView tv){
		tv.addTextChangedListener(queryTextWatcher);
		tv.setOnEditorActionListener(editorActionListener);
		attachedTextView = tv;
	}
	
	protected void resetResults() {
		resultAdapter.forceRemoteSearch();
    }

	public LocationFinderScreen(AppContext context,
			TalnolorFragment parent, StationSelectListener resultHandler,
			int requestCode, Location2 l) {
		// Uses SL_CHOOSESTATION as the hint and allows every type.
		this(context, Texts.getText("SL_CHOOSESTATION"), parent, resultHandler, requestCode, l, null, true);
	}
	
	public LocationFinderScreen(AppContext context,
			TalnolorFragment parent, StationSelectListener resultHandler,
			int requestCode, Location2 l, int[] allowedTypes) {
		this(context, Texts.getText("SL_CHOOSESTATION"), parent, resultHandler, requestCode, l, allowedTypes, true);
	}
	
	/**
	 * Linear scan. Null permits everything and an empty array permits nothing; with {1, 2}, type
	 * 98 returns false.
	 */
	private boolean isTypeAllowed(int type) {
		if (allowedTypes == null) return true;
		
		for (int i : allowedTypes)
			if (type == i)
				return true;
		
		return false;
	}
	
	/**
	 * Setting 0 maps to small, 2 to large and any other value to medium. getDimension already
	 * returns pixels, so COMPLEX_UNIT_PX applies it without scaling again.
	 */
	private void applyTextSize(TextView tv) {
		// apply configured font size
		int sizeRes = ListItem.getFontSize() == 0 ? de.talnolor.android.dbzugradarpv.R.dimen.haf_small : 
			ListItem.getFontSize() == 2 ? de.talnolor.android.dbzugradarpv.R.dimen.haf_large : de.talnolor.android.dbzugradarpv.R.dimen.haf_medium;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getResources().getDimension(sizeRes));
	}
	
	/**
	 * Filter from setLocation, where -1 means unset; the nearby paths copy it into the entries
	 * they resolve.
	 */
	String locationName = null;
	int locationId = -1;
	int locationType = -1;
	private boolean forceResult = false;


	@Override
	public void onCommand(Command command, TalnolorFragment screen) {
		// Back: with forceResult a null result is reported; otherwise, when AppHelper.busy and d()
		// both hold, the screen dismisses itself; else it navigates to returnScreen.
		if (command == backCommand && screen == this) {
			if(forceResult)
				resultHandler.onStationSelected(null, requestCode);
            else if(AppHelper.busy && d())
            	dismiss();
            else
            	talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, this, 9);
        }
		
		// Non-empty raw input becomes a Location2 marked selected, and empty input reports null.
		// There is no trim here, so " " still yields Location2(" ").
		if (command == okCommand && screen == this) {
			Location2 l = null;
			String s = inputField.getText().toString();
			if (s != null && s.length() != 0) {
            	l = new Location2(s);
            	l.setSelected(true);
			}
			resultHandler.onStationSelected(l, requestCode);
        }
	}

	/**
	 * The parameter hides the field, so these branches test the incoming code. 0 opens an
	 * ItemSelectionTask; 3 sends web bug 10 and starts MatchMeScreen; 1 calls onLocationSelected;
	 * 2 opens a BasePage that reports back with 1. Other codes are ignored.
	 */
	@Override
	public void onStationSelected(Location2 l, final int requestCode) {
		// callback from nearby search
		if (requestCode == 0) {
			ItemSelectionTask input = new ItemSelectionTask(talnolorContext,
					l, this, 1, this, 2, "");
			talnolorContext.getTalnolorApp().navigateInCurrentStack(input, this, 7);
			return;
		}
		
		if (requestCode == 3) {
			ProgressHelper.sendWebBug(talnolorContext, 10);
			MatchMeScreen matchMe = new MatchMeScreen(talnolorContext, this);
			matchMe.startMatching(true, this);
		}
		
		else if (requestCode == 1) {
			onLocationSelected(l);
		} 
        else if(requestCode == 2){
			BasePage p = BasePage.create(talnolorContext, this);
				p.setSelectionListener(this, 1);
			talnolorContext.getTalnolorApp().navigateInCurrentStack(p, this, 7);
		}
	}
	

	@Override
	public void onPageChanged(int newPage) {
		// Page 0 returns to this screen and page 1 to returnScreen; other pages are ignored.
		switch(newPage) {
		case 0:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
			break;
		case 1:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, this, 9);
			break;
		}
	}
	
	/**
	 * An unselected, non-nearby station missing from StopCache is saved and then reported. A
	 * selected location goes to an ItemSelectionTask built with code 1, which onStationSelected
	 * routes back here, and returns without reporting. Anything else, such as an unselected
	 * station already cached, is reported directly.
	 */
	protected void onLocationSelected(Location2 l) {
		
		resultAdapter.cancelPendingSearch();
		
		if(!l.getSelected() &&
				l.getType() != RES_NEARBY && 
				// if needed and not yet in cache, write selected station to cache
				!StopCache.hasStation(talnolorContext, l.getName())) {
				StopCache.saveStation(talnolorContext, l);
		} 
		// resolve selected locations
		else if (l.getSelected()) {
			ItemSelectionTask task = new ItemSelectionTask(talnolorContext, l, this, 1, this);
			// In busy mode the task is shown as its own fragment with a title instead of being
			// pushed onto the current stack.
			if(AppHelper.busy){
				task.setTitle(Texts.getText("SL_CHOOSESTATION"));
				talnolorContext.getTalnolorApp().showFragment(task);
				return;
			}
			talnolorContext.getTalnolorApp().navigateInCurrentStack(task, this, 9);
			return;
		}
		resultHandler.onStationSelected(l, requestCode);

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Unregisters before checking the code, so any result ends the voice listening.
		talnolorContext.getTalnolorApp().removeActivityResultListener((ActivityResultListener)this);
		if (requestCode == 9022 && resultCode == Activity.RESULT_OK) {
			// take the first recognition result
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if ( !matches.isEmpty() ){ 
				// Setting the text fires queryTextWatcher, which starts a search for the spoken
				// phrase.
				inputField.setText(matches.get(0));
			}
		}
	}

	/**
	 * Button visibility is updated on the calling thread, while the text and the cursor at its end
	 * are set on the UI thread.
	 */
	public void setQuery(final String text) {
		updateButtonVisibility(text == null || text.length() == 0);
		talnolorContext.getTalnolorApp().runOnUiThread(new Runnable() {
	    	 public void run() {
	    	    if (inputField != null) {
	    	    	inputField.setText(text);
	    	    	inputField.setSelection(text.length());
	    	    }
	    	 }
	    	});
		
	}
	
	/**
	 * A name, or an id and type pair, hides the map button. Both id and type set also hides
	 * nearby. For example, ("X", -1, -1) hides only map, while (null, 5, 2) hides both.
	 */
	public void setLocation(String name, int id, int type) {
		locationName = name;
		locationId = id;
		locationType = type;
		
		if (name != null || locationId != -1 && locationType != -1) {
			mapButton.setVisibility(View.GONE);
			mapUnavailable = true;
		}
		if (locationId != -1 && locationType != -1) {
			nearbyButton.setVisibility(View.GONE);
		}
		
		resultAdapter.setSearchFilter(name, id, type);
	}
	
	@Override
	public boolean populateMenu(AppContext context, Menu menu) {
		boolean returnValue = true;
		super.populateMenu(context, menu);
		// In dual pane the nearby button is hidden and the adapter switched to dual pane; when the
		// map is usable, the map button gives way to a GPS_MAP_NEAR menu action.
		if(isDualPane()){
			nearbyButton.setVisibility(View.GONE);
			resultAdapter.setDualPane(true);
			if (talnolorContext.getController().hasKey("LOCATION_LAT1") && !mapUnavailable) {
				mapButton.setVisibility(View.GONE);
				MenuItem item = menu.add(Texts.getText("GPS_MAP_NEAR"));
				item.setIcon(de.talnolor.android.dbzugradarpv.R.drawable.haf_action_map);
				android.support.v4.view.ac.a(item, 1);
			}
		}
		// In busy mode the result comes from returnScreen's populateMenu.
		return AppHelper.busy ? returnScreen.populateMenu(context, menu) : returnValue;
	}
	
	private boolean isDualPane(){
		// Dual pane is decided entirely by AppHelper.isReady.
		return AppHelper.isReady(talnolorContext);
	}
	
	/**
	 * Voice and clear never show together: voice needs empty input and speech search enabled,
	 * clear needs non-empty input.
	 */
	private void updateButtonVisibility(boolean isEmpty) {
		voiceButton.setVisibility(
				isEmpty && 
				talnolorContext.getController().speechSearchEnabled() ? 
					View.VISIBLE : View.GONE);
		clearButton.setVisibility(!isEmpty ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean a(MenuItem item) {
		boolean returnValue = true;
		if (!super.a(item)) {
			if (Texts.getText("GPS_MAP_NEAR").equals(item.getTitle())) {
				mapButton.performClick();
			} else {
				returnValue = AppHelper.busy ? returnScreen.a(item) : false;
			}
		}
		return returnValue;
	}
	
	
	@Override
	public View getContentView() {
		return rootView;
	}
	
	public LocationResultAdapter getResultAdapter() {
		return resultAdapter;
	}

	@Override
	public Dialog onCreateDialog(Bundle args) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				talnolorContext.getTalnolorApp());
		// The maximum minimum height makes the dialog content grow as tall as the window allows.
		this.getContentView().setMinimumHeight(Integer.MAX_VALUE);
		dialogBuilder.setView(this.getContentView())
		.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Only the back key's ACTION_DOWN is intercepted, and dispatchPendingItem's
					// result decides whether it is consumed.
					boolean catchBackEvent = (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN);
					
					return catchBackEvent ? dispatchPendingItem() : false;
				}
		});

		if(title!= null && title.length() > 0) dialogBuilder.setTitle(title);
		
		return dialogBuilder.create();
	}


	/**
	 * Keeps button visibility and mapUnavailable in step, so populateMenu follows the same choice.
	 */
	public void setMapHidden(boolean hidden) {
		mapButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
		this.mapUnavailable = hidden;
	}
	
}
