/*
 * Shows a product filter screen on which the user picks line options as radio items and vehicle
 * options as checkboxes, all built from numbered configuration entries. The constructor builds the
 * rows and then restores the earlier choice from the "ConnectionRequest" record store, or from
 * configured defaults. Menu commands go through onCommand. Reset and filter rows rewrite the
 * checkbox states through restoreSelection. Accept merges the per-item bit masks into one product
 * string with buildSelectionStrings, can store it together with the flag and mask strings, and
 * notifies the result callback. The summary texts, both for this screen and for a stored request,
 * use the shorter of a positive and a negative product list.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.RadioOption;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.TabbedScreen;

import java.util.Vector;

public class ProductFilterPage extends TabbedScreen implements ActionListener {
	/**
	 * Checkbox rows from "V" entries, in config order. Their position in this vector is the index
	 * that the selection code and the flag string use.
	 */
	protected Vector vehicleItems;
	/**
	 * Radio rows from "L" entries. The vector is handed to each RadioOption as its group, and the
	 * code treats a non-null tag on a RadioOption as selected.
	 */
	private Vector lineItems;
	private FlagChangeListener resultCallback;
	/**
	 * Gets emptyCommand each time a filter row or checkbox row is activated, so the caller can
	 * react to the live selection.
	 */
	private ActionListener changeListener;
	/**
	 * When true, accepting writes prod, mask and flag to the record store, and an extra info row
	 * is shown.
	 */
	private boolean saveToRequest;
	private int resultCode;
	private Command resetButton = new Command(de.talnolor.framework.Texts.getText("CNF_RESET"), Command.DEFAULT_TYPE, 2);
	private Command acceptButton = new Command(de.talnolor.framework.Texts.getText("ACCEPT"), Command.DEFAULT_TYPE, 1);

	public ProductFilterPage(final AppContext context, final FlagChangeListener resultCallback, final int resultCode,
							 final ActionListener changeListener, final boolean saveToRequest) {
		super(context);

		this.resultCallback = resultCallback;
		this.changeListener = changeListener;
		this.saveToRequest = saveToRequest;
		this.resultCode = resultCode;

		setMenuListener(this);
		addMenuItem(okCommand);        // default button
		addMenuItem(backCommand);
		addMenuItem(acceptButton);
		addMenuItem(resetButton);

		final Vector items = new Vector();
		// Reads PRODFILTER0, PRODFILTER1 and so on until the first missing key. Each value is
		// "vehicles:textKey", and its first part is later passed to restoreSelection as the
		// checkbox pattern. Entries with fewer than two parts are skipped without ending the loop.
		for(int i = 0; talnolorContext.getController().hasKey("PRODFILTER" + i); i++) {
			final String[] s = TalnolorUtils.split(talnolorContext.getController().getConfig("PRODFILTER" + i), ":");
			if(s.length >= 2) {
				final ListItem item = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText(s[1]));
				item.setSelection("filter");
				item.setTag(s[0]);
				item.setStyle("TA_PRODFILTER");
				items.addElement(item);
			}
		}

		lineItems = new Vector();
		vehicleItems = new Vector();
		// PROD entries have the form "type:mask:textKey": L makes a radio row and V makes a
		// checkbox, while other types and short entries are ignored. For example, "V:0100:KEY"
		// gives a checkbox whose mask sets product position 1.
		for(int i = 0; talnolorContext.getController().hasKey("PROD" + i); i++) {
			final String[] s = TalnolorUtils.split(talnolorContext.getController().getConfig("PROD" + i), ":");
			if(s.length >= 3) {
				if(s[0].equals("L")) {
					final ListItem item = new RadioOption(talnolorContext, de.talnolor.framework.Texts.getText(s[2]), s[2],
														  s[1], "", lineItems);
					items.addElement(item);
				} else if(s[0].equals("V")) {
					final ListItem item = new CheckBoxArea(talnolorContext, de.talnolor.framework.Texts.getText(s[2]), s[2],
														   s[1]);
					item.setStyle("TA_PRODUCTS");
					vehicleItems.addElement(item);
					items.addElement(item);
				}
			}
		}

		//bereits gemachte Auswahl wiederherstellen
		final RecordStoreCache store = RecordStoreCache.getInstance(talnolorContext, "ConnectionRequest");
		// A missing or non-numeric stored "mask" leaves radio index 0.
		int selectedLineItem = 0;
		try {
			selectedLineItem = Integer.parseInt(store.getString("mask"));
		} catch(Exception e) {
		}
		String initialVehicles = "";
		// A stored flag string takes precedence over the configured default. With neither, the
		// empty pattern makes restoreSelection check every vehicle whose mask holds a '1'.
		if(store.contains("flag")) {
			initialVehicles = store.getString("flag");
		} else if(talnolorContext.getController().hasKey("PROD_DEF_ITEMS_KEY")) {
			initialVehicles = talnolorContext.getController().getConfig("PROD_DEF_ITEMS_KEY");
		}
		restoreSelection(selectedLineItem, initialVehicles);

		if(saveToRequest) {
			final ListItem item = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("CR_VWTEXT"));
			item.setSelection("no select");
			item.setExpandText(true);
			items.addElement(item);
		}

		final ListItem item = new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("ACCEPT"));
		item.setSelection("ok");
		item.setStyle("TA_BUTTON_RESET");
		// The accept row is left out only when DISABLE_ACCEPT_IN_OPTIONS is exactly "1".
		if(!"1".equals(talnolorContext.getController().getConfig("DISABLE_ACCEPT_IN_OPTIONS"))) {
			items.addElement(item);
		}

		// items in das ListItem-Array kopieren
		final ListItem[] _items = new ListItem[items.size()];
		items.copyInto(_items);
		showTabs(_items);
		setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState, de.talnolor.framework.Texts.getText("CR_PROD")));

	}

	// restore the user selection
	public void applySelectionCode(final String code) {
		// An empty code behaves exactly like the reset command.
		if(code.length() == 0) {
			//     		  reset selection
			onCommand(resetButton, this);
		} else {
			// i is the read offset into code. It becomes 2 only when the first pair was applied to
			// a radio row; otherwise every pair is read as a checkbox index.
			int i = 0;
			try {
				if(lineItems.size() > 0) {
					final RadioOption lineItem = (RadioOption) lineItems
							.elementAt(Integer.parseInt(code.substring(0, 2)));
					lineItem.setEnabledState(true);
					i = 2;
				}
			} catch(Exception e) {
			}
			// Clears every checked box first, so that only the listed indices end up checked.
			for(int ii = 0; ii < vehicleItems.size(); ii++) {
				final String[] tag = (String[]) ((CheckBoxArea) vehicleItems.elementAt(ii)).getTag();
				if(tag[1].equals("1")) {
					((CheckBoxArea) vehicleItems.elementAt(ii)).setEnabledState(false);
				}
			}
			// Example: "030105" with radio rows present turns on radio 3 and checks boxes 1 and 5.
			// A pair that isn't a number, or an index out of range, is skipped.
			for(; i < code.length(); i += 2) {
				try {
					final int j = Integer.parseInt(code.substring(i, i + 2));
					((CheckBoxArea) vehicleItems.elementAt(j)).setEnabledState(true);
				} catch(Exception ex) {
				}
			}
		}
	}

	// read the user selection
	public String getSelectionCode() {
		// Writes the format that applySelectionCode reads: two-digit indices of radios with a tag,
		// then of checked boxes. Example: radio 1 with boxes 0 and 12 gives "010012". Indices
		// above 99 would take three digits.
		int j = 0;
		final StringBuffer result = new StringBuffer();
		for(int i = 0; i < lineItems.size(); i++) {
			if(((RadioOption) lineItems.elementAt(i)).getTag() != null) {
				if(i <= 9) {
					result.append('0');
				}
				result.append(i);
			}
		}
		for(; j < vehicleItems.size(); j++) {
			final String[] tag = (String[]) ((CheckBoxArea) vehicleItems.elementAt(j)).getTag();
			if(tag[1].equals("1")) {
				if(j <= 9) {
					result.append('0');
				}
				result.append(j);
			}
		}
		return result.toString();
	}

	/***************************************************************************************************************
	 * Implementierung von ActionListener
	 **************************************************************************************************************/
	@Override
    public void onCommand(final Command cmd, final TalnolorFragment source) {
		// Leaving the screen saves the selection the same way accepting does.
		if(cmd == backCommand) {
			onCommand(acceptButton, source);
		} else if(cmd == resetButton) {
			// choose the default bits
			if(talnolorContext.getController().hasKey("PROD_DEF_ITEMS_KEY")) {
				// Reset puts back radio 0 and the configured default pattern, or the empty
				// pattern, which checks all boxes that have a mask bit.
				restoreSelection(0, talnolorContext.getController().getConfig("PROD_DEF_ITEMS_KEY"));
			} else {
				restoreSelection(0, "");
			}
			invalidateView();
		} else if((cmd == acceptButton) || ((cmd == okCommand) && (getCurrentTab().getSelection().equals("ok")))) {
			// Reached through the accept command, or through OK on the accept row whose selection
			// is "ok".
			final StringBuffer prod = new StringBuffer();
			final StringBuffer flags = new StringBuffer();
			final StringBuffer mask = new StringBuffer();
			buildSelectionStrings(prod, flags, mask);
			// The three strings are stored only for a request-bound screen; the callback below
			// runs either way.
			if(saveToRequest) {
				final RecordStoreCache store = RecordStoreCache.getInstance(talnolorContext, "ConnectionRequest");
				store.putString("prod", prod.toString());
				store.putString("mask", mask.toString());
				store.putString("flag", flags.toString());
			}
			if(resultCallback != null) {
				resultCallback.onToggle(true, resultCode);
			}
		} else if((cmd == okCommand) && (getCurrentTab().getSelection().equals("filter"))) {
			// apply the bits of the chosen filter
			restoreSelection(0, (String) getCurrentTab().getTag());
			// Listeners are told only after the filter pattern has changed the checkbox states.
			if(changeListener != null) {
				changeListener.onCommand(emptyCommand, this);
			}
			invalidateView();
		} else if((cmd == okCommand) && (getCurrentTab().getStyle().equals("TA_PRODUCTS"))) {
			if(changeListener != null) {
				changeListener.onCommand(emptyCommand, this);
			}
		}
	}

	/**
	 * Fills prod with product bits, flags with one '0'/'1' per checkbox, and mask with the index
	 * of the chosen radio.
	 */
	public void buildSelectionStrings(final StringBuffer prod, final StringBuffer flags, final StringBuffer mask) {
		int i = 0;

		// Each checked box ORs its mask into prod, for example "1000" and "0100" give "1100".
		for(int j = 0; j < vehicleItems.size(); j++) {
			final String[] tag = (String[]) ((CheckBoxArea) vehicleItems.elementAt(j)).getTag();
			if(tag[1].equals("1")) {
				appendMask(prod, tag[0], '1');
				flags.append("1");
			} else {
				flags.append("0");
			}
		}
		// Only the first radio with a tag counts. Merging with '0' clears each position where its
		// mask holds '0' or is shorter than prod: prod "1100" with line mask "10" becomes "1000".
		for(; i < lineItems.size(); i++) {
			if(((RadioOption) lineItems.elementAt(i)).getTag() != null) {
				appendMask(prod, (String) ((RadioOption) lineItems.elementAt(i)).getTag(), '0');
				mask.append(Integer.toString(i));
				break;
			}
		}
		// PROD_FIL forces extra '1' bits. The empty-string branch only pads and leaves prod
		// unchanged.
		if(talnolorContext.getController().hasKey("PROD_FIL")) {
			appendMask(prod, talnolorContext.getController().getConfig("PROD_FIL"), '1');
		} else {
			appendMask(prod, "", '1');
		}
	}

	@Override
	public String toString() { //Overwrite this method to offer a text describing the selection on this tab
		// The negative wording is used only when it is shorter and not empty.
		final String text1 = describeSelection(true);
		final String text2 = describeSelection(false);
		if((text2.length() < text1.length()) && (text2.length() > 0)) {
			return text2;
		} else {
			return text1;
		}
	}

	// get a summary text
	private String describeSelection(final boolean posText) {
		// With posText true it lists the selected rows, otherwise the unselected ones, naming each
		// by the text for its selection key.
		final StringBuffer result = new StringBuffer();
		int count = 0;
		// Arten
		for(int i = 0; i < lineItems.size(); i++) {
			final RadioOption item = ((RadioOption) lineItems.elementAt(i));
			if((item.getTag() != null && posText) || (item.getTag() == null && !posText)) {
				if(result.length() > 0) {
					result.append(", ");
				}
				result.append(de.talnolor.framework.Texts.getText(item.getSelection()));
				count++;
			}
		}
		// Verkehrsmittel
		for(int i = 0; i < vehicleItems.size(); i++) {
			final CheckBoxArea item = (CheckBoxArea) vehicleItems.elementAt(i);
			if((((String[]) item.getTag())[1].equals("1") && posText) || (((String[]) item.getTag())[1].equals("0")
																		  && !posText)) {
				if(result.length() > 0) {
					result.append(", ");
				}
				result.append(de.talnolor.framework.Texts.getText(item.getSelection()));
				count++;
			}
		}
		// No match gives the no-products or all-products text, depending on the polarity.
		if(count == 0) {
			result.setLength(0);
			result.append(posText ? de.talnolor.framework.Texts.getText("AB_AN_NO_PRODUCTS") : de.talnolor.framework
					.Texts.getText("AB_AN_ALL_PRODUCTS"));
		} else if(count == (lineItems.size() + vehicleItems.size())) {
			result.setLength(0);
			result.append(posText ? de.talnolor.framework.Texts.getText("AB_AN_ALL_PRODUCTS") : de.talnolor.framework
					.Texts.getText("AB_AN_NO_PRODUCTS"));
		} else {
			// A partial list gets the NUR or KEIN prefix.
			result.insert(0, de.talnolor.framework.Texts.getText(posText ? "AB_AN_NUR" : "AB_AN_KEIN") + " ");
		}
		return result.toString();
	}

	public void restoreSelection(final int lineitem, final String initialVehicles) {
		final RecordStoreCache store = RecordStoreCache.getInstance(talnolorContext, "ConnectionRequest");

		// lineitem must be a valid radio index whenever radio rows exist.
		if(lineItems.size() > 0) {
			((RadioOption) lineItems.elementAt(lineitem)).setEnabledState(true);
		}

		for(int i = 0; i < vehicleItems.size(); i++) {
			final String s = ((String[]) ((CheckBoxArea) vehicleItems.elementAt(i)).getTag())[0];
			// A box is checked when the first '1' of its mask lies beyond the pattern or falls on
			// a '1' in it. Mask "0010" with pattern "10" is checked; with pattern "1101" it is
			// unchecked if it was checked.
			if((s.indexOf("1") >= initialVehicles.length()) || (initialVehicles.charAt(s.indexOf("1")) == '1')) {
				((CheckBoxArea) vehicleItems.elementAt(i)).setEnabledState(true);
			} else {
				if(((String[]) ((CheckBoxArea) vehicleItems.elementAt(i)).getTag())[1].equals("1")) {
					((CheckBoxArea) vehicleItems.elementAt(i)).setEnabledState(false);
				}
			}
		}

	}

	// merges newmask into maskstring: both are padded with '0' to equal length,
	// then every position where newmask holds filler is set to filler
	public void appendMask(final StringBuffer maskstring, final String newmask, final char filler) {
		// Example: maskstring "10", newmask "0011" and filler '1' give "1011".
		final StringBuffer mask = new StringBuffer(newmask);
		for(int i = maskstring.length(); i < mask.length(); i++) {
			maskstring.append('0');
		}
		for(int i = mask.length(); i < maskstring.length(); i++) {
			mask.append('0');
		}
		for(int i = 0; i < maskstring.length(); i++) {
			if(mask.charAt(i) == filler) {
				maskstring.setCharAt(i, filler);
			}
		}
	}

	/**
	 * Liefert die Produkt-Bitfolge der aktuellen Auswahl.
	 * @return eine Zeichenkette aus '0' und '1', ein Zeichen je Produktposition
	 */
	public String getProductCode() {
		// Keeps only the product bits and drops the flag and mask strings.
		final StringBuffer prod = new StringBuffer();
		buildSelectionStrings(prod, new StringBuffer(), new StringBuffer());
		return prod.toString();
	}

	/**
	 * Hilfsfunktion, um NurAn/KeinAn zu generieren unter Beachtung des uebergebenen Requests
	 * @param context Application context
	 * @param req Connection request
	 * @return die kuerzere der positiven und negativen Formulierung
	 */
	public static String summarizeProducts(final AppContext context, final ConnectionRequest req) {
		// Works like toString, but for a stored request instead of the live rows.
		final String textPositive = buildSummary(context, req, true);
		final String textNegative = buildSummary(context, req, false);
		if((textNegative.length() < textPositive.length()) && (textNegative.length() > 0)) {
			return textNegative;
		} else {
			return textPositive;
		}
	}

	// builds the positive or negative product description for the given request
	private static String buildSummary(final AppContext context, final ConnectionRequest req,
									   final boolean posText) {
		final String productCode = req.getProducts();
		String info;
		// A null or empty code, or a code equal to the default for its request type, gives an
		// empty text. VERB_DEF counts as the default only when no VERB_DEF_RESET key exists.
		if(productCode == null) {
			info = "";
		} else if(productCode.equals("")) {
			info = "";
		} else if((req.getType() == 0) && (productCode.equals(context.getController().getConfig("VERB_DEF"))) && !(context.getController()
				.hasKey("VERB_DEF_RESET"))) {
			info = "";
		} else if((req.getType() == 0) && (productCode.equals(context.getController().getConfig("VERB_DEF_RESET")))) {
			info = "";
		} else if((req.getType() == 1) && (productCode.equals(context.getController().getConfig("ANAB_DEF")))) {
			info = "";
		} else {
			final StringBuffer result = new StringBuffer();
			int count = 0;
			// Reads the V entries straight from the configuration and ignores radio entries.
			for(int i = 0; context.getController().hasKey("PROD" + i); i++) {
				final String[] s = TalnolorUtils.split(context.getController().getConfig("PROD" + i), ":");
				if(s.length >= 3 && s[0].equals("V")) {
					boolean selected = ProductFilterPage.isCompatible(s[1], productCode);
					// The negative text lists the products that fail the compatibility test.
					if(!posText) {
						if(selected) {
							selected = false;
						} else {
							selected = true;
						}
					}
					if(selected) {
						if(result.length() > 0) {
							result.append(", ");
						}
						result.append(de.talnolor.framework.Texts.getText(s[2]));
						count++;
					}
				}
			}
			// Only a count of zero gets whole-set text; any other count gets the prefix.
			if(count == 0) {
				result.setLength(0);
				result.append(posText ? de.talnolor.framework.Texts.getText("AB_AN_NO_PRODUCTS") : de.talnolor.framework
						.Texts.getText("AB_AN_ALL_PRODUCTS"));
			} else {
				result.insert(0, de.talnolor.framework.Texts.getText(posText ? "AB_AN_NUR" : "AB_AN_KEIN") + " ");
			}
			info = result.toString();
		}
		return info;
	}

	// Hilfsfunktion fuer buildSummary
	// return false wenn an einer gemeinsamen Position mask '1' und data '0' enthaelt
	private static boolean isCompatible(final String mask, final String data) {
		boolean contains = true;
		// Only the overlapping length is compared: mask "0110" against data "011" is compatible,
		// and mask "01" against data "00" is not.
		for(int i = 0; i < mask.length() && i < data.length(); i++) {
			if((mask.charAt(i) == '1') && (data.charAt(i) == '0')) {
				contains = false;
			}
		}
		return contains;
	}
}
