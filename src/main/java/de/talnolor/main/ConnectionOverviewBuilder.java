/*
 * Builds one overview list entry for a single connection: a header item, either a compact
 * TrainLineItem or a detailed column ListItem, whose children are panels gathered in order in the
 * panels Vector. build() resets the per-call state and runs computeBounds() first, because both
 * header builders and the later rows read firstIndex, lastIndex, firstTime and lastTime.
 * addStopRow() fills the parallel Vectors labels, labelLayouts, labelColors, icons and
 * iconIndices, which only addStopTable() reads. startWalkMinutes and endWalkMinutes carry walk
 * durations from addStopRow() to addEndpointRows(). The caller's shownFlags array is written
 * whenever a sot icon set is attached, so the caller can see which sot values were shown.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.JourneyOverviewArea;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.Styles;
import de.talnolor.framework.Texts;
import de.talnolor.framework.TrainLineItem;

import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Klasse, die ListItems fuer JourneyOverview erzeugt
 *
 */
class ConnectionOverviewBuilder {

    /**
     * Texts of the stop table cells; labels, labelLayouts and labelColors grow together, one entry
     * per cell at the same position.
     */
    private Vector labels;
    private Vector labelLayouts;
    /**
     * Holds boxed Integer colour values, which addStopTable() casts back to int.
     */
    private Vector labelColors;
    private Vector icons;
    /**
     * For each entry in icons, the number of cells in labelLayouts at the moment the icon was
     * added.
     */
    private Vector iconIndices;
    /**
     * Child rows of the header item, in display order; build() turns it into the children array.
     */
    private Vector panels;
    /**
     * Index of the first and last shown section, and their time deviations in minutes;
     * Integer.MIN_VALUE in firstTime or lastTime means no deviation is known.
     */
    private int firstIndex, firstTime, lastIndex, lastTime;
    /**
     * Stays -1 unless the leading run of type-1 sections contains an unreachable stop; then it
     * holds their summed getTrackNumber values.
     */
    private int startWalkMinutes = -1;
    /**
     * Same rule as startWalkMinutes, for the trailing run of type-1 sections.
     */
    private int endWalkMinutes = -1;

    private AppContext context;
    private RouteSet journey;
    private JourneySections connection;
    private Vector departureNames;
    private Vector arrivalNames;
    private boolean showJourneyEnds;
    private boolean showAlternatives;
    private int index; //Index in departureNames / arrivalNames
    private ExtraInfoBuilder extraInfoProvider;
    private boolean[] shownFlags; //markiert, welche sot-Icons angezeigt wurden


    /**
     * Stores the given references as they are; departureNames and arrivalNames must hold a String
     * at position index for addEndpointRows().
     */
    public ConnectionOverviewBuilder(AppContext context, RouteSet journey, JourneySections connection,
                                     Vector departureNames, Vector arrivalNames, boolean showJourneyEnds, boolean showAlternatives,
                                     int index, ExtraInfoBuilder extraInfoProvider, boolean[] shownFlags) {
        this.context = context;
        this.journey = journey;
        this.connection = connection;
        this.departureNames = departureNames;
        this.arrivalNames = arrivalNames;
        this.showJourneyEnds = showJourneyEnds;
        this.showAlternatives = showAlternatives;
        this.index = index;
        this.extraInfoProvider = extraInfoProvider;
        this.shownFlags = shownFlags;
    }



    /**
     * Returns the header item with all panels attached; the Vectors and walk minutes are reset
     * here, so one builder can be built more than once.
     */
    public ListItem build() {
        //Vectoren zur Aufnahme der Items initialisieren
        panels = new Vector();
        labels = new Vector();
        labelLayouts = new Vector();
        labelColors = new Vector();
        icons = new Vector();
        iconIndices = new Vector();
        startWalkMinutes=-1;
        endWalkMinutes=-1;

        // Must run before either header builder, since both read the bounds and deviations it
        // sets.
        computeBounds();

        ListItem journeyLineLabel;
        // The compact header is a TrainLineItem; the detailed one is a column ListItem using
        // ConnectionOverview.columnTemplates.
        if (context.getController().useSimpleDescriptionLine()) journeyLineLabel = buildCompactPanel();
        else journeyLineLabel = buildDetailedPanel();

        // runt \u00fcber alle Verbindungsbestandteile (Bahnhoefe / Fuss)
        boolean ok = true;
        // Stops early once addStopRow() returns false, which only happens when a product image
        // throws; the remaining sections then add no cells.
        for (int i=0 ; i < connection.getSize() && ok ; ++i) ok = addStopRow(i);

        // anzuzeigende Elemente in Zeile einbauen - Zeit- oder Stationsliste
        if (ConnectionOverview.bargraphShown) addTimeline();
        else addStopTable();

        // Beschreibung des Start/Endpunktes
        if ( context.getController().showDepartureRow() ) addEndpointRow();
        else if ( showJourneyEnds ) addEndpointRows();

       // Verbindungsstatistiken - Umstiege, Dauer, Laenge
        if (  context.getController().useSimpleDescriptionLine() ) addSummary();

        // realtime status
        if (journey.getCurrentData()!=null) addRealtimeStatus();

        //Verweis auf wichtige Verbindungsattribute
        if(connection.isEnabled() && !"0".equals(context.getController().getConfig("OVERVIEW_SHOW_IMPORTANT_ATTR"))){
         	// Shown when the connection is enabled and the config value is anything other than
         	// "0", including when it is absent, because "0".equals(null) is false.
         	addSeeDetails();
        }

         // Verbindungsinfotexte
        addInfoTexts();

        // Panels in ein Array \u00fcberf\u00fchren
        ListItem panel_items[] = new ListItem[panels.size()];
        // Either addTimeline() or addStopTable() always adds one panel, so this array has at least
        // one element.
        panels.copyInto(panel_items);

        if (!context.getController().useSimpleDescriptionLine()) {
            // Only the last panel gets the bottom style in detailed mode, closing off the middle
            // rows.
            panel_items[panel_items.length - 1].setStyle("TA_CONNECTION_BOTTOM");
        }
        //ListItem mit den Panels f\u00fcllen und zur\u00fcckgeben
        journeyLineLabel.setChildren(panel_items);
        // The header item is returned with the panels as its children, not the panels themselves.
        return journeyLineLabel;
    }


