/*
 * Provides a train number search screen. The constructor inflates the layout and wires up the
 * field: each text change starts a delayed live search and an editor action starts a forced one,
 * and both go through resultAdapter. Results fill the list, TrainSearchStatusListener switches
 * between the list and the empty view, and tapping an item opens that train's position on a map.
 */
package de.talnolor.framework;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.talnolor.android.dbzugradarpv.R;

public class TrainSearchPage extends TalnolorFragment implements ActionListener
{
	private TalnolorFragment previousPage;
	private View rootView;
	/**
	 * Package-private, because the listeners and the status callback in this package read these
	 * views directly.
	 */
	EditText searchField;
	ListView resultList;
	TextView emptyView;

	private de.talnolor.main.MainMenuHandler commandHandler;

	/**
	 * Used by the text watcher, the editor action listener and the item click listener to run
	 * searches and look up train links.
	 */
	TrainSearchResultAdapter resultAdapter;

	public TrainSearchPage(AppContext talnolorContext, TalnolorFragment parentPage)
	{
		super(talnolorContext);

		previousPage = parentPage;

		// set up
		rootView = talnolorContext.getTalnolorApp().getLayoutInflater().inflate(R.layout.haf_trainsearch_livemap, null);

		// edit text field
		searchField = (EditText)rootView.findViewById(R.id.trainsearchlivemap_edittext);
		searchField.setHint(Texts.getText("TRAINNUMBER"));
		searchField.addTextChangedListener(new TrainSearchTextWatcher(this));
		searchField.setOnEditorActionListener(new TrainSearchEditorActionListener(this));

		// list view for results
		resultList = (ListView)rootView.findViewById(R.id.trainsearchlivemap_listview);

		// empty view for content
		emptyView = (TextView)rootView.findViewById(R.id.trainsearchlivemap_emptyview);

		// adapter
		resultAdapter = new TrainSearchResultAdapter(talnolorContext, new TrainSearchStatusListener(this));
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(new TrainSearchItemClickListener(this));

		// menu
		addMenuItem(TabbedScreen.backCommand);
		commandHandler = new de.talnolor.main.MainMenuHandler(talnolorContext);

		// setup
		commandHandler.init(this);
		setMenuListener(this);
	}

	@Override
	public View getContentView()
	{
		return rootView;
	}

	@Override
	public void onShowContent()
	{
		super.onShowContent();
		// focus search and show keyboard
		searchField.requestFocus();
		InputMethodManager imm = (InputMethodManager)talnolorContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			// Hiding the keyboard first means the following toggle shows it, instead of flipping
			// an already open keyboard closed.
			imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	@Override
	public void onCommand(Command c, TalnolorFragment page)
	{
		// Back is handled here only when it targets this page, and it returns to previousPage; any
		// other command goes to the menu handler.
		if ((c == TabbedScreen.backCommand) && (page == this))
		{
			talnolorContext.getTalnolorApp().navigateInCurrentStack(previousPage, this, 9);
		}
		else
		{
			commandHandler.onAction(c);
		}
	}
}
