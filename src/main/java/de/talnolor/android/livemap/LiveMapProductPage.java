/*
 * Builds the live map's filter list from configuration keys and then reads and writes the list's
 * states as booleans, an integer mode and a bit mask of line options. The constructor decides once
 * which rows exist, so getters for a row that may be absent fall back to false, the configured
 * default or zero. In line mode, one checkbox per train category replaces the product rows
 * inherited from the superclass. apply stores a text key of the whole selection and notifies the
 * listener, and isPending compares the current key with that stored one.
 */
package de.talnolor.android.livemap;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.ChoiceBoxArea;
import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.Texts;
import de.talnolor.main.FlagChangeListener;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.ProductFilterPage;

import java.util.Iterator;
import java.util.Vector;

public class LiveMapProductPage extends ProductFilterPage {
    private CheckBoxArea netOverlay;
    private CheckBoxArea journeysWithoutRt;
    private Vector<CheckBoxArea> lineOptions;
    private CheckBoxArea option;
    private ChoiceBoxArea zugPosMode;
    private ActionListener changeListener;
    /**
     * Key from the last apply. It is null until then, so isPending is true before the first apply.
     */
    private String appliedSelection;

    public LiveMapProductPage(AppContext c, FlagChangeListener flagchangelistener, int i, ActionListener actionlistener, boolean flag) {
        super(c, flagchangelistener, i, actionlistener, flag);
        changeListener = actionlistener;
        Vector items = new Vector();
        // The overlay row exists only when an overlay URL is configured; otherwise netOverlay
        // stays null.
        if (talnolorContext.getController().hasKey("URL_LIVEMAP_OVERLAY")) {
            netOverlay = new CheckBoxArea(c, Texts.getText("PROD_STRECKENNETZ"), "", "0");
            netOverlay.setStyle("TA_PRODUCTS");
            items.add(netOverlay);
        }
        journeysWithoutRt = new CheckBoxArea(c, Texts.getText("PROD_LIVEMAP_JOUNEYS_WITHOUT_RT"), "", "0");
        journeysWithoutRt.setStyle("TA_PRODUCTS");
        // When the config value is "1", the row is left off the list but is still switched on.
        if (!"1".equals(c.getController().getConfig("NO_LIVEMAP_JOURNEYS_WITHOUT_RT_OPTION"))) {
            items.add(journeysWithoutRt);
        } else {
            journeysWithoutRt.setEnabledState(true);
        }

        if (talnolorContext.getController().hasKey("DEF_ZUGPOSMODE")) {

            Vector label = new Vector();
            Vector mode = new Vector();
            // Reads ZUGPOSMODE0, ZUGPOSMODE1 and so on, and stops at the first missing index, so a
            // gap in the numbering ends the list.
            for (int j = 0; talnolorContext.getController().hasKey("ZUGPOSMODE" + j); ++j) {
                String qq[];
                qq = TalnolorUtils.split(talnolorContext.getController().getConfig("ZUGPOSMODE" + j), ":");
                // Each entry has the form "mode:textkey", so "1:LABEL_KEY" gives the mode "1" and
                // the text for LABEL_KEY as its label. An entry that does not split into exactly
                // two parts is skipped.
                if (qq.length == 2) {
                    label.addElement(Texts.getText(qq[1]));
                    mode.addElement(qq[0]);
                } else {
                    System.out.print("ZUGPOSMODE-Eintrag in config.properties fehlerhaft");
                }
            }
            String zugposmode_labels[] = new String[label.size()];
            label.copyInto(zugposmode_labels);
            String zugposmode_modes[] = new String[mode.size()];
            mode.copyInto(zugposmode_modes);
            // Labels and modes stay aligned by index because both vectors only grow together.
            // DEF_ZUGPOSMODE is the mode selected at the start.
            zugPosMode = new ChoiceBoxArea(talnolorContext, Texts.getText("ZUGPOS_DATENGRUNDLAGE"), "", zugposmode_labels, zugposmode_modes, talnolorContext.getController().getConfig("DEF_ZUGPOSMODE"), this);
            zugPosMode.setStyle("TA_PRODUCTS");

            items.add(zugPosMode);
        }

        ListItem listitem = new ListItem(c, "");
        listitem.setSelection("no select");
        listitem.setStyle("TA_SEPARATOR");
        items.add(listitem);

        // In line mode there is one checkbox per train category, in the provider's order, and that
        // order fixes each box's bit in the line options mask.
        if (talnolorContext.getController().activateLineLiveMaps()) {
            lineOptions = new Vector<CheckBoxArea>();

            Iterator trains = TrainProvider.getInstance(talnolorContext).getCategories();
            while (trains.hasNext()) {
                TrainCategory categories = (TrainCategory) trains.next();
                CheckBoxArea checkBox = new CheckBoxArea(talnolorContext, categories.getName(), "", "0");
                checkBox.setTextIcon(new CachedImage(talnolorContext, "haf_linelivemaptrainicons", categories.getName()));
                checkBox.setStyle("TA_PRODUCTS");
                items.add(checkBox);
                lineOptions.add(checkBox);
            }
        } else {
            // Otherwise the product rows inherited from the superclass are shown, each with the
            // product icon at the same index.
            for (int j = 0; j < vehicleItems.size(); j++) {
                items.addElement(vehicleItems.elementAt(j));
            }

            for (int j = 0; j < vehicleItems.size(); j++) {
                CheckBoxArea checkBox = (CheckBoxArea) vehicleItems.elementAt(j);
                checkBox.setTextIcon(new CachedImage(talnolorContext, "haf_products", TrainProvider.getInstance(talnolorContext).getProductImageName(j), false));

                // products not shown on the live map are marked with an asterisk
                if (!TrainProvider.getInstance(c).isProductShown(j)) {
                    checkBox.setTitle(checkBox.getTitles()[0] + " *");
                }
            }

        }

        // The asterisk footnote is added only in product mode, the only mode where rows get an
        // asterisk.
        if (!talnolorContext.getController().activateLineLiveMaps()) {
	        listitem = new ListItem(c, "");
	        listitem.setSelection("no select");
	        listitem.setStyle("TA_SEPARATOR");
	        items.add(listitem);

	        listitem = new ListItem(c, "* " + Texts.getText("PROD_LIVEMAP_NOTVISIBLE"));
	        listitem.setSelection("no select");
	        listitem.setStyle("TA_SEPARATOR");
	        listitem.setDescriptions(new String[] {" L"});
	        items.add(listitem);
        }

        // showTabs receives every row at once, so all rows must be added before this point.
        ListItem tabs[] = new ListItem[items.size()];
        items.copyInto(tabs);
        showTabs(tabs);
    }

