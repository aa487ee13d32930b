/*
 * A list row that shows or hides a group of child rows. The constructor restyles default-styled
 * children as group members and then calls updateButtons. updateButtons derives the row's style,
 * title and expand or collapse icon from the expanded flag, and sets each child's visibility to
 * match. setEnabledState is the toggle entry point and calls updateButtons again.
 */
package de.talnolor.framework;

import java.util.Vector;

public class ExpandableItem extends ListItem {
    private Vector<ListItem> items;
    private boolean expanded = false;
    private String expandedLabel = "", collapsedLabel = "";

    /**
     * The label handed to super is replaced by updateButtons: when expanded the title becomes
     * collapsedLabel, when collapsed it becomes expandedLabel.
     */
    public ExpandableItem(AppContext talnolorContext, String expandedLabel, String collapsedLabel, boolean enabled, Vector<ListItem> items) {
        super(talnolorContext, enabled ? expandedLabel : collapsedLabel);
        this.expandedLabel = expandedLabel;
        this.collapsedLabel = collapsedLabel;
        this.expanded = enabled;
        setItems(items);
        updateButtons(expanded);
    }

    public ExpandableItem(AppContext talnolorContext, boolean enabled, Vector<ListItem> items) {
        this(talnolorContext, Texts.getText("CR_MORE"), Texts.getText("CR_LESS"), enabled, items);
    }

    /**
     * Only children whose style is "default" are restyled, so children with their own style keep
     * it. The last child gets TA_EXPANDABLE_LAST and all earlier ones get TA_EXPANDABLE_MEMBER.
     * The vector must not be null, because size() is called on it.
     */
    private void setItems(Vector<ListItem> items) {
        this.items = items;
        for (int i = 0; i < this.items.size(); i++) {
            ListItem listItem = this.items.get(i);

            if (listItem.getStyle().equals("default")) {
                if (i == this.items.size() - 1)
                    listItem.setStyle("TA_EXPANDABLE_LAST");
                else
                    listItem.setStyle("TA_EXPANDABLE_MEMBER");
            }
        }
    }

    @Override
    public void setEnabledState(boolean enabled) {
        // true always expands, while false flips the current state. For example, a collapsed row
        // receiving setEnabledState(false) becomes expanded.
        if (enabled)
            expanded = enabled;
        else
            expanded = !expanded;

        updateButtons(expanded);
    }

    private void updateButtons(boolean enabled) {
        CachedImage bigButtons;
        CachedImage smallButtons;

        // Expanded shows the COLLAPSE icons and the collapsedLabel title; collapsed shows EXPAND
        // with expandedLabel.
        if (this.expanded) {
            setStyle("TA_EXPANDABLE_TOP");
            setTitle(collapsedLabel);
            bigButtons = new CachedImage(host, "haf_buttons", "COLLAPSE");
            smallButtons = new CachedImage(host, "haf_buttons_s", "COLLAPSE");
        } else {
            setStyle("TA_EXPANDABLE");
            setTitle(expandedLabel);
            bigButtons = new CachedImage(host, "haf_buttons", "EXPAND");
            smallButtons = new CachedImage(host, "haf_buttons_s", "EXPAND");
        }

        this.setIconSet(new CachedImage[]{bigButtons}, new CachedImage[]{smallButtons}, new int[]{Integer.MAX_VALUE});

        // Children are shown exactly while the row is expanded.
        for (int i = 0; i < items.size(); i++)
            items.elementAt(i).setVisible(expanded);
    }

    public boolean isExpanded() {
        return expanded;
    }
}
