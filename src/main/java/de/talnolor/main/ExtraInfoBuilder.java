/*
 * Rates each connection's ratio on a five-step scale against the lowest and highest non-negative
 * ratio of the scanned connections, and turns it into a short text, an icon and a detail list row.
 * The range is computed only in the constructor by scanning the model's routes, once per expanded
 * request type when such types are configured. A negative ratio means no value: hasValue is then
 * false and the text, icon and list-row methods return null.
 */
package de.talnolor.main;

import de.talnolor.framework.CachedImage;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.Texts;

import java.text.NumberFormat;

/**
 * Liefert Öko-Informationen (Kurztext, Symbol und Listenzeile) zu den
 * Verbindungen, eingestuft relativ zum Wertebereich aller Verbindungen.
 */
public class ExtraInfoBuilder {
    final ConnectionOverview controller;
    private double minValue, maxValue;

    public ExtraInfoBuilder(ConnectionOverview controller) {
        this.controller = controller;
        minValue = Double.MAX_VALUE;
        maxValue = 0;
        updateRange();
    }

    /**
     * Switches the model's current name to each expanded request type so that scanRange sees that
     * type's routes, then restores the saved name. The name used is the first element of that
     * type's config value split at ':'.
     */
    private void updateRange() {
        minValue = Double.MAX_VALUE;
        maxValue = 0;
        if (controller.talnolorContext.getController().hasKey("REQTYPE0")) {
            String sTmp = controller.connectionModel.getCurrentName();
            for (int i = 0; controller.talnolorContext.getController().hasKey("REQTYPE" + i); i++)
                if (controller.expandedGroups[i]) {
                    controller.connectionModel.setCurrentName(TalnolorUtils.split(controller.talnolorContext
                                    .getController().getConfig("REQTYPE" + i),
                            ":")[0]);
                    scanRange();
                }
            controller.connectionModel.setCurrentName(sTmp);
        } else
            scanRange();
        // Keeps the range at least half of minValue wide, e.g. min 2 and max 2.5 become min 2 and
        // max 3; with no usable ratio minValue stays Double.MAX_VALUE and maxValue becomes
        // infinite.
        if (maxValue < minValue * 1.5)
            maxValue = minValue * 1.5;

    }

    private void scanRange() {
        for (int i = 0; i < controller.connectionModel.getRouteCount(); i++) {
            double ratio = controller.connectionModel.getRouteAt(i).getRatio();
            if (ratio < 0) {
                continue;
            }
            if (ratio < minValue)
                minValue = ratio;
            if (ratio > maxValue)
                maxValue = ratio;
        }
    }

    /**
     * For ratios within the range this yields 20, 40, 60, 80 or 100, higher nearer minValue. With
     * min 2 and max 4: ratio 2 gives d 1 and 100, ratio 2.5 gives d 0.75, ceil 3.75 = 4 and 80,
     * ratio 3 gives d 0.5, floor 3.5 = 3 and 60, ratio 4 gives d 0 and 20.
     */
    private int ecoLevel(double ratio) {
        // Min equals max only when all ratios were 0; d is then fixed at 1, giving level 100.
        double d = minValue >= maxValue ? 1
                : (maxValue - ratio) / (maxValue - minValue);
        long l = d > 0.5 ? (long) Math.ceil(d * 5) : (long) Math.floor(1 + d * 5);
        return (int) (l * 100 / 5);
    }

    private String formatValue(JourneySections routeAt) {
        // Formats in the default locale with at most two fraction digits.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        return nf.format(routeAt.getRatio());
    }


    public boolean hasValue(JourneySections routeAt) {
        return routeAt.getRatio() >= 0;
    }

    public String getShortInfo(JourneySections routeAt) {
        if (!hasValue(routeAt))
            return null;
        return Texts.getText("VAO_ECO_INFO_SHORT", formatValue(routeAt));
    }

    public CachedImage getEcoIcon(JourneySections routeAt) {
        double ratio = routeAt.getRatio();
        // The image name is ECO followed by the level, e.g. ECO80.
        return ratio < 0 ? null : new CachedImage(controller.talnolorContext,
                "haf_eco",
                "ECO" + ecoLevel(ratio), 5, false);

    }

    public ListItem getDetailItem(JourneySections routeAt) {
        if (!hasValue(routeAt))
            return null;
        ListItem item = new ListItem(controller.talnolorContext,
                Texts.getText("VAO_ECO_INFO_LONG", formatValue(routeAt)));
        item.setDescriptions(new String[]{" L"});
        item.setSelection("no select");
        item.setStyle("TA_LIST_INFO");
        item.setIcon(getEcoIcon(routeAt));
        return item;

    }

}