    /* Suche nach erstem und letztem Transportelement.
       Vor diesem oder hinter diesem Element evtl. vorhandene Fussverbindungen
       m\u00fcssen dann \u00fcbersprungen werden */
    private void computeBounds() {
        // With walk sections skipped, moves forward to the first section of type 2; if there is
        // none, firstIndex ends equal to getSize().
        firstIndex = 0;
        while (context.getController().skipWalkSections() && firstIndex < connection.getSize() && connection.getType2(firstIndex) != 2) firstIndex++;
        // Integer.MIN_VALUE marks that no deviation is known, and the header builders test for
        // exactly this value.
        firstTime = Integer.MIN_VALUE;
        // A deviation is only read when connection.isEmpty() holds and the index is in range; a
        // negative getIndexAt result means there is no value.
        if (connection.isEmpty() && firstIndex < connection.getSize()) {
            int i = connection.getIndexAt(firstIndex, true);
            if (i >= 0) firstTime = TalnolorUtils.identity(TalnolorUtils.minutesDifference(i, connection.getTimeMinutes(firstIndex)));
        }

        // Mirrors the search above from the end; with no type-2 section and walks skipped,
        // lastIndex ends at -1.
        lastIndex = connection.getSize() - 1;
        while (context.getController().skipWalkSections() && lastIndex >= 0 && connection.getType2(lastIndex) != 2) lastIndex--;
        // Same sentinel as firstTime.
        lastTime = Integer.MIN_VALUE;
        if (connection.isEmpty() && lastIndex >= 0) {
            // The last side uses getIndexAt(..., false) and getTimeValue, while the first side
            // uses getIndexAt(..., true) and getTimeMinutes.
            int i = connection.getIndexAt(lastIndex, false);
            if (i >= 0) lastTime  = TalnolorUtils.identity(TalnolorUtils.minutesDifference(i, connection.getTimeValue(lastIndex)));
        }
    }

    /**
     * Six text slots: 0 and 1 hold the first clock and its offset, 2 and 3 stay null, and 4 and 5
     * hold the last clock and its offset.
     */
    private ListItem buildCompactPanel() {
        // Slots 1 and 5 stay empty strings when no deviation is known, so they still take part in
        // the layout.
        final String[] texts = {"", "", null,null,"", ""};
        // Each suffix is paired with the text in the same slot by setTextsAndSuffixes.
        final String[] suffixes = {"BL00:00", " L00", "  ", "  ", "BR00:00", " R+00"};
        // Only slots 1 and 5 are recoloured below, from the deviation via delayState.
        final int[] colors = {Styles.COLOR_LABEL, Styles.COLOR_LABEL, Styles.COLOR_LABEL, Styles.COLOR_LABEL, Styles.COLOR_LABEL, Styles.COLOR_LABEL};
        final int[] sizes = {Styles.SIZE_LABEL, Styles.SIZE_LABEL, Styles.SIZE_LABEL, Styles.SIZE_LABEL, Styles.SIZE_LABEL, Styles.SIZE_LABEL};

        // The item starts with an empty text and gets its content through the array setters below.
        final ListItem journeyLineLabel = new TrainLineItem(context, "");
        // Marked detached; the child panels are still attached later by build().
        journeyLineLabel.setDetached(true);

        // The first shown section's clock, using firstIndex from computeBounds().
        texts[0] = Texts.formatClockShort(connection.getTimeMinutes(firstIndex));
        if (firstTime != Integer.MIN_VALUE) {
            // The offset text is built from the planned minutes, the deviation and the section's
            // isMarked flag.
            texts[1] = TalnolorUtils.formatTimeOffset(connection.getTimeMinutes(firstIndex), firstTime, false, connection.isMarked(firstIndex));
            colors[1] = TalnolorUtils.delayState(firstTime);
        }

        // The last shown section's clock uses getTimeValue, matching the lastTime computation.
        texts[4] = Texts.formatClockShort(connection.getTimeValue(lastIndex));
        if (lastTime != Integer.MIN_VALUE) {
            texts[5] = TalnolorUtils.formatTimeOffset(connection.getTimeValue(lastIndex), lastTime, false, connection.isMarked(lastIndex));
            colors[5] = TalnolorUtils.delayState(lastTime);
        }
        ((TrainLineItem)journeyLineLabel).setHeightRef(new CachedImage(context, "haf_products","fuss", true));
        ((TrainLineItem)journeyLineLabel).setTextColors(colors);
        ((TrainLineItem)journeyLineLabel).setTextSizes(sizes);
        ((TrainLineItem)journeyLineLabel).setTextsAndSuffixes(texts, suffixes);

        // The result is used as a ListItem and gets its children in build().
        return journeyLineLabel;
    }


