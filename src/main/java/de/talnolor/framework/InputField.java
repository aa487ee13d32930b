/*
 * Implements a list item holding a text input. For the location input types 3, 6 and 7 it opens a
 * LocationFinderScreen and takes back the chosen station. updateLabel builds the views: the text
 * view, an optional clear button laid over it and a more button. setKeyHandler must run after
 * updateLabel, because it attaches listeners to the text view built there. The value lives in text
 * and hint, with the view as the source once it exists, and getTag reads it back through getValue.
 * View updates from other paths are posted to the UI thread as small Runnables that read the
 * package-private fields directly.
 */
package de.talnolor.framework;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import de.talnolor.android.DelayedAutoCompleteTextView;
import de.talnolor.android.LocationResultAdapter;
import de.talnolor.android.StationDropdownAdapter;
import de.talnolor.android.StationSuggestAdapter;
import de.talnolor.android.ResultListener;
import de.talnolor.android.ViewBuilder;
import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.main.Location2;
import de.talnolor.main.StationSelectListener;
import de.talnolor.main.StopCache;

public class InputField extends ListItem implements TextWatcher,
		View.OnFocusChangeListener, View.OnKeyListener, ResultListener, ActionListener,
		StationSelectListener {

	/**
	 * Clear command used when the constructor receives no clear command of its own.
	 */
	public final static Command deleteCommand = new Command("DELETE",
			Command.OK, 6);

	protected Command backCommand = new Command(Texts.getText("CMD_BACK"),
			Command.BACK, 1);

	protected Command okCommand = new Command(Texts.getText("CMD_OK"),
			Command.OK, 0);

	/**
	 * Passed to ViewBuilder.createEditTextWithLimit for the non-location input types.
	 */
	private int flags;

	/**
	 * Station type filter handed to the finder screen, the adapters and StopCache.
	 */
	private int[] filterTypes;

	/**
	 * Last known typed text. getValue refreshes it from the view, and for non-location types it is
	 * also shown as the subtitle.
	 */
	String text;

	private int inputType;

	/**
	 * Fallback value: getValue returns it when text is empty. For location types it holds the name
	 * of an unselected Location2.
	 */
	String hint;
	private final String defaultText2 = "";

	/**
	 * Result mode handed to the finder's result adapter and to LocationResultAdapter; 1 unless
	 * setResultMode changes it.
	 */
	private int resultMode;

	/**
	 * StopCache update stamp taken when the adapter was last built. onFocusChange rebuilds the
	 * adapter once the cache reports a newer stamp.
	 */
	private long lastFocusTime;

	/**
	 * Search filter passed to the finder screen and to LocationResultAdapter.
	 */
	private String filterText;

	private String pendingText;

	/**
	 * Name handed to each LocationFinderScreen this field creates.
	 */
	private String stationName;

	/**
	 * Null until updateLabel has run, and for type 3 until InitAutoCompleteRunnable has run. The
	 * posting paths check it before queuing view updates.
	 */
	TextView textView = null;

	private ImageView moreButton = null;

	/**
	 * Only created in updateLabel when showClear is set. Null otherwise, which turns off every
	 * clear-icon update.
	 */
	ImageView clearButton = null; // Must NOT be private!!!

	LinearLayout container = null;

	Command clearCommand; // Must NOT be private!!!

	private boolean showClear;

	/**
	 * Created on first use in setEnabledState and reused until onStationSelected sets it back to
	 * null, so the next open builds a fresh one.
	 */
	private LocationFinderScreen locationScreen; // the station Screen

	TalnolorFragment callback = null; // must NOT be private!!!

	/**
	 * When true, InputFocusListener skips forcing the keyboard on the next focus gain and then
	 * resets the flag to false.
	 */
	boolean skipFocus = false;

	private boolean suggestEnabled;

	private ColorStateList hintTextColors;

	/**
	 * When false, pressing Enter or selecting a station hides the keyboard instead of moving focus
	 * to the next edit field.
	 */
	boolean focusNext = true;

	/**
	 * Variant without a clear button; the clear command falls back to deleteCommand.
	 */
	public InputField(AppContext app, String stationName,
			String labelText, String defaultText, int inputType, int flags,
			TalnolorFragment aCallback) {
		this(app, stationName, labelText, defaultText, inputType, flags, false,
				null, aCallback);
	}

	public InputField(final AppContext app, String stationName,
			final String labelText, String defaultText, int inputType, int flags,
			boolean showClear, Command clearCommand, TalnolorFragment aCallback) {
		super(app, stationName);
		text = "";
		hint = "";
		this.inputType = 0;
		this.flags = -1;
		filterTypes = null;
		resultMode = 1;
		filterText = null;
		pendingText = null;
		this.stationName = null;
		skipFocus = false;

		this.stationName = stationName;
		setSelection(labelText);
		// setText runs before inputType is assigned. It therefore takes the non-location branch
		// while inputType is still 0, so the default text always becomes the subtitle.
		setText(defaultText);
		this.inputType = inputType;
		this.flags = flags;
		this.callback = aCallback;
		// the finder of a location field offers the "Current trip" row (match me) when its server is set
		suggestEnabled = app.getController().hasKey("URL_MATCHME_SERVER");
		setStyle("TA_INPUT");
		stateName = "default";
		this.showClear = showClear;
		this.clearCommand = clearCommand == null ? deleteCommand : clearCommand;
		// Icon name by input type: 4 gives CALENDAR, 5 gives TIME, and anything else gives TEXT.
		String iconName = "TEXT";
		if (inputType == 3) {
			iconName = "TEXT";
		} else if (inputType == 4) {
			iconName = "CALENDAR";
		} else if (inputType == 5) {
			iconName = "TIME";
		}
		CachedImage icon = new CachedImage(app, "haf_buttons", iconName);
		CachedImage iconSet = new CachedImage(app, "haf_buttons_s", iconName);
		// If either image of the pair cannot load, neither is used and the item gets no icons.
		if (icon.isBroken() || iconSet.isBroken()) {
			icon = null;
			iconSet = null;
		}
		setIconSet(icon != null ? new CachedImage[] { icon } : null,
				iconSet != null ? new CachedImage[] { iconSet } : null,
				new int[] { 0 });
	}

	/**
	 * For location types the text is written to the view through SetTextRunnable on the UI thread,
	 * and only once the view exists. Other types show it as the subtitle.
	 */
	public void setText(String newText) {
		if (inputType != 3 && inputType != 6 && inputType != 7) {
			text = newText;
			setSubtitle(text);
		} else {
			text = newText;
			if (textView != null) {
				host.getTalnolorApp().runOnUiThread(new SetTextRunnable(this, newText));
			}
		}

	}

	/**
	 * Reads the view when there is one and syncs text with it. An empty field also refreshes hint
	 * from the view, and the hint is returned in place of empty text. Example: text "" and hint
	 * "X" give "X".
	 */
	public String getValue() {
		if (textView != null) {
			text = textView.getText().toString();
			if ((text.equals("")))
				hint = textView.getHint().toString();
		}
		return text.equals("") ? hint : text;
	}

	/**
	 * Only location types react. A type 7 field without focus only requests focus.
	 * InputFocusListener then calls this method again on focus gain, and that call takes the
	 * second branch.
	 */
	@Override
	public void setEnabledState(boolean state) {
		if (inputType == 7 && !textView.hasFocus()) {
			textView.requestFocus();
		} else if (inputType == 3 || inputType == 6 || inputType == 7) {
			int defaultTextAsInteger = 0;
			try {
				// The default text is read as an integer for the finder; anything unparsable
				// leaves 0.
				defaultTextAsInteger = Integer.parseInt(getDefaultText());
			} catch (Exception e) {
			}

			if (locationScreen == null) {
				locationScreen = new LocationFinderScreen(host, stationName,
						callback, this, defaultTextAsInteger, StopCache
								.getStation(host, (String) getTag()),
						filterTypes, true, suggestEnabled);
			}
			if (locationScreen.getResultAdapter() != null)
				locationScreen.getResultAdapter().setResultMode(resultMode);
			if (inputType == 7)
				locationScreen.attachTextView(textView);
			locationScreen.setLocation(filterText, -1, -1);
			// Text already in the view becomes the finder query, unless it equals the hint shown
			// in the field.
			if (textView!= null && textView.getText().toString().length() > 0
					&& !textView.getText().toString().equals(textView.getHint().toString()))
				locationScreen.setQuery(textView.getText().toString());

			// Type 3 only prepares the finder without showing it. The other types show it: as a
			// plain fragment while AppHelper.busy is set, otherwise pushed on the current stack.
			if (inputType != 3) {
				if (AppHelper.busy) {
					host.getTalnolorApp().showFragment((TalnolorFragment) locationScreen);
				} else {
					host.getTalnolorApp().navigateInCurrentStack(locationScreen, callback, 7);
				}

			}
		}
	}

	@Override
	public void onStationSelected(final de.talnolor.main.Location2 station,
			final int defaultTextAsInteger) {
		// The finder is dropped so the next open starts fresh.
		locationScreen = null;

		// A callback that listens for stations receives the choice, and focus then moves down.
		// Otherwise the station is stored as the tag and the callback screen is navigated to
		// again.
		if (callback instanceof StationSelectListener) {
			((StationSelectListener) callback).onStationSelected(station,
					defaultTextAsInteger);
			// move the focus on to the next text input below this one
			View view = textView;
			// focusSearch can land on views that are not editable, so the search repeats until it
			// finds an EditText or runs out and gets null.
			do {
				view = view.focusSearch(View.FOCUS_DOWN);
			} while ((view != null) && (!(view instanceof EditText)));
			final View toFocus = view;
			// A null target makes FocusRunnable hide the keyboard instead of moving focus.
			host.getTalnolorApp().runOnUiThread(new FocusRunnable(this, toFocus));
		} else {
			setTag(station);
			host.getTalnolorApp().navigateInCurrentStack(callback, null, 9);
		}

	}

	/**
	 * For location types: a null tag empties text and hint; a selected Location2 becomes the text;
	 * an unselected one becomes the hint with empty text, and its name is stored as the base tag.
	 * Other tags are stored as given, with a Location2 reduced to its name.
	 */
	@Override
	public void setTag(Object tag) {
		if (((inputType == 3 || inputType == 6 || inputType == 7) && (tag == null))) {
			setText("");
			clearText();
		} else if ((inputType == 3 || inputType == 6 || inputType == 7)
				&& (tag instanceof de.talnolor.main.Location2)) {
			if (((de.talnolor.main.Location2) tag).getSelected()) {
				setText(((de.talnolor.main.Location2) tag).getName());
			} else {
				hint = ((de.talnolor.main.Location2) tag).getName();
				if (textView != null) {
					final String s = hint;
					host.getTalnolorApp().runOnUiThread(new SetHintRunnable(this, s));
				}
				setText("");
				super.setTag(hint);
			}
		} else {
			if (tag instanceof de.talnolor.main.Location2)
				tag = ((de.talnolor.main.Location2) tag).getName();
			super.setTag(tag);
		}

		// The clear icon is checked again because the value may have changed.
		if (clearButton != null) {
			host.getTalnolorApp().runOnUiThread(new UpdateClearIconRunnable(this));
		}
	}

	/**
	 * Returns the live value rather than the stored tag. After setTag, this yields the text, or
	 * the hint when the text is empty.
	 */
	@Override
	public Object getTag() {
		return getValue();
	}

	public void setFilterTypes(int[] filterTypes) {
		this.filterTypes = filterTypes;
	}

	/**
	 * Empties the hint and pushes the empty hint to the view through ResetHintRunnable.
	 */
	public void clearText() {
		hint = "";
		if (textView != null) {
			host.getTalnolorApp().runOnUiThread(new ResetHintRunnable(this));
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void updateLabel() {
		// A new container and text view are built on every call, so setKeyHandler has to wire them
		// again afterwards.
		container = new LinearLayout(host.getTalnolorApp());
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		if (inputType == 3) {
			// Type 3 builds its autocomplete view in InitAutoCompleteRunnable on the UI thread.
			host.getTalnolorApp().runOnUiThread(new InitAutoCompleteRunnable(this));
		} else if (inputType == 6) {
			textView = ViewBuilder.createTextView(host.getTalnolorApp(), hint, null, true);
			textView.setHint(hint);
		} else if (inputType == 7) {
			textView = ViewBuilder.createEditText(host.getTalnolorApp(), "", hint);
			textView.setHint(hint);
			textView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			textView.setOnKeyListener(this);
			textView.setSelectAllOnFocus(true);
			// text without keyboard suggestions
			textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			textView.setOnFocusChangeListener(new InputFocusListener(this));
		} else {
			// Other types get an edit text with a limit. Only input types 2 and 0x10000 pass their
			// value on as text mode; every other type uses 0.
			int textMode = 0;
			if (inputType == 2) {
				textMode = 2;
			} else if (inputType == 0x10000) {
				textMode = 0x10000;
			}
			textView = ViewBuilder.createEditTextWithLimit(host.getTalnolorApp(), text, hint, textMode,
					flags);
		}
		hintTextColors = textView.getHintTextColors();
		if (showClear) {
			FrameLayout frameLayout = new FrameLayout(host.getTalnolorApp());
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			frameLayout.addView(textView, layoutParams);

			clearButton = new ImageView(host.getTalnolorApp());
			clearButton.setId(layoutId);
			clearButton.setImageResource(R.drawable.haf_icon_clear);
			layoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			frameLayout.addView(clearButton, layoutParams);
			// The clear button starts visible only when the current value is not empty.
			clearButton
					.setVisibility((getTag() != null && ((String) getTag()).length() != 0) ? ImageView.VISIBLE
							: ImageView.GONE);
			container.addView(frameLayout,
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		} else {
			container.addView(textView,
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
		}

		// Location types get a more button unless a long-click action is set. Types 6 and 7 also
		// get the simple edit background.
		if (inputType == 3 || inputType == 6 || inputType == 7) {
			if (longClickAction == null) {
				moreButton = new ImageView(host.getTalnolorApp());
				moreButton.setId(layoutId);
				moreButton.setBackgroundResource(R.haf_drawable.TA_MORE);
				container.addView(moreButton,
						new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.FILL_PARENT, 0.0f));
			}
			if (inputType == 6 || inputType == 7) {
				textView.setBackgroundResource(R.haf_drawable.TA_EDIT_SIMPLE);
			}
		}
		setLabelView(container);
	}

	public void setResultMode(int resultMode) {
		this.resultMode = resultMode;
	}

	/**
	 * Chooses the suggestion source. It uses LocationResultAdapter when the controller has
	 * ONLINE_STATIONS_FOR_STATION_TEXTAREA, otherwise StationSuggestAdapter when a location server
	 * exists, otherwise StopCache's local station names. It also records the cache stamp that
	 * onFocusChange compares against.
	 */
	final void updateAdapter() {
		lastFocusTime = StopCache.getLastUpdate(false);
		if (host
				.getController()
				.hasKey("ONLINE_STATIONS_FOR_STATION_TEXTAREA")) {
			LocationResultAdapter ola = new LocationResultAdapter(
					host.getTalnolorApp(), filterTypes);
			ola.setResultMode(resultMode);
			ola.setSearchFilter(filterText, -1, -1);
			ola.setListener(this);
			AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) textView;
			autoCompleteTextView.setAdapter(ola);
			// Both reflective calls are optional tweaks. Any failure is ignored and the default
			// dropdown placement stays.
			try {
				Class<?> adapterViewClass = autoCompleteTextView.getClass();
				Method setDropDownAnchorMethod = adapterViewClass
						.getDeclaredMethod("setDropDownVerticalOffset",
								new Class[] { int.class });
				setDropDownAnchorMethod.invoke(autoCompleteTextView,
						new Object[] { 0 });
			} catch (Exception e) {
			}

			// 自动补齐弹出窗口最大高度
			if (AppHelper.getSdkVersion() == 7) {
				try {
					Class<?> adapterViewClass = autoCompleteTextView.getClass();
					Method setDropDownHeight = adapterViewClass.getMethod(
							"setDropDownHeight", new Class[] { int.class });
					setDropDownHeight.invoke(autoCompleteTextView,
							new Object[] { -1 });
				} catch (Exception e1) {
				}
			}

		} else if (host.getController().hasLocationServer()) {
			// The suggest type is 7 by default; selections named abItem and anItem map to 1 and 2.
			int type = 7;
			if (getSelection().equals("abItem"))
				type = 1;
			else if (getSelection().equals("anItem"))
				type = 2;
			((AutoCompleteTextView) textView)
					.setAdapter(new StationSuggestAdapter(host.getTalnolorApp(),
							type));
		} else {
			String[] listElements = StopCache.getStationNames(host,
					filterTypes);
			// A null name list becomes an empty array so the adapter always gets one.
			if (listElements == null)
				listElements = new String[] {};
			((AutoCompleteTextView) textView)
					.setAdapter(new StationDropdownAdapter(host.getTalnolorApp(),
							StationDropdownAdapter.toMapList(listElements)));
		}
	}

	@Override
	public void setKeyHandler(TabbedScreen keyHandler) {
		// Needs updateLabel to have run, since it attaches listeners to textView. The views are
		// disabled while the screen is loading.
		super.setKeyHandler(keyHandler);
		textView.addTextChangedListener(this);
		textView.setOnKeyListener(this);
		textView.setEnabled(!keyHandler.isLoading());
		if (moreButton != null) {
			moreButton.setClickable(true);
			moreButton.setOnClickListener(keyHandler);
			moreButton.setFocusable(true);
			moreButton.setOnFocusChangeListener(keyHandler);
			moreButton.setEnabled(!keyHandler.isLoading());
		}
		if (clearButton != null) {
			clearButton.setClickable(true);
			// The clear button forwards its click through ClearClickListener, while the more
			// button hands its click to the screen itself.
			clearButton.setOnClickListener(new ClearClickListener(this, keyHandler));
			clearButton.setFocusable(true);
			clearButton.setOnFocusChangeListener(keyHandler);
			clearButton.setEnabled(!keyHandler.isLoading());
		}
	}

	@Override
	public void onCommand(Command command, TalnolorFragment conn) {

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// An Enter press (key down) is consumed, so the release can be handled below.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER))
			handled = true;
		if ((event.getAction() == KeyEvent.ACTION_UP)) {
			String value = textView.getText().toString();
			// A submit is sent only when the value changed and either the new or the old value is
			// empty. Example: text "" and value "a" send; text "a" and value "ab" do not.
			boolean sendSubmit = !(value.equals(text) || ((value.length() != 0) && (text
					.length() != 0)));

			if (sendSubmit && callback != null
					&& callback.getMenuListener() != null) {
				text = value;
				callback.getMenuListener().onCommand(InputScreen.submitCommand,
						callback);
			}
		}
		// On Enter release in types 3 and 7, the completion is applied first. Focus then moves to
		// the next EditText, or, when there is none or focusNext is off, the field drops focus,
		// hides the keyboard and closes the dropdown.
		if (((inputType == 3) || (inputType == 7))
				&& (v == textView)
				&& (((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)))) {
			if (v instanceof AutoCompleteTextView) {
				((AutoCompleteTextView) v).performCompletion();
			}
			View view = textView;
			do {
				view = view.focusSearch(View.FOCUS_DOWN);
			} while ((view != null) && (!(view instanceof EditText)));
			if (focusNext && view != null)
				view.requestFocus();
			else {
				textView.clearFocus();
				InputMethodManager imm = (InputMethodManager) host
						.getTalnolorApp().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if (v instanceof AutoCompleteTextView) {
					((AutoCompleteTextView) v).dismissDropDown();
				}
			}
			return true;
		}

		return handled;
	}

	public boolean isLocationInput() {
		// True for the types that open the station finder.
		return (inputType == 6) || (inputType == 7) || (inputType == 3);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit sends submitCommand to the callback's menu listener, on top of the
		// empty/non-empty check in onKey.
		if (callback != null && callback.getMenuListener() != null) {
			callback.getMenuListener().onCommand(InputScreen.submitCommand, callback);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(final CharSequence s, int start, int before,
			int count) {
		// Clear button visibility follows the changed text and is posted to the UI thread.
		if (clearButton != null) {

			host.getTalnolorApp().runOnUiThread(new ShowClearRunnable(this, s));
		}
	}

	public void updateFilterState(int action, int value) {
		if (textView instanceof DelayedAutoCompleteTextView) {
			((DelayedAutoCompleteTextView) textView).updateFilterState(action,
					value);
		}
	}

	@Override
	public void onFocusChange(View v, boolean flag) {
		// True when StopCache was updated after the adapter was last built.
		boolean needEquipmentCode = lastFocusTime < StopCache
				.getLastUpdate(false);
		if (v == textView) {
			// On focus gain, an InputScreen callback selects this item, and stale suggestions are
			// rebuilt.
			if (flag) {
				if (callback instanceof InputScreen)
					((InputScreen) callback).selectTabItem(this);
				if (needEquipmentCode)
					updateAdapter();
			}
		}
	}

	@Override
	public void onPositionChanged(int reason) {
		// Tells a TabbedScreen callback whether reason equals 2.
		if (callback instanceof TabbedScreen) {
			((TabbedScreen) callback).updateHeaderState(reason == 2);
		}
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	@Override
	public void onSuggestionClicked(CharSequence characters) {
		// Only type 3 takes the suggestion: it replaces the text and places the cursor at its end.
		if (inputType == 3) {
			textView.setText(characters);
			Selection.setSelection((Editable) textView.getText(),
					characters.length());
		}
	}

	@Override
	public void onResultsUpdated() {

	}

	public void setFocusNext(boolean focus) {
		focusNext = focus;

	}

	/**
	 * The text as typed, without the hint that getValue falls back to.
	 */
	public String getInputText() {
		return textView != null ? textView.getText().toString() : text;
	}

	/**
	 * Builds the input view anew after a change of orientation or keyboard, keeping the text.
	 */
	public void applyConfiguration(int orientation, int keyboardHidden) {
		// Non-location inputs first copy the typed text into text, so the setText below restores
		// it. Location inputs keep the stored text.
		if (!isLocationInput()) {
			text = getInputText();
		}
		setLongClickAction(longClickAction);
		setText(text);
	}

	public boolean hasTextFocus() {
		return textView.hasFocus();
	}

	public void clearTextFocus() {
		textView.clearFocus();
	}

}