    public void setJourneysWithoutRt(boolean flag) {
        journeysWithoutRt.setEnabledState(flag);
    }

    public boolean isJourneysWithoutRt() {
        // A box counts as set when element 1 of its String[] tag is "1".
        return (((String[]) journeysWithoutRt.getTag())[1]).equals("1");
    }

	public void setZugPosMode(int z) {
		if (zugPosMode != null)
			zugPosMode.setTag("" + z);
	}

	public int getZugPosMode() {
		if (zugPosMode != null) {
			try {
				// The mode is stored in the tag as decimal text. If it cannot be parsed, the
				// default below is used.
				return Integer.parseInt((String) zugPosMode.getTag());
			} catch (Exception e) {
			}
		}
		// Without a choice box or a parsable tag, DEF_ZUGPOSMODE is returned, or 0 when that key
		// is absent.
		return talnolorContext.getController().hasKey("DEF_ZUGPOSMODE") ? Integer.parseInt(talnolorContext.getController().getConfig("DEF_ZUGPOSMODE")) : 0;
	}

    public void setNetOverlay(boolean flag) {
        if (netOverlay != null) {
            netOverlay.setEnabledState(flag);
        }
    }

    public boolean isNetOverlay() {
        return netOverlay != null ? (((String[]) netOverlay.getTag())[1]).equals("1") : false;
    }

    public void setOption(boolean flag) {
        if (option != null) {
            option.setEnabledState(flag);
        }
    }

    public boolean isOption() {
        return option == null ? false : (((String[]) option.getTag())[1]).equals("1");
    }

    // each bit of the mask selects one line option, in list order
    public void setLineOptions(long l) {
        if (lineOptions != null) {
            // Example: l = 5 (binary 101) sets the first and third boxes and clears the second.
            long idx = 1;
            for (int i = 0; i < lineOptions.size(); i++) {
                lineOptions.elementAt(i).setEnabledState((l & idx) == idx);
                idx *= 2;
            }
        }
    }

    public long getLineOptions() {
        long bits = 0;
        if (lineOptions != null) {
            // This is the inverse of setLineOptions: with the first and third boxes set, the
            // result is 1 + 4 = 5. With no line options the result is 0.
            long idx = 1;
            for (int i = 0; i < lineOptions.size(); i++) {
                if (((String[])lineOptions.elementAt(i).getTag())[1].equals("1")) {
                    bits += idx;
                }
                idx *= 2;
            }
        }
        return bits;
    }

    /**
     * True when the selection differs from the one last handed on by apply.
     */
    public boolean isPending() {
        return !selectionKey().equals(appliedSelection);
    }

    /**
     * Hands the selection to the change listener, as a change of a product row does.
     */
    public void apply() {
        // The key is stored before the listener runs, so isPending already reads false inside the
        // callback.
        appliedSelection = selectionKey();
        if (changeListener != null) {
            changeListener.onCommand(emptyCommand, this);
        }
    }

    private String selectionKey() {
        // A change to the product code or to any single option gives a different key, so only
        // states included here count toward isPending.
        return getProductCode() + ":" + isJourneysWithoutRt() + ":" + getZugPosMode() + ":" + isNetOverlay() + ":" + isOption() + ":" + getLineOptions();
    }
}