    /**
     * Fills up to seven columns: 0 first clock, 1 its offset, 2 last clock, 3 its offset, 4 count,
     * 5 formatted trip value; index 6 stays null.
     */
    private ListItem buildDetailedPanel() {
        // One colour per column for the first six; only entries 1 and 3 change, and only when a
        // deviation is known.
        int[] new_colors = {Styles.COLOR_SUMMARY, Styles.COLOR_SUMMARY, Styles.COLOR_SUMMARY,Styles.COLOR_SUMMARY,Styles.COLOR_SUMMARY,Styles.COLOR_SUMMARY};
        final String[] texts = new String[7];

        // Same first-clock logic as the compact header.
        texts[0] = Texts.formatClockShort(connection.getTimeMinutes(firstIndex));
        if (firstTime != Integer.MIN_VALUE) {
            texts[1] = TalnolorUtils.formatTimeOffset(connection.getTimeMinutes(firstIndex), firstTime, false, connection.isMarked(firstIndex));
            new_colors[1] = TalnolorUtils.delayState(firstTime);
        }else {
            // An empty string rather than null is set when no deviation is known.
            texts[1] = "";
        }


        // When an original connection exists and alternatives are shown, the first clock and its
        // offset are blanked; new_colors[1] keeps any value set above.
        if(journey.getSettings().getOriginalConnection()!=null && showAlternatives) {
            texts[0]="";
            texts[1]="";
        }

        // Last-clock logic, as in the compact header.
        texts[2] = Texts.formatClockShort(connection.getTimeValue(lastIndex));
        if (lastTime != Integer.MIN_VALUE){
            texts[3] = TalnolorUtils.formatTimeOffset(connection.getTimeValue(lastIndex), lastTime, false, connection.isMarked(lastIndex));
            new_colors[3] = TalnolorUtils.delayState(lastTime);
        }else {
            texts[3] = "";
        }

        // A count of 0 shows "-"; for example, 2 gives "2x".
        if (connection.getCountInfo() != 0 ) texts[4] = connection.getCountInfo() + "x";
        else texts[4] = "-";
        // The same getTripId value that addSummary() splits as hhmm is formatted here as a clock.
        texts[5] = Texts.formatClock(connection.getTripId(),true);

        // Style resource 1 and the colours are applied after the texts and column templates.
        final ListItem journeyLineLabel = new ListItem(context, null, texts, ConnectionOverview.columnTemplates);
        journeyLineLabel.setStyleRes(1);
        journeyLineLabel.setColors(new_colors);

        // The same sot block appears in addStopTable() and addTimeline(); in detailed mode the
        // header and the middle panel may both get the icons. sot must be a valid index into
        // shownFlags.
        if (journey.getSettings().isSot() && connection.isEmpty() && shownFlags != null) {
            int sot = JourneyConnection.getLowBits(connection.getOrder(-1));
            CachedImage[] sotImages = TalnolorUtils.sotChangeImages(context, sot, false);
            if (sotImages != null) {
	            // Marks this sot value as shown in the caller's array before the icons are
	            // attached.
	            shownFlags[sot] = true;
	            journeyLineLabel.setSecondaryIcons(sotImages);
            }
        }

        return journeyLineLabel;
    }


    //Spaltenweise anzuzeigende Infos (Uhrzeiten, etc.) in entsprechende Vectoren aufnehmen
    private boolean addStopRow(int i) {
        // Never changed here; false is only returned directly from the catch block below.
        boolean ok = true;
        // A type-1 section in the middle of the connection falls through to return true without
        // adding anything.
        if (connection.getType2(i) == 2 || (connection.getType2(i) == 1 && (i == 0 || i == connection.getSize() - 1))) {
            if (connection.getType2(i) == 1) {
                // Sum of getTrackNumber over the run of consecutive type-1 sections at this end.
                int time = 0;
                // Becomes 0 as soon as any section in the run is not reachable.
                int reach = 1;
                if (i == 0) {
                    // Walks forward from the start while sections are type 1. For example, two
                    // leading sections with values 3 and 4, one of them unreachable, give
                    // startWalkMinutes = 7.
                    for (int stop = 0 ; stop < connection.getSize() && connection.getType2(stop) == 1 ; ++stop) {
                        if (!connection.isReachable(stop)) reach = 0;
                        time += connection.getTrackNumber(stop);
                    }
                    // If every leading section is reachable, no cell and no icon is added for it.
                    if (reach == 1) return ok;
                    else startWalkMinutes = time;
                }
                else {
                    // Walks backward from the last section over the trailing run of type-1
                    // sections.
                    int stop = connection.getSize() - 1;
                    while (stop >= 0 && connection.getType2(stop) == 1) {
                        if (!connection.isReachable(stop)) reach = 0;
                        time += connection.getTrackNumber(stop);
                        --stop;
                    }
                    // As at the start: an all-reachable trailing run adds nothing, otherwise
                    // endWalkMinutes keeps the sum.
                    if (reach == 1) return ok;
                    else endWalkMinutes = time;
                }
            }

            // A type-1 section gets an icon only when walk sections are not skipped; type-2
            // sections always get one.
            if (!context.getController().skipWalkSections() || connection.getType2(i) != 1) {
                try {
                    // If this throws, the icon Vectors are reset below, so the table shows no
                    // icons but keeps the labels already added.
                    icons.addElement(TalnolorUtils.productImage(context, connection, i, true));
                } catch (Exception e) {
                    // Both icon Vectors are cleared together so they stay the same length.
                    icons = new Vector();
                    iconIndices = new Vector();
                    // Returning false ends the loop in build().
                    return false;
                }
                // Records the cell count before this section's label is added, so the icon points
                // at the position the next cell will take.
                iconIndices.addElement(new Integer(labelLayouts.size()));
                // A type-1 section adds no label when showDepartureRow() is true; its icon index
                // is still recorded.
                if (!context.getController().showDepartureRow() || connection.getType2(i) != 1) {
                    if (connection.getType2(i) == 2) {
                        // Builds "name / target"; the name is left empty when hasNoText holds, and
                        // a null target leaves just the name. For example, name "A" and target "B"
                        // give "A / B".
                        String firstWord = TalnolorUtils.hasNoText(context, connection, i) ? "" : connection.getCompactName(i);
                        String secondWord = connection.getTarget(i);
                        if (secondWord != null) firstWord = firstWord + " / " + secondWord;
                        labels.addElement(firstWord);
                        labelLayouts.addElement(" L");
                        labelColors.addElement(Styles.COLOR_LABEL);
                    }
                    else if (connection.getType2(i) == 1 && i == connection.getSize() - 1) {
                        // A trailing walk gets an empty cell so the icon index recorded above has
                        // a cell at that position.
                        labels.addElement( "");
                        labelLayouts.addElement(" L");
                        labelColors.addElement(Styles.COLOR_LABEL);
                    }
                    else if (connection.getType2(i) == 1 && i == 0) {
                        // For a leading walk, searches for the first type-2 section and shows its
                        // departure clock in place of the walk.
                        int mark = 0;
                        while (mark < connection.getSize() && connection.getType2(mark) != 2) mark++;
                        // With no type-2 section, no label is added, though the icon index was
                        // already recorded.
                        if (mark < connection.getSize()) {
                            labels.addElement(Texts.formatClockShort(connection.getTimeMinutes(mark)));
                            labelLayouts.addElement(" L");
                            labelColors.addElement(Styles.COLOR_LABEL);
                            // Computes the deviation the same way computeBounds() does, but for
                            // index mark.
                            int time = Integer.MIN_VALUE;
                            if (connection.isEmpty()) {
                                time = connection.getIndexAt(mark, true);
                                if (time >= 0) time = TalnolorUtils.identity(TalnolorUtils.minutesDifference(time, connection.getTimeMinutes(mark)));
                                else time = Integer.MIN_VALUE;
                            }
                            // An offset cell is added only when a deviation is known, so one
                            // leading walk adds one or two cells.
                            if (time != Integer.MIN_VALUE) {
                                labels.addElement(TalnolorUtils.formatTimeOffset(connection.getTimeMinutes(mark), time, false, connection.isMarked(mark)));
                                labelLayouts.addElement(" L");
                                labelColors.addElement(TalnolorUtils.delayState(time));
                            }
                        }
                    }
                }
            }
        }
        return ok;
    }


    // Zeile mit einer Tabelle zusammenstellen (Bahnh\u00f6fe/Uhrzeiten/Icons untereinander)
    private void addStopTable() {
        // Turns the parallel Vectors into arrays of matching length, one per cell.
        final String[] labelsArray = new String[labels.size()];
        labels.copyInto(labelsArray);

        final String[] labelLayoutsArray = new String[labelLayouts.size()];
        labelLayouts.copyInto(labelLayoutsArray);

        // Cell texts and their layout strings are passed together, position by position.
        final ListItem table = new ListItem(context, null, labelsArray, labelLayoutsArray);
        // The same selection value is used on every middle row built here.
        table.setSelection("alignundermainarea");
        if (!context.getController().useSimpleDescriptionLine()) table.setStyle("TA_CONNECTION_MIDDLE");
        final int[] colors = new int[labelColors.size()];
        // Unboxes each colour; every entry in labelColors was added as an int and boxed to
        // Integer.
        for (int i=0 ; i < labelColors.size() ; ++i) colors[i] = ((Integer)labelColors.elementAt(i)).intValue();
        table.setColors(colors);

        // Positions refer to cells in labelsArray, as recorded in addStopRow().
        final int[] iconIndicesArray = new int[iconIndices.size()];
        for (int i=0 ; i < iconIndices.size() ; ++i) iconIndicesArray[i] = ((Integer)(iconIndices.elementAt(i))).intValue();

        final CachedImage[] iconsArray = new CachedImage[icons.size()];
        icons.copyInto(iconsArray);
        // Icons and their cell positions are attached together; the second argument is null.
        table.setIconSet(iconsArray, null, iconIndicesArray);
        // All middle rows use small text.
        table.setSmallText(true);

        // Same sot icon block as in buildDetailedPanel().
        if(journey.getSettings().isSot() && connection.isEmpty() && shownFlags != null) {
            int sot = JourneyConnection.getLowBits(connection.getOrder(-1));
            CachedImage[] sotImages = TalnolorUtils.sotChangeImages(context, sot, false);
            if (sotImages != null) {
	            shownFlags[sot] = true;
	            table.setSecondaryIcons(sotImages);
            }
        }

        // Exactly one of this method and addTimeline() adds a panel in each build() call.
        panels.addElement(table);
    }

    // Zeile mit einer Bar zusammenstellen (Uhrzeiten/Icons/einer einzigen Symbolreihe wagrecht)
    private void addTimeline() {
        // total becomes the largest getTripId over all routes of the journey, read as hhmm and
        // converted to minutes. For example, 135 gives 1 * 60 + 35 = 95.
        int total = 0;
        for (int i=0 ; i < journey.getRouteCount() ; ++i) {
            int part = journey.getRouteAt(i).getTripId();
            // Whole hundreds are hours; the remainder below 100 is minutes.
            int minimum = part / 100;
            int overall = minimum * 60 + part % 100;
            if (total < overall) total = overall;
        }
        // The journey-wide maximum is passed with this connection, so every connection in the
        // journey gets the same total.
        final ListItem bargraph = new JourneyOverviewArea(context, connection, total);
        // The middle style is set only in detailed mode, as on the other middle rows.
        if (!context.getController().useSimpleDescriptionLine()) bargraph.setStyle("TA_CONNECTION_MIDDLE");
        bargraph.setSelection("alignundermainarea");
        // Same sot icon block as in buildDetailedPanel().
        if(journey.getSettings().isSot() && connection.isEmpty() && shownFlags != null) {
            int sot = JourneyConnection.getLowBits(connection.getOrder(-1));
            CachedImage[] sotImages = TalnolorUtils.sotChangeImages(context, sot, false);
            if (sotImages != null) {
	            shownFlags[sot] = true;
	            bargraph.setSecondaryIcons(sotImages);
            }
        }
        // Added in place of the stop table.
        panels.addElement(bargraph);
    }

    // Ankunft bzw. Abfahrt als Textzeile darstellen
    private void addEndpointRow() {
        // In alternative mode, shows three cells: the "ARRIVAL" text with section 0's clock, its
        // offset, and section 0's arrival name.
        if(journey.getSettings().getOriginalConnection()!=null && showAlternatives) {
            int[] colors = {Styles.COLOR_ENDPOINT, Styles.COLOR_ENDPOINT, Styles.COLOR_ENDPOINT};
            String[] texts = new String[3];
            texts[0]=Texts.getText("ARRIVAL") + " ";

            texts[0]=texts[0] + Texts.formatClockShort(connection.getTimeValue(0));

            int delay = Integer.MIN_VALUE;
            texts[1]="";
            // The third cell holds getArrival(0), and its column layout is "  " like the others.
            texts[2]=connection.getArrival(0);
            if( connection.isEmpty() ){

                // Uses getIndexAt(0, false) and getTimeValue(0); a negative index means no
                // deviation.
                delay = connection.getIndexAt(0, false);
                if(delay>=0)
                 {
                 delay=TalnolorUtils.identity(TalnolorUtils.minutesDifference(delay,connection.getTimeValue(0)));
                 }
                else
                 delay=Integer.MIN_VALUE;
            }
            // Any known deviation, including a negative one, fills the offset cell and its colour.
            if(delay != Integer.MIN_VALUE) {
                texts[1] = TalnolorUtils.formatTimeOffset(connection.getTimeValue(0), delay, false, false);
                colors[1] = TalnolorUtils.delayState(delay);

            }
            // Three cells with identical layouts, built the same way as the departure row below.
            ListItem destLabel = new ListItem(context, null, texts, new String[] {"  ","  ","  "});
            destLabel.setSelection("alignundermainarea");
            destLabel.setSmallText(true);
            destLabel.setColors(colors);
            if (!context.getController().useSimpleDescriptionLine()) destLabel.setStyle("TA_CONNECTION_MIDDLE");
            panels.addElement(destLabel);

        }else if (connection.getType2(0) != 2) {

        // Reached only when section 0 is not type 2; finds the first type-2 section and adds no
        // row when there is none.
        int depIndex = 0;
        while (depIndex < connection.getSize() && connection.getType2(depIndex) != 2) depIndex++;
        if (depIndex < connection.getSize()) {
            int[] colors = {Styles.COLOR_ENDPOINT, Styles.COLOR_ENDPOINT, Styles.COLOR_ENDPOINT};
            // Cells: the "DEPARTURE" text, an offset that may stay empty, and the time label of
            // the first type-2 section.
            String[] texts = {Texts.getText("DEPARTURE"), "",connection.getTimeLabel(depIndex)};
            // The clock is appended only when walk sections are not skipped and the first
            // section's minutes differ from the departure section's; for example, 600 versus 610
            // appends the clock of 610.
            if ( ! context.getController().skipWalkSections() && connection.getTimeMinutes(0) != connection.getTimeMinutes(depIndex) ) {
                texts[0] += (" "+Texts.formatClockShort(connection.getTimeMinutes(depIndex)));
                int minutes = Integer.MIN_VALUE;
                if (connection.isEmpty()) {
                    // Same deviation rule as in computeBounds(), applied at depIndex.
                    minutes = connection.getIndexAt(depIndex, true);
                    if (minutes >= 0) minutes = TalnolorUtils.identity(TalnolorUtils.minutesDifference(minutes, connection.getTimeMinutes(depIndex)));
                    else minutes = Integer.MIN_VALUE;
                }
                if (minutes != Integer.MIN_VALUE) {
                    texts[1] = TalnolorUtils.formatTimeOffset(connection.getTimeMinutes(depIndex), minutes, false, false);
                    colors[1] = TalnolorUtils.delayState(minutes);
                }
            }

            // Uses the same three-column layout as the alternative arrival row.
            final ListItem beginLabel = new ListItem(context, null, texts, new String[] {"  ","  ","  "});
            beginLabel.setSelection("alignundermainarea");
            beginLabel.setSmallText(true);
            beginLabel.setColors(colors);

            if (!context.getController().useSimpleDescriptionLine()) beginLabel.setStyle("TA_CONNECTION_MIDDLE");
            panels.addElement(beginLabel);
        }
        }
    }

    //Anfang und Ende k\u00f6nnen als Icon/Text/Fussmarkiendauer-Reihen dargestellt werden
    // ausser, es handelt sich um Alternative Connection und es wird in der Overview nur 1 Fahrtteil dargestellt
    private void addEndpointRows() {
        // Alternative mode replaces the start-walk row with a "continue journey" row and a
        // destination row for section 0.
        if(journey.getSettings().getOriginalConnection()!=null && showAlternatives) {
            // The second cell holds section 0's compact name, laid out with " B".
            String[] transferTexts = {Texts.getText("SOT_CONTINUEJOURNEY"),connection.getCompactName(0)};
            ListItem transferDepLabel = new ListItem(context, null, transferTexts, new String[] {"  "," B"});
            transferDepLabel.setSmallText(true);
            transferDepLabel.setSelection("alignundermainarea");
            if (!context.getController().useSimpleDescriptionLine()) transferDepLabel.setStyle("TA_CONNECTION_MIDDLE");
            panels.addElement(transferDepLabel);


            // destination label

            int[] colors = {Styles.COLOR_ENDPOINT, Styles.COLOR_ENDPOINT};
            // Only two cells: the arrival name, clock and label are joined into the first cell.
            String[] texts = new String[2];
            // The first cell ends up as the arrival name, " - ", the "ARRIVAL" text and section
            // 0's clock.
            texts[0]=connection.getArrival(0);
            texts[0]=texts[0]+ " - "+Texts.getText("ARRIVAL") + " ";
            texts[0]=texts[0] + Texts.formatClockShort(connection.getTimeValue(0));

            // Computed as in addEndpointRow(), from getIndexAt(0, false).
            int delay = Integer.MIN_VALUE;
            if( connection.isEmpty() ){

               delay = connection.getIndexAt(0, false);

               if(delay>=0)
                delay=TalnolorUtils.identity(TalnolorUtils.minutesDifference(delay,connection.getTimeValue(0)));
                else
                delay=Integer.MIN_VALUE;
            }

            // Left empty unless the deviation test below passes.
            texts[1]="";

            // Only a deviation of zero or more fills the offset cell; a negative value leaves it
            // empty.
            if (delay>=0){
                    // The offset text is built here from getTimeMinutes(0), while the deviation
                    // came from getTimeValue(0).
                    texts[1]=TalnolorUtils.formatTimeOffset(connection.getTimeMinutes(0), delay, false, false);
                    colors[1] = TalnolorUtils.delayState(delay);
            }
            // Two cells, matching the two texts above.
            ListItem destLabel = new ListItem(context, null, texts, new String[] {"  ","  "});
            destLabel.setSmallText(true);
            destLabel.setColors(colors);
            destLabel.setSelection("alignundermainarea");
            if (!context.getController().useSimpleDescriptionLine()) destLabel.setStyle("TA_CONNECTION_MIDDLE");
            panels.addElement(destLabel);

            }
        else {

        // start walk
            final String[] texts = {(String) departureNames.elementAt(index),""};
            // For example, startWalkMinutes 7 gives "7 " followed by the "OV_MIN" text; -1 leaves
            // the cell empty.
            if(startWalkMinutes>=0) {
                texts[1] = startWalkMinutes+" "+Texts.getText("OV_MIN");
            }
            // Uses the shared tab layout from ConnectionOverview.
            final ListItem transferDepLabel = new ListItem(context, null, texts, ConnectionOverview.tabLabels);
            transferDepLabel.setSmallText(true);
            // The walk icon is added only when a duration is shown; it comes from section 0.
            if(texts[1].length()!=0) {
                try {
                    // Index 1 places the icon at the second cell; a failed image load is ignored
                    // and the row is added without an icon.
                    transferDepLabel.setIconSet(new CachedImage[] {TalnolorUtils.productImage(context,connection,0,true)}, null, new int[] {1});
                } catch (Exception e) {
                }
            }
            transferDepLabel.setSelection("alignundermainarea");
            if (!context.getController().useSimpleDescriptionLine()) transferDepLabel.setStyle("TA_CONNECTION_MIDDLE");
            // This row is added whenever the alternative branch above is not taken.
            panels.addElement(transferDepLabel);
        }

        // end walk
        if (journey.getSettings().getOriginalConnection()==null || !showAlternatives || connection.getSize()!=1){
            // Uses the same index as the departure name.
            final String[] texts = { (String) arrivalNames.elementAt(index),""};

            // Filled only when addStopRow() found an unreachable stop in the trailing walk run.
            if(endWalkMinutes>=0) {
                texts[1] = endWalkMinutes+" "+Texts.getText("OV_MIN");
            }

            // Same tab layout as the start-walk row.
            final ListItem transferArrLabel = new ListItem(context, null, texts, ConnectionOverview.tabLabels);
            transferArrLabel.setSmallText(true);
            if(texts[1].length()!=0) {
                try {
                    // The icon comes from the last section, the end of the trailing walk.
                    transferArrLabel.setIconSet(new CachedImage[] {TalnolorUtils.productImage(context, connection,connection.getSize()-1,true)}, null, new int[] {1});
                } catch (Exception e) {
                }
            }

            // Laid out like the other middle rows.
            transferArrLabel.setSelection("alignundermainarea");
            if (!context.getController().useSimpleDescriptionLine()) transferArrLabel.setStyle("TA_CONNECTION_MIDDLE");
            panels.addElement(transferArrLabel);
        }
    }


    // insgesamt-Zeile eintragen (Umstiege/Fahrtdauer/Fahrtl\u00e4nge)
    private void addSummary() {
        // Dauer im Format hhmm
        final int hours = connection.getTripId() / 100;
        // getTripId is read as hhmm: 135 gives hours 1 and minutes 35.
        final int minutes = connection.getTripId() % 100;
        // The number of changes, the same value buildDetailedPanel() shows as "Nx".
        final int changes = connection.getCountInfo();
        // Taken as a distance in metres by the formatting below.
        final int distance = connection.getFirstIndex();

        // For example, 2 changes give "2x " followed by the "OV_UM" text.
        final String wayPartF = changes+"x "+ Texts.getText("OV_UM");
        String timePartF = "";
        if (hours > 0) {
            // Singular key for exactly one hour, plural otherwise; the hours part is omitted when
            // hours is 0.
            timePartF = "" + hours + " " +Texts.getText(hours == 1 ? "TIM_1STD" : "TIM_STD");
        }
        if (minutes >= 0) {
            // Singular key for exactly one minute, plural otherwise; a value of 0 is still shown.
            timePartF += "" + minutes + " " + Texts.getText(minutes == 1 ? "TIM_1MIN" : "TIM_MIN");
        }
        final NumberFormat format = NumberFormat.getInstance();
        // One fraction digit below 10000 m, none above. For example, 2500 gives "2.5" with the
        // locale's separator, and 12345 gives "12".
        format.setMaximumFractionDigits(distance < 10000 ? 1 : 0);
        // Below 1000, metres are shown unconverted (850 gives "850" and the metre text); 0 or less
        // gives an empty string.
        String distPartF = distance > 0 ?
                (
                (distance < 1000) ?
                (distance + " " + Texts.getText("DIST_M"))
                : (format.format(distance / 1000.0) + " " + Texts.getText("DIST_KM"))
                )
                :
                "";

        String text;

        // isRunning() picks distance; otherwise the change count follows the duration.
        if (connection.isRunning()) text = (timePartF + ", " + distPartF);
        else text = (timePartF + ", " + wayPartF);

        ListItem duration;

        // Without an extra-info provider, or when it has no value for this connection, the row is
        // a single cell.
        if (extraInfoProvider == null || !extraInfoProvider.hasValue(connection)) {
            duration = new ListItem(context, null, new String[] {text}, new String[] {"  "});
        }
        else {
            // A comma is appended to the first cell because the provider's short info follows in a
            // second cell.
            duration = new ListItem(context, null, new String[] {text+",",extraInfoProvider.getShortInfo(connection)}, new String[] {"  ","  "});
            // The eco icon is placed at index 1, beside the short info.
            duration.setIconSet(new CachedImage[] {extraInfoProvider.getEcoIcon(connection)}, null, new int[] {1});
        }
        duration.setSelection("alignundermainarea");
        duration.setSmallText(true);
        // Added after the endpoint rows, so it appears below them.
        panels.addElement(duration);
    }


    /**
     * Called only when the journey has current data, and adds rows only when connection.isEmpty()
     * holds. It can add an alternative row, then either one status row or one message row.
     */
    private void addRealtimeStatus() {
        // Overwritten by each branch that sets text; stays "UNKNOWN" only when no row uses it.
        String imageId = "UNKNOWN";
        String text = null;

        if (connection.isEmpty()) {
            boolean hints = false;

            // Skips the last section; hints is set only when sot is off and a section's order low
            // bits equal 1.
            for (int i=0 ; i < connection.getSize()-1 ; ++i) {
                int order = connection.getOrder(i);
                if (!journey.getSettings().isSot() &&
                        JourneyConnection.getLowBits(order) == 1) hints = true;
            }

            boolean alarms = false;

            // Any section whose order has either flag bit set counts as an alarm.
            for (int i=0 ; i < connection.getSize() ; ++i) {
                int order = connection.getOrder(i);
                if (JourneyConnection.hasFlagBit(order, true)) alarms = true;
                else if (JourneyConnection.hasFlagBit(order, false)) alarms = true;
            }

            // A total of 2 adds the "has alternative" row, 1 the "is alternative" row, and any
            // other value adds none.
            final int alternatives = connection.getTotal();
            if (alternatives == 2) {
                text = Texts.getText("RT_HASALT");
                imageId = "hasalt";
            }
            else if (alternatives == 1) {
                text = Texts.getText("RT_ISALT");
                imageId = "isalt";
            }
            else text = null;

            if (text != null) {
                // The row shows an icon loaded from "haf_rt" by imageId.
                final ListItem alternativeRow = new ListItem(context, new CachedImage(context, "haf_rt", imageId), text);
                alternativeRow.setSmallText(true);
                alternativeRow.setDescriptions(new String[] {" L"});
                alternativeRow.setSelection("alignundermainarea");
                if (!context.getController().useSimpleDescriptionLine()) alternativeRow.setStyle("TA_CONNECTION_MIDDLE");
                panels.addElement(alternativeRow);
                // Reset so the status chain below decides on its own whether a second row is
                // added.
                text = null;
            }

            // Checked in this order: active (with kind -2 or otherwise), alarms, hints, then
            // available; the first match sets the text and icon.
            if (connection.getKind() == -2 && connection.isActive()) {
                    text = Texts.getText("HAS_RTINFO");
                    imageId = "cancel";
            }
            else if (connection.isActive()) {
                text = Texts.getText("HAS_RTINFO");
                imageId = "cancel";
            }
            else if (alarms) {
                text = Texts.getText("HAS_RTINFO");
                imageId = "cancel";
            }
            else if (hints) {
                text = Texts.getText("HAS_RTINFO");
                imageId = "tolate";
            }
            else if (connection.isAvailable()) {
                imageId = "him";
                text = Texts.getText("HAS_RTINFO");
            }

            if (text != null) {
                final ListItem realtimeRow = new ListItem(context, new CachedImage(context, "haf_rt", imageId), text);
                // Only the "cancel" icon turns the text colour to CANCELLED.
                if(imageId.equals("cancel")){
                	int[] new_colors = {Styles.CANCELLED};
                    realtimeRow.setColors(new_colors);
                }
                realtimeRow.setSmallText(true);
                realtimeRow.setDescriptions(new String[] {" L"});
                realtimeRow.setSelection("alignundermainarea");
                if (!context.getController().useSimpleDescriptionLine()) realtimeRow.setStyle("TA_CONNECTION_MIDDLE");
                panels.addElement(realtimeRow);
            }

            else {
                // getCost(0, false) returns the first message handle, and 0 means there are none.
                int cost = connection.getCost(0, false);

                if (cost != 0) {
                    // The icon name comes from the message; if that image is broken, "him" is used
                    // instead.
                    String color = connection.getColor(cost);
                    CachedImage img = new CachedImage(context, "haf_rt", color);
                    if (img.isBroken()) img = new CachedImage(context, "haf_rt", "him");
                    // The trimmed message text is kept so that later messages can be compared with
                    // it.
                    String msg = connection.getDirection(cost).trim();
                    ListItem messageRow = new ListItem(context, img, msg);
                    messageRow.setDescriptions(new String[] {" L"});
                    messageRow.setSmallText(true);
                    messageRow.setSelection("alignundermainarea");
                    if (!context.getController().useSimpleDescriptionLine()) messageRow.setStyle("TA_CONNECTION_MIDDLE");
                    // Moves to the next handle; the chain ends at 0.
                    cost = connection.getCost(cost,false);
                    // bei abweichenden Meldungen nur einen Sammelhinweis anzeigen
                    while (cost != 0) {
                        // As soon as one message differs from the first, the single row is
                        // replaced with a "multiple messages" summary and the walk stops.
                        if (!connection.getDirection(cost).trim().equals(msg)) {
                            img = new CachedImage(context, "haf_rt", "him");
                            messageRow = new ListItem(context, img, Texts.getText("HIM_OV_MULTIPLE_MESSAGES"));
                            messageRow.setDescriptions(new String[] {" L"});
                            messageRow.setSmallText(true);
                            messageRow.setSelection("alignundermainarea");
                            if (!context.getController().useSimpleDescriptionLine()) messageRow.setStyle("TA_CONNECTION_MIDDLE");
                            break;
                        }
                        // Identical messages keep the single row and move on along the chain.
                        cost = connection.getCost(cost, false);
                    }
                    // Only one message row is ever added, either the first message or the summary.
                    panels.addElement(messageRow);
                    return;
                }
            }
        }
    }

    /**
     * Adds one row with the "SEEDETAILS" text and the "UNKNOWN" image from "haf_attrib"; build()
     * decides whether it is shown.
     */
    private void addSeeDetails(){
    	final String imageId = "UNKNOWN";
    	final String text = Texts.getText("SEEDETAILS");

    	// The image name is fixed and never depends on the connection.
    	final CachedImage img = new CachedImage(context, "haf_attrib", imageId);

    	// One small row with an image and text, laid out like the realtime rows.
    	final ListItem messageRow = new ListItem(context, img, text);
        messageRow.setSmallText(true);
        messageRow.setDescriptions(new String[] {" L"});
        messageRow.setSelection("alignundermainarea");

        if (!context.getController().useSimpleDescriptionLine()) messageRow.setStyle("TA_CONNECTION_MIDDLE");

       // Added before the info texts, so it appears above them.
       panels.addElement(messageRow);
    }

    //Verbindungsinfotexte eintragen
    private void addInfoTexts() {
        // Properties for index -1; null means no info text rows are added.
        Hashtable info = connection.getProperties(-1);

        if (info != null) {
            // Reads keys "InfoText.0", "InfoText.1" and so on, and stops at the first missing key,
            // so text after a gap is never shown.
            for (int i = 0 ; info.get("InfoText." + i) != null ; ++i) {
                String text = (String) info.get("InfoText." + i) ;
                // A text-only row; no icon is set.
                ListItem infoTxtRow = new ListItem(context,text);
                infoTxtRow.setSmallText(true);
                infoTxtRow.setDescriptions(new String[] {" L"});
                // The middle style is set here in every mode, so the detailed-mode check two lines
                // below changes nothing.
                infoTxtRow.setStyle("TA_CONNECTION_MIDDLE");
                infoTxtRow.setSelection("alignundermainarea");
                if (!context.getController().useSimpleDescriptionLine()) infoTxtRow.setStyle("TA_CONNECTION_MIDDLE");
                // Each info text becomes its own row, in key order, after all other rows.
                panels.addElement(infoTxtRow);
            }
        }
    }
}
