/*
 * Turns one leg of the journey held by a ConnectionDetailPage into list rows and appends them to
 * the Vector passed in. getType2 of the leg picks the layout: a platform layout for type 2, and a
 * segment layout for types 1, 3 and 4. The constructor fixes the leg's product colour, the colour
 * of the leg before it and its product icon, and build() then finds the earlier leg the rows refer
 * to and dispatches. Both builders emit a departure row, a section row with child notes, optional
 * stopover rows and, where their rules allow, an arrival row. They read and write shared owner
 * state, above all sectionOpen, which only ever turns true here and switches later rows from the
 * _TRAIN line icons to the plain ones, so the icons a leg gets depend on the legs built before it.
 */
package de.talnolor.main;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.ListItem;

import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

class StopListBuilder {
  /**
   * Product icon of this leg in a one-element array, or null when loading failed. The new-layout
   * branches move icons[0] into their own item and set it to null, so later reads of icons[0] in
   * the same builder get null.
   */
  private de.talnolor.framework.CachedImage[] icons;
  /**
   * Index of the leg the departure row refers back to, or -1 when there is none. build() sets it,
   * and buildSegmentRows replaces it with the leg before a merged run.
   */
  private int previousIndex;
  /**
   * Page whose journey, controller settings, commands and shared fields (sectionOpen,
   * stopCancelled, headerCount, attribTexts, stopoverSelected) these builders read and write.
   */
  final ConnectionDetailPage owner;
  /**
   * Product colour of the leg before stopIndex, or 0 for the first leg; it is handed to
   * addDetailRow together with style.
   */
  private int previousStyle;
  /**
   * Output list of rows: most rows are appended at the end, but replacement notices are inserted
   * at owner.headerCount.
   */
  private Vector rows;
  private int stopIndex;
  /**
   * Product colour of this leg, set as the line colour on the rows built for it.
   */
  private int style;
  /**
   * Time that row times are compared against, in minutes, to choose between the _TRAIN and the
   * plain line icon variants.
   */
  private TalnolorDateTime referenceTime;

  /**
   * Reads the colours and the product icon once, so that either row builder can use them. A broken
   * image or any exception while loading it leaves icons null instead of failing construction.
   */
  public StopListBuilder( final ConnectionDetailPage detailpage, Vector rows, int stopIndex, final TalnolorDateTime referenceTime ){
    owner = detailpage;
    this.rows = rows;
    this.stopIndex = stopIndex;
    this.referenceTime = referenceTime;

    style = TalnolorUtils.productColorOf( owner.talnolorContext, owner.journey, this.stopIndex );
    previousStyle = 0;
    if ( this.stopIndex > 0 )
      previousStyle = TalnolorUtils.productColorOf( owner.talnolorContext, owner.journey, this.stopIndex - 1 );
    try {
      icons = new de.talnolor.framework.CachedImage[ 1 ];
      icons[ 0 ] = TalnolorUtils.productImage( owner.talnolorContext, owner.journey, this.stopIndex );
      if ( icons[ 0 ].isBroken() )
        icons = null;
    }
    catch ( final Exception e ) {icons = null;}
  }

  /**
   * Walks back from stopIndex - 1 and keeps the first leg that is either not reachable or
   * selected, or -1 when there is none. Example: legs 0 to 3, with leg 2 reachable and unselected
   * and leg 1 selected, give previousIndex 1 for stopIndex 3. Any getType2 value other than 1 to 4
   * adds no rows at all.
   */
  public void build(){
    previousIndex = -1;
    for ( int i = stopIndex - 1; i >= 0; i-- ) {
      if ( owner.journey.isReachable( i ) && !ConnectionDetailPage.isStopSelected( owner, i ) ) {
        continue;
      }
      previousIndex = i;
      break;
    }
    final int type = owner.journey.getType2( stopIndex );

    // Type 2 legs use the platform layout. Types 1, 3 and 4 use the segment layout, which may
    // itself decide to add nothing.
    if ( type == 2 ) {
      buildPlatformRows();

    }
    else if ( ( type == 3 ) || ( type == 1 )
        || ( type == 4 ) ) {

      buildSegmentRows( type );
    }

  } // end build

  /**
   * Emits, in this order: the departure row through addDetailRow, the stop's section row with its
   * child notes, and any selected intermediate stops. For the last leg, or in perlMode 0, it then
   * adds the arrival row, followed by a walking change row when the next leg is also of type 2.
   * Replacement notices go into the header area of rows instead of after these.
   */
  private void buildPlatformRows(){
    // The value '---' marks an empty field in the journey accessors. It is kept as it is, so that
    // the checks further down can leave the platform line out.
    String departPlatform;
    String s = owner.journey.getDescriptionAt( stopIndex );
    if ( s.equals( "---" ) == false ) {
      departPlatform = de.talnolor.framework.Texts.getText( "PLATF" ) + ' ' + s;

    }
    else {
      departPlatform = s;
    }
    String arrPlatform;
    s = owner.journey.getPlatform( stopIndex );
    if ( s.equals( "---" ) == false ) {
      arrPlatform = de.talnolor.framework.Texts.getText( "PLATF" ) + ' ' + s;

    }
    else {
      arrPlatform = s;
    }

    // When isEmpty() is true, the getTextFor values take precedence (true for departure, false for
    // arrival), prefixed by the CAL_HEUTE and PLATF texts. A '---' result keeps the value chosen
    // above.
    if ( owner.journey.isEmpty() ) {
      s = owner.journey.getTextFor( stopIndex, true );
      if ( s.equals( "---" ) == false ) {
        departPlatform = de.talnolor.framework.Texts.getText( "CAL_HEUTE" ) + ' '
            + de.talnolor.framework.Texts.getText( "PLATF" ) + ' ' + s;
      }
      s = owner.journey.getTextFor( stopIndex, false );
      if ( s.equals( "---" ) == false ) {
        arrPlatform = de.talnolor.framework.Texts.getText( "CAL_HEUTE" ) + ' '
            + de.talnolor.framework.Texts.getText( "PLATF" ) + ' ' + s;

      }

    }

    owner.journey.getLabel( stopIndex );
    final StringBuffer buffer = new StringBuffer();

    // Six parallel slots for the TrainLineItem: 0 previous arrival time, 1 departure time, 2
    // previous arrival delay, 3 departure delay, 4 previous platform, 5 departure platform. The
    // colour and size arrays use the same indices and start at the defaults.
    final String[] texts = { "", "", "", "", "", "" };
    final String[] suffixes = { " R00:00", " R00:00",
        " L" + TalnolorUtils.formatTimeOffset( -1, -1, true, true ),
        " L" + TalnolorUtils.formatTimeOffset( -1, -1, true, true ), " R", " R" };
    final int textColors[] = { de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT,
        de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT, };
    final int textSizes[] = { de.talnolor.framework.Styles.DEFAULT_SECONDARY, de.talnolor.framework.Styles.DEFAULT_SECONDARY, de.talnolor.framework.Styles.DEFAULT_SECONDARY,
        de.talnolor.framework.Styles.DEFAULT_SECONDARY, de.talnolor.framework.Styles.DEFAULT_SECONDARY, de.talnolor.framework.Styles.DEFAULT_SECONDARY, };

    // The previous arrival time is shown only when there is a previous leg and perlMode is not 0.
    // In mode 0 every leg gets its own arrival row further down instead.
    if ( ( previousIndex >= 0 ) && ( owner.talnolorContext.getController().perlMode() != 0 ) ) {
      texts[ 0 ] = de.talnolor.framework.Texts.formatClockShort( owner.journey.getTimeValue( previousIndex ) );
    }
    else {
      texts[ 0 ] = "";
    }
    texts[ 1 ] = de.talnolor.framework.Texts.formatClockShort( owner.journey.getTimeMinutes( stopIndex ) );
    final de.talnolor.framework.TrainLineItem depItem = new de.talnolor.framework.TrainLineItem(
        owner.talnolorContext,
        owner.journey.getTimeLabel( stopIndex ) );
    depItem.setColor( style );
    // A leg with no earlier unreachable or selected leg opens the group and gets the top style;
    // any other leg gets the member style.
    if ( previousIndex < 0 ) {
      depItem.setStyle( "TA_GROUP_DETAIL_TOP" );
    }
    else {
      depItem.setStyle( "TA_GROUP_DETAIL_MEMBER" );
    }
    // Integer.MIN_VALUE means no real-time delay is known. The delay text, the colours and the
    // default text below all test for this value before printing a delay.
    int depDelay = Integer.MIN_VALUE;
    int prevArrDelay = Integer.MIN_VALUE;
    if ( owner.journey.isEmpty() ) {
      // A negative getIndexAt result means there is no real-time value. Otherwise the delay is the
      // minutesDifference between that value and the scheduled departure from getTimeMinutes,
      // passed through identity.
      int rtTime = owner.journey.getIndexAt( stopIndex, true );
      if ( rtTime >= 0 ) {
        depDelay = TalnolorUtils.identity( TalnolorUtils.minutesDifference( rtTime, owner.journey.getTimeMinutes( stopIndex ) ) );
      }
      if ( stopIndex != 0 ) {
        // The arrival delay is read at previousIndex, not at stopIndex - 1, so legs that build()
        // skipped over do not contribute to it.
        rtTime = owner.journey.getIndexAt( previousIndex, false );
        if ( rtTime >= 0 ) {
          prevArrDelay = TalnolorUtils.identity( TalnolorUtils.minutesDifference( rtTime, owner.journey.getTimeValue( previousIndex ) ) );
        }
      }
    }

    // Times here are the day offset plus the scheduled time shifted by the delay, compared to
    // referenceTime in minutes. Example with a reference of 10:00: a first departure at 10:05
    // keeps START and opens the section. One at 09:58, or at exactly 10:00, gets START_TRAIN and
    // leaves sectionOpen false.
    if ( previousIndex < 0 ) {
      depItem.setLineIcon( R.haf_perl.START );
      TalnolorDateTime time1 = TalnolorDateTime.fromDateAndHhmm(
          owner.journey.getDayOffset(), TalnolorUtils.addMinutes(
              owner.journey.getTimeMinutes( stopIndex ), depDelay ) );

      if ( time1.getMinutes() > referenceTime.getMinutes() ) {
        // erster Halt liegt in der Zukunft
        owner.sectionOpen = true;
      }
      else if ( time1.getMinutes() < referenceTime.getMinutes() ) {
        // erster Halt liegt in der Vergangenheit
        depItem.setLineIcon( R.haf_perl.START_TRAIN );
      }
      else {
        // Startzeit == Referenzzeit
        depItem.setLineIcon( R.haf_perl.START_TRAIN );
      }
    }
    else {
      // For a later leg the change is judged from the previous arrival (time1) and this departure
      // (time2), each shifted by its delay. With a reference of 10:00, an arrival at 09:50 and a
      // departure at 10:10 give CHANGE_REACHED and open the section. An arrival at 09:40 and a
      // departure at 09:55 give CHANGE_TRAIN. When sectionOpen is already true, nothing is tested
      // and the icon stays CHANGE.
      depItem.setLineIcon( R.haf_perl.CHANGE );

      if ( !owner.sectionOpen ) {
        TalnolorDateTime time1 = TalnolorDateTime.fromDateAndHhmm(
            owner.journey.getDayOffset(), TalnolorUtils.addMinutes(
                owner.journey.getTimeValue( previousIndex ), prevArrDelay ) );

        TalnolorDateTime time2 = TalnolorDateTime.fromDateAndHhmm(
            owner.journey.getDayOffset(), TalnolorUtils.addMinutes(
                owner.journey.getTimeMinutes( stopIndex ), depDelay ) );

        if ( time1.getMinutes() > referenceTime.getMinutes() ) {
          // Ende der 'Abschnitt' liegt in der Zukunft
          owner.sectionOpen = true;
        }
        else if ( time2.getMinutes() < referenceTime.getMinutes() ) {
          // Ende der 'Abschnitt' liegt in der Vergangenheit
          depItem.setLineIcon( R.haf_perl.CHANGE_TRAIN );
        }
        else {
          // Ende der 'Abschnitt' == Referenzzeit
          depItem.setLineIcon( R.haf_perl.CHANGE_REACHED );
          owner.sectionOpen = true;
        }
      }
    }
    // In perlMode 0 each leg is drawn as its own start. The three change icons are therefore
    // mapped to START or START_TRAIN, and the _TRAIN distinction is kept.
    if ( owner.talnolorContext.getController().perlMode() == 0 ) {
      if ( depItem.getLineIcon() == R.haf_perl.CHANGE ) {
        depItem.setLineIcon( R.haf_perl.START );
      }
      else if ( depItem.getLineIcon() == R.haf_perl.CHANGE_REACHED ) {
        depItem.setLineIcon( R.haf_perl.START );
      }
      else if ( depItem.getLineIcon() == R.haf_perl.CHANGE_TRAIN ) {
        depItem.setLineIcon( R.haf_perl.START_TRAIN );
      }
    }
    // Real-time decorations need isEmpty(). A cancelled previous arrival greys slots 0 and 2,
    // swaps suffix 0, puts the stopcancel image into icon slot 2 and sets owner.stopCancelled.
    // Otherwise a known delay fills slot 2 with the formatted offset, coloured and sized by
    // delayState.
    if ( owner.journey.isEmpty() ) {
      if ( previousIndex >= 0 ) {
        if ( owner.talnolorContext.getController().perlMode() != 0 ) {
          if ( JourneyConnection.hasFlagBit( owner.journey.getOrder( previousIndex ), false ) ) {
            textColors[ 2 ] = textSizes[ 2 ] = textColors[ 0 ] = textSizes[ 0 ] = de.talnolor.framework.Styles.CANCELLED;
            suffixes[ 0 ] = "SR00:00";
            final de.talnolor.framework.CachedImage images[] = depItem.getIcons();
            images[ 2 ] = new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_rt",
                "stopcancel" );
            depItem.setIcons2( images );
            owner.stopCancelled = true;

          }
          else if ( prevArrDelay != Integer.MIN_VALUE ) {
            texts[ 2 ] = TalnolorUtils.formatTimeOffset(
                owner.journey.getTimeValue( previousIndex ), prevArrDelay,
                false, owner.journey.isMarked( previousIndex ) );
            textColors[ 2 ] = TalnolorUtils.delayState( prevArrDelay );
            textSizes[ 2 ] = TalnolorUtils.delayState( prevArrDelay );
          }
        }
      }
      // A departure cancellation tests the flag bit selected by true, and marks slots 1 and 3 and
      // icon slot 3. Unlike the arrival case, this branch leaves owner.stopCancelled unchanged.
      if ( JourneyConnection.hasFlagBit( owner.journey.getOrder( stopIndex ), true ) ) {
        textColors[ 3 ] = textSizes[ 3 ] = textColors[ 1 ] = textSizes[ 1 ] = de.talnolor.framework.Styles.CANCELLED;
        suffixes[ 1 ] = "SR00:00";
        final de.talnolor.framework.CachedImage images[] = depItem.getIcons();
        images[ 3 ] = new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_rt", "stopcancel" );
        depItem.setIcons2( images );
      }
      else if ( depDelay != Integer.MIN_VALUE ) {
        texts[ 3 ] = TalnolorUtils.formatTimeOffset(
            owner.journey.getTimeMinutes( stopIndex ), depDelay,
            false, owner.journey.isMarked( stopIndex ) );
        textColors[ 3 ] = TalnolorUtils.delayState( depDelay );
        textSizes[ 3 ] = TalnolorUtils.delayState( depDelay );
      }
    }

    // The platform slots prefer the real-time text when isEmpty() is true and that text is not
    // '---', colouring it CHANGED when isChanged reports a change. Otherwise the scheduled
    // platform is used, and a '---' value leaves the slot empty.
    if ( ( previousIndex >= 0 ) && ( owner.talnolorContext.getController().perlMode() != 0 ) ) {
      if ( owner.journey.isEmpty() && !owner.journey.getTextFor( previousIndex, false ).equals( "---" ) ) {
        texts[ 4 ] = owner.journey.getTextFor( previousIndex, false ).trim();
        if ( owner.journey.isChanged( previousIndex, false ) ) {
          textColors[ 4 ] = de.talnolor.framework.Styles.CHANGED;
          textSizes[ 4 ] = de.talnolor.framework.Styles.CHANGED;
        }
      }
      else if ( !owner.journey.getPlatform( previousIndex ).equals( "---" ) ) {
        texts[ 4 ] = owner.journey.getPlatform( previousIndex ).trim();
      }
    }
    if ( owner.journey.isEmpty() && !owner.journey.getTextFor( stopIndex, true ).equals( "---" ) ) {
      texts[ 5 ] = owner.journey.getTextFor( stopIndex, true ).trim();
      if ( owner.journey.isChanged( stopIndex, true ) ) {
        textColors[ 5 ] = de.talnolor.framework.Styles.CHANGED;
        textSizes[ 5 ] = de.talnolor.framework.Styles.CHANGED;
      }
    }
    else if ( !owner.journey.getDescriptionAt( stopIndex ).equals( "---" ) ) {
      texts[ 5 ] = owner.journey.getDescriptionAt( stopIndex ).trim();
    }
    depItem.setTextColors( textColors );
    depItem.setTextSizes( textSizes );
    depItem.setSelection( "dep" );
    // The departure row's default text is built from the clock, the signed delay, the date, a
    // platform line and the owner's layout string. Example: 10:04 with depDelay 3 gives '10:04 +3
    // ' before the date. With depDelay -2 it gives '10:04 -2 ', where the minus comes from the
    // number itself.
    buffer.setLength( 0 );
    buffer.append( de.talnolor.framework.Texts.formatClockShort( owner.journey.getTimeMinutes( stopIndex ) ) )
        .append( ' ' );
    if ( depDelay != Integer.MIN_VALUE ) {
      if ( depDelay >= 0 ) {
        buffer.append( '+' ).append( depDelay ).append( ' ' );
      }
      else {
        buffer.append( "" ).append( depDelay ).append( ' ' );
      }
    }
    buffer.append( de.talnolor.framework.Texts.formatDate(
        owner.talnolorContext, TalnolorDateTime.fromDateAndHhmm( owner.journey
            .getDayOffset(), owner.journey
            .getTimeMinutes( stopIndex ) ) ) );
    if ( !departPlatform.equals( "---" ) ) {
      buffer.append( "<br><br>" ).append( departPlatform );
    }
    depItem.setDefaultText( buffer.append( owner.updateCurrentLayout() ).toString() );
    depItem.setTag( new Integer( stopIndex ) );
    depItem.setTextsAndSuffixes( texts, suffixes );

    // A rating child is attached only when there is a previous leg and the current route is
    // available. The low bits of the previous leg's order value must lie in 1..5 and pick the text
    // key; for example, 3 gives 'BEW_DET_3' and the matching sotChangeImages.
    if ( previousIndex >= 0 ) {
      if ( owner.connections.getCurrentRoute().isAvailable() ) {
        final int sotBits = JourneyConnection.getLowBits( owner.journey.getOrder( previousIndex ) );

        if ( sotBits >= 1 && sotBits <= 5 ) {
          final de.talnolor.framework.TrainLineItem ratingItem = new de.talnolor.framework.TrainLineItem(
              owner.talnolorContext, de.talnolor.framework.Texts.getText( "BEW_DET_" + sotBits ) );
          ratingItem.setStyle( "TA_GROUP_DETAIL_ADDITIONAL_MEMBER" );
          ratingItem.setSmallText( true );
          ratingItem.setBackgroundRes( owner.listStyle );
          ratingItem.setIcons2( TalnolorUtils.sotChangeImages( owner.talnolorContext, sotBits, false ) );
          ratingItem.setLineIcon( ( !owner.sectionOpen ) ? R.haf_perl.LINE_TRAIN : R.haf_perl.LINE );
          ratingItem.setColor( style );
          depItem.setChildren( new ListItem[] { ratingItem } );
        }

      }
    }
    // The departure row is added through addDetailRow rather than rows.addElement, and both the
    // previous and the current colour are passed to it.
    ConnectionDetailPage.addDetailRow( owner, depItem, rows, previousStyle, style );

    // add 'normal' stop row
    String compactName = owner.journey.getLabel( stopIndex );
    final String stopName;
    // When hasNoText is true the stop name is blank. That also blanks the bold heading, idsText[0]
    // and the first argument of the REPLACE text.
    if ( TalnolorUtils.hasNoText( owner.talnolorContext, owner.journey, stopIndex ) ) {
      stopName = "";
    }
    else {
      stopName = owner.journey.getCompactName( stopIndex );
    }

    buffer.setLength( 0 );
    buffer.append( "<b>" ).append( stopName ).append( "</b><br><br>" );
    if ( !compactName.equals( "---" ) ) {
      buffer.append( "\u2192 " + compactName ).append( "<br><br>" );
    }
    // Each attribute string from getStopNameAt is read in three parts: a two-character code at
    // 0..1, the text from index 2 (stored and shown), and the text from index 5 (tested against
    // '???'). A string shorter than 5 characters makes substring throw.
    final int col = owner.journey.getColumn( stopIndex );

    final Vector ovGeschaeftData = new Vector();
    String attText = ""; //$NON-NLS-1$

    for ( int i = 0; i < col; i++ ) {
      String attrib = owner.journey.getStopNameAt( stopIndex, i );
      if ( "???".equals( attrib.substring( 5 ) ) ) // invalid attrib text
      {
        continue;
      }

      int index = owner.journey.indexOfName( attrib
          .substring( 0, 2 ) );

      if ( ( index >= 0 ) && ( index <= 2 ) ) {
        // attributes with index 0 to 2 are shown as separate rows
        continue;
      }
      attText += attrib.substring( 0, 2 ) + " "; //$NON-NLS-1$
      // Only a code whose haf_attrib image loads goes into the icon list and into
      // owner.attribTexts. The second attribute loop uses attribTexts to decide which attributes
      // become child rows, while the text goes into the default text either way.
      final de.talnolor.framework.CachedImage imMore = new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_attrib", attrib.substring( 0, 2 ) );
      if ( !imMore.isBroken() ) {
        ovGeschaeftData.addElement( imMore );
        owner.attribTexts.put( attrib.substring( 0, 2 ), attrib.substring( 2 ) );
      }
      buffer.append( attrib.substring( 2 ) + "<br>" ); //$NON-NLS-1$

    }
    // idsText[0] is the title, with ' / ' and the getTarget text appended when that text is not
    // null. idsText[1] is filled only in the new layout, below.
    final String idsText[] = new String[] {
        stopName, "" };
    String destaddition = owner.journey.getTarget( stopIndex );
    if ( destaddition != null ) {
      idsText[ 0 ] += " / " + destaddition; //$NON-NLS-1$
    }

    final de.talnolor.framework.TrainLineItem sectionItem = new de.talnolor.framework.TrainLineItem(
        owner.talnolorContext,
        ( owner.newLayout ? null : icons ),
        idsText, owner.listStyles );

    // In the new layout the product icon is handed to the item's own icon array and icons[0] is
    // cleared. From then on fim[0] in the icon-set code below is null. The texts are emptied, and
    // suffix slots 4 and 5 are set to null.
    if ( owner.newLayout ) {
      if ( icons != null ) {
        sectionItem.getIcons()[ 0 ] = icons[ 0 ];
        icons[ 0 ] = null;
      }

      String[] tmpSuffix = { " R00:00",
          " R00:00",
          " L" + TalnolorUtils.formatTimeOffset( -1, -1, true, true ),
          " L" + TalnolorUtils.formatTimeOffset( -1, -1, true, true ), null, null };

      sectionItem.setTextsAndSuffixes( new String[] { "", "", "", "", null, null },
          tmpSuffix );

    }

    sectionItem.setColor( style );

    sectionItem.setStyle( "TA_GROUP_DETAIL_MEMBER_ODD" );
    sectionItem.setLineIcon( ( !owner.sectionOpen ) ? R.haf_perl.LINE_TRAIN : R.haf_perl.LINE );
    sectionItem.setSelection( "info" ); //$NON-NLS-1$

    de.talnolor.framework.CachedImage secondary = null;
    // The stopover toggle is offered only when the controller allows loading stopovers or the
    // journey is live. The long-click command flips the selection, and STOPS_ON or STOPS_OFF shows
    // its current state. Without the toggle, secondary stays null and a one-element array holding
    // null is still passed on.
    if ( owner.talnolorContext.getController().trainInfoLoadStopoverIfP2w() || owner.journey.isLive() ) {
      if ( owner.stopoverSelected[ stopIndex ] ) {
        sectionItem.setLongClickAction( owner.stopoverOffCommand );
        secondary = new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_buttons", "STOPS_ON" );
      }
      else {
        owner.stopoverSelected[ stopIndex ] = false;
        sectionItem.setLongClickAction( owner.stopoverOnCommand );
        secondary = new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_buttons", "STOPS_OFF" );
      }
    }

    sectionItem.setDefaultText( buffer.toString() );
    sectionItem.setTag( new Integer( stopIndex ) );

    int flags = -1;

    String toStop = "";
    compactName = owner.journey.getLabel( stopIndex );
    if ( !compactName.equals( "---" ) ) {
      if ( owner.newLayout ) {
        idsText[ 1 ] = "\u2192 " + compactName;

      }
      else {
        toStop = "\u2192 " + compactName;
      }
    }
    // In the new layout the subtitle is a count of the rows from TrainInfoBuilder.buildRows. A
    // count of 1 gives '1 ' plus the STOPOVER text, while 0 or 4 use STOPOVER_PL. The arrow label
    // moves into idsText[1].
    if ( owner.newLayout ) {
      Vector v = TrainInfoBuilder.buildRows( owner.talnolorContext,
          owner.journey, stopIndex );
      toStop = v.size() + " "
          + ( ( v.size() == 1 ) ? de.talnolor.framework.Texts.getText( "STOPOVER" ) : de.talnolor.framework.Texts.getText( "STOPOVER_PL" ) ); //$NON-NLS-2$

    }
    if ( toStop.length() != 0 ) {
      sectionItem.setSubtitle( toStop );
    }

    String aliases = owner.journey.getAlias( stopIndex );
    // With aliases shown, the subtitle becomes toStop, a newline and the aliases. The loop deletes
    // one blank of the first double blank until none remain, so 'A   B ' becomes 'A B ' and trim
    // then gives 'A B'. An empty toStop leaves a leading newline.
    if ( aliases != null && owner.talnolorContext.getController().isAliasShown() ) {

      StringBuffer sb = new StringBuffer( aliases );

      // collapse runs of blanks
      while ( true ) {
        int pos = sb.toString().indexOf( "  " ); //$NON-NLS-1$
        if ( pos == -1 ) {
          break;
        }
        sb.deleteCharAt( pos );
      }
      sectionItem.setSubtitle( toStop + "\n" + sb.toString().trim() ); //$NON-NLS-1$

    }

    sectionItem.setSecondaryIcons( new de.talnolor.framework.CachedImage[] { secondary } );

    // When attribute images loaded, the icon set is the product icon with flag 0 followed by each
    // image with flag 1; two images give arrays of length 3. setSecondaryIcons is applied again
    // after setIconSet.
    if ( ovGeschaeftData.size() != 0 ) {

      de.talnolor.framework.CachedImage[] fim = new de.talnolor.framework.CachedImage[ ovGeschaeftData
          .size() + 1 ];
      int[] iflags = new int[ ovGeschaeftData.size() + 1 ];

      fim[ 0 ] = icons[ 0 ];
      iflags[ 0 ] = 0;
      for ( int i = 1; i <= ovGeschaeftData.size(); i++ ) {
        fim[ i ] = (de.talnolor.framework.CachedImage) ovGeschaeftData.elementAt( i - 1 );
        iflags[ i ] = 1;
      }

      sectionItem.setIconSet( fim, null, iflags );
      sectionItem.setSecondaryIcons( new de.talnolor.framework.CachedImage[] { secondary } );
    }

    if ( owner.journey.getType2( 0 ) == 4 ) {

    }
    final Vector ovChildren2 = new Vector();
    // When the current route is not available, the low bits of this leg's order value pick a hint
    // child. A value of 2 gives the RT_TOLATE_DET note, 1 gives the RT_TOLATE_IMPOSSIBLE note, and
    // any other value gives none. When the route is available, the previous leg's bits drive the
    // rating child instead.
    if ( !owner.connections.getCurrentRoute().isAvailable() ) {
      flags = owner.journey.getOrder( stopIndex );

      if ( JourneyConnection.getLowBits( flags ) == 2 ) {
        final ListItem hinweisItem = new ListItem( owner.talnolorContext,
            new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_rt", "UNKNOWN" ),
            de.talnolor.framework.Texts.getText( "RT_TOLATE_DET" ) );

        hinweisItem.setExpandText( true );
        hinweisItem.setSmallText( true );
        hinweisItem.setBackgroundRes( owner.listStyle );
        hinweisItem.setStyle( "TA_EMPTY" ); //$NON-NLS-1$
        ovChildren2.addElement( hinweisItem );
      }
      else if ( JourneyConnection.getLowBits( flags ) == 1 ) {

        final ListItem hinweisItem = new ListItem( owner.talnolorContext,
            new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_rt", "tolate" ),
            de.talnolor.framework.Texts.getText( "RT_TOLATE_IMPOSSIBLE" ) );

        hinweisItem.setExpandText( true );
        hinweisItem.setSmallText( true );
        hinweisItem.setBackgroundRes( owner.listStyle );
        hinweisItem.setStyle( "TA_EMPTY" ); //$NON-NLS-1$
        ovChildren2.addElement( hinweisItem );
      }
    }

    // Replacement entries are read for j = 0, 1, … until getFromText returns null. Each entry adds
    // a coloured, selectable row to the header area, plus a REPLACE_TRAIN note as a child of the
    // section.
    for ( int j = 0; owner.journey.getFromText( stopIndex, j ) != null; j++ ) {

      final String fromText = owner.journey.getFromText( stopIndex, j );
      final String replaceText = de.talnolor.framework.Texts.getFormattedText(
          "REPLACE", new String[] { stopName, fromText, owner.journey.getToText( stopIndex, j ),
              owner.journey.getViaText( stopIndex, j ) } );

      final ListItem li = new ListItem( owner.talnolorContext, replaceText );

      li.setDefaultText( replaceText );
      li.setStyle( "TA_LIST_BUTTON" ); //$NON-NLS-1$
      li.setSmallText(  true  );
      li.setSelection( "replace" ); //$NON-NLS-1$
      li.setTag( new Integer(stopIndex) );

      int[] ifarbe = {
          de.talnolor.framework.Styles.CANCELLED
      };
      li.setColors( ifarbe );
      // The row is inserted at owner.headerCount, and the count is then raised. Several entries
      // therefore keep their order, and later header inserts land after them.
      rows.insertElementAt( li, owner.headerCount );
      owner.headerCount++;
      ListItem li3 = new ListItem( owner.talnolorContext,
          de.talnolor.framework.Texts.getText( "REPLACE_TRAIN" ) + ' ' + fromText );

      li3.setExpandText( true );
      li3.setSmallText( true );
      li3.setBackgroundRes( owner.listStyle );
      li3.setStyle( "TA_ADDITIONAL" ); //$NON-NLS-1$
      li3.setColors( new int[] { de.talnolor.framework.Styles.CANCELLED } );
      li3.setSelection( "alignundermainarea" ); //$NON-NLS-1$
      ovChildren2.addElement( li3 );

    }

    // getIds must return at least as many entries as getAliases, because ids[l] is read for each
    // alias. Only entries whose id is 'QualityText' become children.
    String txt[] = owner.journey.getAliases( stopIndex );
    String ids[] = owner.journey.getIds( stopIndex );
    if ( txt.length > 0 ) {
      for ( int l = 0; l < txt.length; l++ ) {
        if ( ids[ l ].equals( "QualityText" ) ) { //$NON-NLS-1$
          final ListItem unpünktlich = new ListItem( owner.talnolorContext,
              new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_rt", "him" ), txt[ l ] );

          unpünktlich.setBackgroundRes( owner.listStyle );
          unpünktlich.setSmallText(  true  );
          unpünktlich.setSelection( "alignundermainarea" ); //$NON-NLS-1$
          unpünktlich.setStyle( "TA_ADDITIONAL" ); //$NON-NLS-1$
          ovChildren2.addElement( unpünktlich );
        }
      }
    }

    // Walks a chain of ids that starts at getCost(0, false) and follows getCost(id, false) until
    // it yields 0; the chain must end in 0 for the loop to stop. Each entry whose mapping record
    // field 8 equals this leg adds a child with the getOperator text. Its image is named by
    // getColor, or is 'him' when that image is broken.
    int id = owner.journey.getCost( 0, false );
    while ( id != 0 ) {
      if ( owner.journey.getMapping().getRecordField8( id ) == stopIndex ) {
        de.talnolor.framework.CachedImage im = new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_rt", owner.journey.getColor( id ) );
        if ( im.isBroken() ) {
          im = new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_rt", "him" );
        }
        final String betreiber = owner.journey.getOperator( id );

        final ListItem unpünktlich = new ListItem( owner.talnolorContext, im, betreiber );
        unpünktlich.setBackgroundRes( owner.listStyle );
        unpünktlich.setSmallText( true );
        unpünktlich.setExpandText( true );
        unpünktlich.setStyle( "TA_ADDITIONAL" ); //$NON-NLS-1$
        unpünktlich
            .setSelection( "alignundermainarea" ); //$NON-NLS-1$
        ovChildren2.addElement( unpünktlich );

      }
      id = owner.journey.getCost( id, false );
    }
    // A ListItem prepared elsewhere for this leg index is restyled in place and reused as a child.
    // Building the rows again applies the same settings to the same object.
    if ( owner.extraStopItems != null && owner.extraStopItems.get( new Integer( stopIndex ) ) != null ) {

      final ListItem unpünktlich = (ListItem) owner.extraStopItems.get( new Integer( stopIndex ) );

      unpünktlich.setSmallText( true );
      unpünktlich.setBackgroundRes( owner.listStyle );
      unpünktlich.setStyle( "TA_ADDITIONAL" ); //$NON-NLS-1$
      unpünktlich.setSelection( "alignundermainarea" ); //$NON-NLS-1$
      ovChildren2.addElement( unpünktlich );

    }
    final String infoText = owner.journey.getSource( stopIndex );
    if ( infoText != null ) {
      final ListItem unpünktlich = new ListItem( owner.talnolorContext,
          new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_rt", "info" ), infoText );

      unpünktlich.setStyle( "TA_ADDITIONAL" ); //$NON-NLS-1$
      unpünktlich.setSmallText(  true  );
      unpünktlich.setBackgroundRes( owner.listStyle );
      unpünktlich.setSelection( "alignundermainarea" ); //$NON-NLS-1$
      ovChildren2.addElement( unpünktlich );
    }
    // Second attribute pass, this time for child rows. While the stopover list is selected, any
    // code not in owner.attribTexts is listed whatever its index. Otherwise, and for codes that
    // are in attribTexts, only an indexOfName of 0..2 qualifies. The '???' check runs after this
    // test, and a missing icon falls back to UNKNOWN.
    final int column = owner.journey.getColumn( stopIndex );

    for ( int l = 0; l < column; l++ ) {
      final String attrib = owner.journey.getStopNameAt( stopIndex, l );

      int index = owner.journey.indexOfName( attrib.substring(
          0, 2 ) );
      if ( owner.stopoverSelected[ stopIndex ] && !owner.attribTexts.containsKey( attrib.substring( 0, 2 ) ) ) {
        // include all icons otherwise
      }
      else {
        if ( ( index < 0 ) || ( index > 2 ) ) {
          continue;
        }
      }

      if ( "???".equals( attrib.substring( 5 ) ) ) // invalid attrib text
      {
        continue;
      }

      de.talnolor.framework.CachedImage imMore = new de.talnolor.framework.CachedImage( owner.talnolorContext,
          "haf_attrib", attrib.substring( 0, 2 ) );
      if ( imMore.isBroken() ) {
        imMore = new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_attrib", "UNKNOWN" );

      }

      final ListItem unpünktlich = new ListItem( owner.talnolorContext, imMore,
          attrib.substring( 5 ) );
      unpünktlich.setExpandText( true );
      unpünktlich.setSmallText( true );
      unpünktlich.setBackgroundRes( owner.listStyle );
      unpünktlich.setStyle( "TA_ADDITIONAL" ); //$NON-NLS-1$
      unpünktlich.setSelection( "alignundermainarea" ); //$NON-NLS-1$
      ovChildren2.addElement( unpünktlich );

    }
    final ListItem ovChildren2x[] = new ListItem[ ovChildren2.size() ];
    ovChildren2.copyInto( ovChildren2x );

    sectionItem.setChildren( ovChildren2x );

    // Section of one single train ITEM
    rows.addElement( sectionItem );

    // Intermediate stops follow the section row when the stopover list is selected and there are
    // stored stops or the journey is live. A live journey that is not a JourneyListModel rebuilds
    // the stops with TrainInfoBuilder and shows all of them, from 0 to size - 1. Otherwise
    // getArrTime and getDepTime bound the range, and an arr of -1 skips the loop.
    if ( owner.stopoverSelected[ stopIndex ]
        && ( ( owner.journey.getStops( stopIndex ) != null && owner.journey.getStops(
            stopIndex ).size() != 0 ) || owner.journey.isLive() ) ) {
      final Vector stops;
      int arr, dep;

      if ( owner.journey instanceof de.talnolor.framework.JourneyListModel ) {

        stops = owner.journey.getStops( stopIndex );
        arr = owner.journey.getArrTime( stopIndex );
        dep = owner.journey.getDepTime( stopIndex );
      }
      else if ( owner.journey.isLive() ) {
        stops = TrainInfoBuilder.buildRows( owner.talnolorContext,
            owner.journey, stopIndex );
        dep = stops.size() - 1;
        arr = 0;
      }
      else {
        stops = owner.journey.getStops( stopIndex );
        arr = owner.journey.getArrTime( stopIndex );
        dep = owner.journey.getDepTime( stopIndex );
      }

      if ( stops != null ) {
        // c runs from arr to dep inclusive. Each element must be a TrainLineItem whose tag is a
        // Vector holding TalnolorDateTime values at 2 and 6 and a String or null at 3.
        for ( int c = arr; ( c != -1 ) && ( c <= dep ); c++ ) {

          final ListItem zwischenhalt = (ListItem) stops
              .elementAt( c );
          zwischenhalt.setStyle( "TA_GROUP_DETAIL_MEMBER_ODD" ); //$NON-NLS-1$
          ( (de.talnolor.framework.TrainLineItem) zwischenhalt )
              .setLineIcon( R.haf_perl.STOP );
          if ( !owner.sectionOpen ) {
            // When one of the two times is null, the other stands in for both. Example with a
            // reference of 10:00: a start at 10:03 opens the section; 09:55 and 09:58 give
            // STOP_TRAIN; 09:58 and 10:01 give STOP_REACHED and open the section.
            TalnolorDateTime t1 = (TalnolorDateTime) ( (Vector) zwischenhalt.getTag() )
                .elementAt( 6 );
            TalnolorDateTime t2 = (TalnolorDateTime) ( (Vector) zwischenhalt.getTag() )
                .elementAt( 2 );
            if ( t1 == null ) {
              t1 = t2;
            }
            else if ( t2 == null ) {
              t2 = t1;
            }
            if ( t1 != null ) {
              if ( t1.getMinutes() > referenceTime.getMinutes() ) {
                // Start der Haltestelle liegt in der Zukunft
                owner.sectionOpen = true;

              }
              else if ( t2.getMinutes() < referenceTime
                  .getMinutes() ) {
                // Ende der Haltestelle liegt in der Vergangenheit
                ( (de.talnolor.framework.TrainLineItem) zwischenhalt )
                    .setLineIcon( R.haf_perl.STOP_TRAIN );
              }
              else {
                // Referenzzeit innerhalb der Haltestelle
                ( (de.talnolor.framework.TrainLineItem) zwischenhalt )
                    .setLineIcon( R.haf_perl.STOP_REACHED );
                owner.sectionOpen = true;
              }
            }
            else {
              // keine Zeiten zur Haltestelle vorhanden
              ( (de.talnolor.framework.TrainLineItem) zwischenhalt )
                  .setLineIcon( R.haf_perl.STOP_TRAIN );
            }
          }

          // A tag string at element 3 that contains 'cancel' marks the owner as having a cancelled
          // stop, in the same way as the cancelled arrival rows.
          if ( ( ( (Vector) zwischenhalt.getTag() ).elementAt( 3 ) != null )
              && ( ( (String) ( (Vector) zwischenhalt.getTag() )
                  .elementAt( 3 ) ).indexOf( "cancel" ) != -1 ) ) {
            owner.stopCancelled = true;
          }
          rows.addElement( zwischenhalt );
        }
      }
    }
    else if ( owner.stopoverSelected[ stopIndex ] ) {
      // When the stop list is selected but no stops are available, an error row is added in their
      // place. Its style alternates with the parity of stopIndex.
      final de.talnolor.framework.TrainLineItem errorItem = new de.talnolor.framework.TrainLineItem(
          owner.talnolorContext,
          de.talnolor.framework.Texts.getText( "STOPOVER_ERR" ) );
      errorItem.applyStyle( "TA_GROUP_DETAIL_MEMBER", //$NON-NLS-1$
          ( ( stopIndex % 2 ) == 0 ) );
      errorItem.setLineIcon( ( !owner.sectionOpen ) ? R.haf_perl.LINE_TRAIN : R.haf_perl.LINE );
      errorItem.setSelection( "no select" ); //$NON-NLS-1$
      rows.addElement( errorItem );
    }
    // The arrival row is drawn for the journey's last leg, and for every leg in perlMode 0. It
    // mirrors the departure logic, using getTimeValue and getIndexAt(…, false) at stopIndex, and
    // fills slots 0 (time), 2 (delay) and 4 (platform).
    if ( ( stopIndex == ( owner.journey.getSize() - 1 ) ) || ( owner.talnolorContext.getController()
        .perlMode() == 0 ) ) {

      // add arrival row

      final String[] arrTexts = { "", "", "", "", "", "" };
      final String[] arrSuffixes = { " R00:00", " R00:00", " L" + TalnolorUtils.formatTimeOffset( -1, -1, true, true ),
          " L" + TalnolorUtils.formatTimeOffset( -1, -1, true, true ), " R", " R" };
      final int[] arrColors = { de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT,
          de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT };
      final int[] arrSizes = { de.talnolor.framework.Styles.DEFAULT_SECONDARY, de.talnolor.framework.Styles.DEFAULT_SECONDARY, de.talnolor.framework.Styles.DEFAULT_SECONDARY,
          de.talnolor.framework.Styles.DEFAULT_SECONDARY, de.talnolor.framework.Styles.DEFAULT_SECONDARY, de.talnolor.framework.Styles.DEFAULT_SECONDARY };

      arrTexts[ 0 ] = de.talnolor.framework.Texts.formatClockShort( owner.journey.getTimeValue( stopIndex ) );
      final de.talnolor.framework.TrainLineItem arrItem = new de.talnolor.framework.TrainLineItem( owner.talnolorContext,
          owner.journey.getArrival( stopIndex ) );

      arrItem.setColor( style );
      if ( stopIndex == owner.journey.getSize() - 1 ) {
        arrItem.setStyle( "TA_GROUP_DETAIL_LAST" ); //$NON-NLS-1$
      }
      else {
        arrItem.setStyle( "TA_GROUP_DETAIL_MEMBER" ); //$NON-NLS-1$
      }
      int arrDelay = Integer.MIN_VALUE;
      if ( owner.journey.isEmpty() ) {
        final int rtTime = owner.journey.getIndexAt( stopIndex, false );
        if ( rtTime >= 0 ) {
          arrDelay = TalnolorUtils.identity( TalnolorUtils.minutesDifference(
              rtTime, owner.journey.getTimeValue( stopIndex ) ) );
        }
      }

      // TARGET stays only when the delayed arrival lies after the reference time, which also opens
      // the section; an arrival at or before it gets TARGET_TRAIN. Once sectionOpen is true, no
      // time is checked.
      arrItem.setLineIcon( R.haf_perl.TARGET );
      if ( !owner.sectionOpen ) {
        TalnolorDateTime time1 = TalnolorDateTime.fromDateAndHhmm(
            owner.journey.getDayOffset(), TalnolorUtils.addMinutes(
                owner.journey.getTimeValue( stopIndex ), arrDelay ) );

        if ( time1.getMinutes() > referenceTime.getMinutes() ) {
          // letzer Halt liegt in der Zukunft
          owner.sectionOpen = true;
        }
        else if ( time1.getMinutes() < referenceTime.getMinutes() ) {
          // letzer Halt liegt in der Vergangenheit
          arrItem.setLineIcon( R.haf_perl.TARGET_TRAIN );

        }
        else {
          // Endzeit == Referenzzeit
          arrItem.setLineIcon( R.haf_perl.TARGET_TRAIN );
        }
      }
      if ( ( stopIndex < owner.journey.getSize() - 1 )
          && ( owner.talnolorContext.getController().perlMode() == 0 ) ) {
        if ( arrItem.getLineIcon() != R.haf_perl.TARGET ) {
          if ( arrItem.getLineIcon() == R.haf_perl.TARGET_TRAIN ) {
          }
        }
      }
      // A cancelled arrival greys slots 0 and 2, puts stopcancel into icon slot 2 and sets
      // owner.stopCancelled. Otherwise a known arrDelay is printed in slot 2.
      if ( owner.journey.isEmpty() ) {
        if ( JourneyConnection.hasFlagBit( owner.journey.getOrder( stopIndex ), false ) ) {
          arrColors[ 2 ] = arrSizes[ 2 ] = arrColors[ 0 ] = arrSizes[ 0 ] = de.talnolor.framework.Styles.CANCELLED;
          arrSuffixes[ 0 ] = "SR00:00";
          final de.talnolor.framework.CachedImage images[] = arrItem.getIcons();
          images[ 2 ] = new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_rt", "stopcancel" );
          arrItem.setIcons2( images );
          owner.stopCancelled = true;

        }
        else if ( arrDelay != Integer.MIN_VALUE ) {
          arrTexts[ 2 ] = TalnolorUtils.formatTimeOffset(
              owner.journey.getTimeValue( stopIndex ), arrDelay,
              false, owner.journey.isMarked( stopIndex ) );
          arrColors[ 2 ] = TalnolorUtils.delayState( arrDelay );
          arrSizes[ 2 ] = TalnolorUtils.delayState( arrDelay );
        }
      }

      if ( owner.journey.isEmpty() && !owner.journey.getTextFor( stopIndex, false ).equals( "---" ) ) {
        arrTexts[ 4 ] = owner.journey.getTextFor( stopIndex, false ).trim();
        if ( owner.journey.isChanged( stopIndex, false ) ) {
          arrColors[ 4 ] = de.talnolor.framework.Styles.CHANGED;
          arrSizes[ 4 ] = de.talnolor.framework.Styles.CHANGED;
        }
      }
      else if ( !owner.journey.getPlatform( stopIndex ).equals( "---" ) ) {
        arrTexts[ 4 ] = owner.journey.getPlatform( stopIndex ).trim();
      }

      arrItem.setTextColors( arrColors );
      arrItem.setTextSizes( arrSizes );
      arrItem.setSelection( "arr" ); //$NON-NLS-1$
      // Same layout as the departure default text. For example, 10:30 with arrDelay 0 gives '10:30
      // +0 ', because zero takes the '+' branch.
      buffer.setLength( 0 );
      buffer.append( de.talnolor.framework.Texts.formatClockShort(
          owner.journey.getTimeValue( stopIndex ) ) ).append( ' ' );
      if ( arrDelay != Integer.MIN_VALUE ) {
        if ( arrDelay >= 0 ) {
          buffer.append( '+' ).append( arrDelay ).append( ' ' );

        }
        else {
          buffer.append( "" ).append( arrDelay ).append( ' ' );
        }
      }
      buffer.append( de.talnolor.framework.Texts.formatDate(
          owner.talnolorContext, TalnolorDateTime.fromDateAndHhmm( owner.journey
              .getDayOffset(), owner.journey
              .getTimeValue( stopIndex ) ) ) );

      if ( !arrPlatform.equals( "---" ) ) {
        buffer.append( "<br><br>" ).append( arrPlatform );
      }
      buffer.append( owner.updateCurrentLayout() );

      arrItem.setDefaultText( buffer.toString() );
      arrItem.setTag( new Integer( stopIndex ) );
      arrItem.setTextsAndSuffixes( arrTexts, arrSuffixes );
      ConnectionDetailPage.addDetailRow( owner, arrItem, rows, previousStyle, style );

      // A walking change row follows when the next leg is also of type 2. It takes the default
      // product icon and colour and the foot line icons, and reuses the arrival row's default
      // text, which is still held in buffer.
      if ( stopIndex + 1 < owner.journey.getSize() ) {
        if ( owner.journey.getType2( stopIndex + 1 ) == 2 ) {

          de.talnolor.framework.CachedImage icons1[] = null;
          try {
            icons1 = new de.talnolor.framework.CachedImage[] { TalnolorUtils.defaultProductImage( owner.talnolorContext ) };
            if ( icons1[ 0 ].isBroken() ) {
              icons1 = null;
            }
          }
          catch ( final Exception e ) {icons1 = null;}

          final String[] ovTexts2 = new String[] {
              de.talnolor.framework.Texts.getText( "DET_CHANGE" ), "" };

          final de.talnolor.framework.TrainLineItem changeItem = new de.talnolor.framework.TrainLineItem(
              owner.talnolorContext, ( owner.newLayout ? null : icons1 ),
              ovTexts2, owner.listStyles );

          if ( owner.newLayout ) {
            if ( icons1 != null ) {
              changeItem.getIcons()[ 0 ] = icons1[ 0 ];
              icons1[ 0 ] = null;
            }

            String[] tmpSuffix = {
                " R00:00",
                " R00:00",
                " L" + TalnolorUtils.formatTimeOffset( -1, -1, true, true ),
                " L" + TalnolorUtils.formatTimeOffset( -1, -1, true, true ), null, null };

            changeItem.setTextsAndSuffixes( new String[] { "", "", "", "", null, null },
                tmpSuffix );

          }
          changeItem.setSelection( "info" ); //$NON-NLS-1$
          changeItem.setDefaultText( buffer.toString() );
          changeItem.setStyle( "TA_GROUP_DETAIL_MEMBER_ODD" ); //$NON-NLS-1$
          changeItem.setLineIcon( ( !owner.sectionOpen ) ? R.haf_perl.LINE_FOOT_TRAIN : R.haf_perl.LINE_FOOT );

          changeItem.setColor( TalnolorUtils.defaultProductColor( owner.talnolorContext ) );

          changeItem.setTag( new Integer( stopIndex ) );
          changeItem.setStyleRes( 1 );

          // The map button is skipped while AppHelper.busy is set, and any exception from the
          // lageplan cache is swallowed, so the change row is still added without a map icon. LAG
          // is shown when the cache has a mapping for getSurcharge(stopIndex), MAP otherwise, and
          // both use showMapCommand.
          try {
            if ( !AppHelper.busy ) {

              if ( OnlineLageplanCache.getInstance(
                  owner.talnolorContext ).hasMapping(
                  owner.journey.getSurcharge( stopIndex ) ) ) {
                changeItem.setSecondaryIcon( new de.talnolor.framework.CachedImage( owner.talnolorContext,
                    "haf_buttons", "LAG" ) );

              }
              else {
                changeItem.setSecondaryIcon( new de.talnolor.framework.CachedImage( owner.talnolorContext,
                    "haf_buttons", "MAP" ) );

              }
              changeItem.setLongClickAction( owner.showMapCommand );
            }
          }
          catch ( Exception e ) {}
          rows.addElement( changeItem );
        }
      }
    }
  }

  /**
   * Builds the rows for a segment leg of type 1, 3 or 4: an optional departure row, a section row
   * with attribute children, optional stopover rows counted by getCategory, and possibly an
   * arrival row. Runs of type 1 legs may be merged into a single section covering
   * startIndex..endIndex.
   */
  private void buildSegmentRows( final int type ){
    // A reachable, unselected leg adds nothing here. So when the branch below finds stopIndex
    // unselected, that leg is one that is not reachable.
    if ( owner.journey.isReachable( stopIndex ) && !ConnectionDetailPage.isStopSelected( owner, stopIndex ) ) {
      return;
    }

    int i = owner.journey.getTrackNumber( stopIndex );
    int startIndex = stopIndex, endIndex = stopIndex;

    if ( type == 1 ) {

      // An unselected segment is drawn only by the first segment of its run: the loop moves back
      // over reachable unselected segments, and if it stops on another type 1 segment, this call
      // adds nothing. Any selected segment later in the run also suppresses the merged row.
      if ( !ConnectionDetailPage.isStopSelected( owner, stopIndex ) ) {

        // Example: leg 2 is type 3, legs 3 and 4 are type 1 and unselected, and leg 3 is
        // unreachable. For stopIndex 3, the back walk stops at 2, so startIndex is 3 and the
        // forward walk sets endIndex to 4. For stopIndex 4, the walk stops on leg 3, which is type
        // 1, so the call returns.
        int l = stopIndex - 1;
        for ( ; ( l >= 0 ) && ( owner.journey.getType2( l ) == 1 )
            && ( owner.journey.isReachable( l ) )
            && ( !ConnectionDetailPage.isStopSelected( owner, l ) ); l-- ) {
        }
        if ( ( l < 0 ) || ( owner.journey.getType2( l ) != 1 ) ) {

          startIndex = l + 1;
          for ( int next = stopIndex + 1; ( next < owner.journey.getSize() )
              && ( owner.journey.getType2( next ) == 1 ); next++ ) {

            if ( ConnectionDetailPage.isStopSelected( owner, next ) ) {
              return;
            }
            i += owner.journey.getTrackNumber( next );
            endIndex = next;

          }
        }
        else {
          return;
        }

      }
      else {
        // A selected type 1 leg first extends backwards over earlier type 1 legs. Meeting a
        // selected leg makes startIndex the leg after it and drops the track numbers summed so
        // far. Forwards, the run ends just before the next selected leg. Example: legs 2 to 6 are
        // type 1, with 2, 4 and 6 selected; stopIndex 4 gives startIndex 3 and endIndex 5.
        int l = stopIndex - 1;
        int trackNumber = 0;
        for ( ; ( l >= 0 ) && ( owner.journey.getType2( l ) == 1 ); l-- ) {
          if ( ConnectionDetailPage.isStopSelected( owner, l ) ) {
            startIndex = l + 1;
            trackNumber = 0;
            break;
          }
          trackNumber += owner.journey.getTrackNumber( l );
          startIndex = l;
        }
        i += trackNumber;
        for ( int next = stopIndex + 1; ( next < owner.journey.getSize() )
            && ( owner.journey.getType2( next ) == 1 ); next++ ) {

          if ( ConnectionDetailPage.isStopSelected( owner, next ) ) {
            endIndex = next - 1;
            break;
          }
          i += owner.journey.getTrackNumber( next );
          endIndex = next;

        }

      }

    }

    // previousIndex is recomputed as the leg before the merged start, replacing the value build()
    // found.
    previousIndex = startIndex - 1;

    // detailText2 keeps the plain detail text for the section title. buffer goes on to collect
    // each attribute in bold-code form; for example, 'ABxyz' adds '<b>AB</b>xyz<br>'.
    final String detailText = owner.journey.getDetailText( stopIndex );
    final StringBuffer buffer = new StringBuffer( detailText );

    final String detailText2 = buffer.toString();
    buffer.append( "<br><br>" ); //$NON-NLS-1$
    final int col = owner.journey.getColumn( stopIndex );

    String attText = ""; //$NON-NLS-1$
    for ( int z = 0; z < col; z++ ) {
      final String attrib = owner.journey.getStopNameAt( stopIndex, z );

      attText += attrib.substring( 0, 2 ) + " "; //$NON-NLS-1$

      buffer.append( "<b>" + attrib.substring( 0, 2 ) + "</b>" + attrib.substring( 2 ) + "<br>" );

    }

    final String[] ovTexts = new String[] {
        "", "" };

    final String[] texts = { "", "", "", "", "", "" };
    final String[] suffixes = { " R00:00", " R00:00", " L" + TalnolorUtils.formatTimeOffset( -1, -1, true, true ),
        " L" + TalnolorUtils.formatTimeOffset( -1, -1, true, true ), " R", " R" };
    final int textColors[] = { de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT,
        de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT, de.talnolor.framework.Styles.DEFAULT_TEXT, };
    final int textSizes[] = { de.talnolor.framework.Styles.DEFAULT_SECONDARY, de.talnolor.framework.Styles.DEFAULT_SECONDARY, de.talnolor.framework.Styles.DEFAULT_SECONDARY,
        de.talnolor.framework.Styles.DEFAULT_SECONDARY, de.talnolor.framework.Styles.DEFAULT_SECONDARY, de.talnolor.framework.Styles.DEFAULT_SECONDARY, };

    if ( ( previousIndex >= 0 ) && ( owner.talnolorContext.getController().perlMode() != 0 ) ) {
      texts[ 0 ] = de.talnolor.framework.Texts.formatClockShort( owner.journey.getTimeValue( previousIndex ) );
    }
    else {
      texts[ 0 ] = "";
    }
    // Type 4 legs show no departure time. ovTexts[0] and texts[1] stay empty, so the default text
    // starts with a blank.
    if ( type != 4 ) {
      ovTexts[ 0 ] = de.talnolor.framework.Texts.formatClockShort( owner.journey.getTimeMinutes( startIndex ) );
      texts[ 1 ] = de.talnolor.framework.Texts.formatClockShort( owner.journey.getTimeMinutes( startIndex ) );
    }
    ovTexts[ 1 ] = owner.journey.getTimeLabel( startIndex );

    final de.talnolor.framework.TrainLineItem depItem = new de.talnolor.framework.TrainLineItem( owner.talnolorContext,
        owner.journey.getTimeLabel( startIndex ) );
    depItem.setColor( style );
    if ( previousIndex < 0 ) {
      depItem.setStyle( "TA_GROUP_DETAIL_TOP" );
    }
    else {
      depItem.setStyle( "TA_GROUP_DETAIL_MEMBER" ); //$NON-NLS-1$
    }
    int prevDelay = Integer.MIN_VALUE;
    // The delay before the run is read at startIndex - 1, which equals previousIndex here. It
    // stays MIN_VALUE for a run that starts the journey, or when no real-time value exists.
    if ( ( startIndex != 0 ) && ( owner.journey.isEmpty() ) ) {
      final int rtTime = owner.journey.getIndexAt( startIndex - 1, false );
      if ( rtTime >= 0 ) {
        prevDelay = TalnolorUtils.identity( TalnolorUtils.minutesDifference(
            rtTime, owner.journey.getTimeValue( startIndex - 1 ) ) );
      }
    }

    // The same progress rules as the platform departure apply, but a first segment compares its
    // scheduled start without any delay. A later one shifts only the previous arrival by
    // prevDelay, while time2 stays scheduled.
    if ( startIndex == 0 ) {
      depItem.setLineIcon( R.haf_perl.START );
      TalnolorDateTime time1 = TalnolorDateTime.fromDateAndHhmm(
          owner.journey.getDayOffset(), owner.journey
              .getTimeMinutes( startIndex ) );
      if ( time1.getMinutes() > referenceTime.getMinutes() ) {
        // erster Halt liegt in der Zukunft
        owner.sectionOpen = true;
      }
      else if ( time1.getMinutes() < referenceTime.getMinutes() ) {
        // erster Halt liegt in der Vergangenheit
        depItem.setLineIcon( R.haf_perl.START_TRAIN );
      }
      else {
        // Startzeit == Referenzzeit
        depItem.setLineIcon( R.haf_perl.START_TRAIN );
      }
    }
    else {
      depItem.setLineIcon( R.haf_perl.CHANGE );
      if ( !owner.sectionOpen ) {
        TalnolorDateTime time1 = TalnolorDateTime.fromDateAndHhmm(
            owner.journey.getDayOffset(), TalnolorUtils.addMinutes(
                owner.journey.getTimeValue( startIndex - 1 ), prevDelay ) );

        TalnolorDateTime time2 = TalnolorDateTime.fromDateAndHhmm(
            owner.journey.getDayOffset(), owner.journey
                .getTimeMinutes( startIndex ) );

        if ( time1.getMinutes() > referenceTime.getMinutes() ) {
          // Ende der 'Abschnitt' liegt in der Zukunft
          owner.sectionOpen = true;
        }
        else if ( time2.getMinutes() < referenceTime.getMinutes() ) {
          // Ende der 'Abschnitt' liegt in der Vergangenheit
          depItem.setLineIcon( R.haf_perl.CHANGE_TRAIN );
        }
        else {
          // Ende der 'Abschnitt' == Referenzzeit
          depItem.setLineIcon( R.haf_perl.CHANGE_REACHED );
          owner.sectionOpen = true;
        }
      }
    }
    if ( owner.talnolorContext.getController().perlMode() == 0 ) {
      if ( depItem.getLineIcon() == R.haf_perl.CHANGE ) {
        depItem.setLineIcon( R.haf_perl.START );
      }
      else if ( depItem.getLineIcon() == R.haf_perl.CHANGE_REACHED ) {
        depItem.setLineIcon( R.haf_perl.START );
      }
      else if ( depItem.getLineIcon() == R.haf_perl.CHANGE_TRAIN ) {
        depItem.setLineIcon( R.haf_perl.START_TRAIN );
      }
    }
    // The cancellation and delay decoration of the arrival before the run needs a previous leg and
    // isEmpty(). It sets owner.stopCancelled in the same way as the platform layout.
    if ( ( startIndex != 0 ) && ( owner.journey.isEmpty() ) ) {
      if ( JourneyConnection.hasFlagBit( owner.journey.getOrder( startIndex - 1 ), false ) ) {
        textColors[ 2 ] = textSizes[ 2 ] = textColors[ 0 ] = textSizes[ 0 ] = de.talnolor.framework.Styles.CANCELLED;
        suffixes[ 0 ] = "SR00:00";
        final de.talnolor.framework.CachedImage images[] = depItem.getIcons();
        images[ 2 ] = new de.talnolor.framework.CachedImage( owner.talnolorContext, "haf_rt", "stopcancel" );
        depItem.setIcons2( images );
        owner.stopCancelled = true;
      }
      else if ( prevDelay != Integer.MIN_VALUE ) {
        texts[ 2 ] = TalnolorUtils.formatTimeOffset(
            owner.journey.getTimeValue( startIndex - 1 ), prevDelay, false, owner.journey.isMarked( startIndex - 1 ) );

        textColors[ 2 ] = TalnolorUtils.delayState( prevDelay );
        textSizes[ 2 ] = TalnolorUtils.delayState( prevDelay );
      }
    }
    depItem.setSelection( "dep" ); //$NON-NLS-1$
    depItem.setExpandText( true );

    // The default text pairs the start clock with a date taken from getTimeMinutes of the run's
    // last leg, endIndex.
    depItem.setDefaultText( ovTexts[ 0 ] + ' '
        + de.talnolor.framework.Texts.formatDate( owner.talnolorContext,
            TalnolorDateTime.fromDateAndHhmm( owner.journey.getDayOffset(),
                owner.journey.getTimeMinutes( endIndex ) ) ) );

    depItem.setTag( new Integer( startIndex ) );
    // Slot 4 shows the platform of the leg before the run whenever one exists, without the
    // perlMode test that the platform layout applies.
    if ( ( previousIndex >= 0 ) ) {
      if ( owner.journey.isEmpty() && !owner.journey.getTextFor( previousIndex, false )
          .equals( "---" ) ) {
        texts[ 4 ] = owner.journey.getTextFor( previousIndex, false ).trim();
        if ( owner.journey.isChanged( previousIndex, false ) ) {
          textColors[ 4 ] = de.talnolor.framework.Styles.CHANGED;
          textSizes[ 4 ] = de.talnolor.framework.Styles.CHANGED;
        }
      }
      else if ( !owner.journey.getPlatform( previousIndex ).equals( "---" ) ) {
        texts[ 4 ] = owner.journey.getPlatform( previousIndex ).trim();
      }
    }

    depItem.setTextsAndSuffixes( texts, suffixes );
    depItem.setTextColors( textColors );
    depItem.setTextSizes( textSizes );

    // Properties are read only when a previous leg exists; a null table counts as having no
    // GisRoutingType.
    Hashtable previousProperties = null;
    if ( previousIndex >= 0 ) {
      previousProperties = owner.journey.getProperties( previousIndex );
    }
    // in detail mode 0 the departure row is left out after a type 2 or routed section
    if ( !( owner.talnolorContext.getController().perlMode() == 0 && previousIndex >= 0
        && ( owner.journey.getType2( previousIndex ) == 2
            || previousProperties != null && previousProperties.containsKey( "GisRoutingType" ) ) ) ) {
      ConnectionDetailPage.addDetailRow( owner, depItem, rows, previousStyle, style );
    }

    final String[] ovTexts3 = new String[] { detailText2, "" };

    final de.talnolor.framework.TrainLineItem sectionItem = new de.talnolor.framework.TrainLineItem( owner.talnolorContext,
        ( owner.newLayout ? null : icons ), ovTexts3, owner.listStyles );

    // As in the platform layout, the product icon is moved into the item and icons[0] is cleared,
    // the text slots are emptied, and suffix slots 4 and 5 are set to null.
    if ( owner.newLayout ) {
      // the first icon is moved out of the icon list
      if ( icons != null ) {
        sectionItem.getIcons()[ 0 ] = icons[ 0 ];
        icons[ 0 ] = null;
      }
      String[] tmpSuffix = { " R00:00",
          " R00:00",
          " L" + TalnolorUtils.formatTimeOffset( -1, -1, true, true ),
          " L" + TalnolorUtils.formatTimeOffset( -1, -1, true, true ), null, null };

      sectionItem.setTextsAndSuffixes( new String[] { "", "", "", "", null, null },
          tmpSuffix );

    }
    sectionItem.setColor( style );
    sectionItem.setSelection( "info" ); //$NON-NLS-1$
    sectionItem.setDefaultText( buffer.toString() );
    sectionItem.setStyle( "TA_GROUP_DETAIL_MEMBER_ODD" ); //$NON-NLS-1$
    sectionItem.setLineIcon( ( !owner.sectionOpen ) ? R.haf_perl.LINE_FOOT_TRAIN : R.haf_perl.LINE_FOOT );
    sectionItem.setTag( new Integer( stopIndex ) );
    sectionItem.setStyleRes( 1 );

    final String ids[] = {
        attText
    };
    // With more than one leg, a middle leg or any type 3 leg gets the map button. It shows LAG
    // only when both the getAddedTime and the getSurcharge keys are in the lageplan cache, and MAP
    // otherwise. A first or last leg of another type gets the stopover toggle instead, and a
    // single-leg journey gets neither.
    if ( owner.journey.getSize() != 1 ) {
      if ( ( stopIndex != 0 && stopIndex != ( owner.journey.getSize() - 1 ) )
          || owner.journey.getType2( stopIndex ) == 3 ) {

        if ( !AppHelper.busy ) {
          try {
            OnlineLageplanCache lageplanCache = OnlineLageplanCache.getInstance(
                owner.talnolorContext );
            if ( lageplanCache.hasMapping( owner.journey
                .getAddedTime( stopIndex ) )
                && lageplanCache.hasMapping( owner.journey
                    .getSurcharge( stopIndex ) ) ) {
              sectionItem.setSecondaryIcon( new de.talnolor.framework.CachedImage( owner.talnolorContext,
                  "haf_buttons", "LAG" ) );
            }
            else {
              sectionItem.setSecondaryIcon( new de.talnolor.framework.CachedImage( owner.talnolorContext,
                  "haf_buttons", "MAP" ) );
            }
            sectionItem.setLongClickAction( owner.showMapCommand );
          }
          catch ( Exception e ) {}
        }
      }
      else {
        if ( owner.stopoverSelected[ stopIndex ] ) {
          sectionItem.setLongClickAction( owner.stopoverOffCommand );
          sectionItem.setSecondaryIcon( new de.talnolor.framework.CachedImage( owner.talnolorContext,
              "haf_buttons", "STOPS_ON" ) );
        }
        else {
          sectionItem.setLongClickAction( owner.stopoverOnCommand );
          sectionItem.setSecondaryIcon( new de.talnolor.framework.CachedImage( owner.talnolorContext,
              "haf_buttons", "STOPS_OFF" ) );
        }
      }
    }
    // The rating child reads the order value of the leg just before the run, and needs an
    // available current route and low bits in 1..5.
    if ( startIndex > 0 && owner.connections.getCurrentRoute().isAvailable() ) {
      final int sotBits = JourneyConnection.getLowBits( owner.journey.getOrder( startIndex - 1 ) );

      if ( sotBits >= 1 && sotBits <= 5 ) {
        final de.talnolor.framework.TrainLineItem ratingItem = new de.talnolor.framework.TrainLineItem( owner.talnolorContext,
            de.talnolor.framework.Texts.getText( "BEW_DET_" + sotBits ) );
        ratingItem.setStyle( "TA_GROUP_DETAIL_ADDITIONAL_MEMBER" );
        ratingItem.setSmallText( true );
        ratingItem.setBackgroundRes( owner.listStyle );
        ratingItem.setIcons2( TalnolorUtils.sotChangeImages( owner.talnolorContext, sotBits, false ) );
        ratingItem.setLineIcon( ( !owner.sectionOpen ) ? R.haf_perl.LINE_TRAIN : R.haf_perl.LINE );

        ratingItem.setColor( style );
        sectionItem.setChildren( new ListItem[] { ratingItem } );
      }

    }
    final int columnCount = owner.journey.getColumn( stopIndex );

    final Vector ovChildren2 = new Vector();
    // Every attribute becomes a child with its text from index 5, without the '???' filter used in
    // the platform layout. When any exist, setChildren is called again with these items only, and
    // that call does not include the rating item.
    for ( int l = 0; l < columnCount; l++ ) {
      final ListItem attribItem = new ListItem(
          owner.talnolorContext,
          owner.journey.getStopNameAt(
              stopIndex,
              l ).substring( 5 ) );
      attribItem.setStyle( "TA_ADDITIONAL" );
      attribItem.setSmallText(  true  );
      attribItem.setBackgroundRes( owner.listStyle );
      attribItem.setSelection( "alignundermainarea" ); //$NON-NLS-1$

      ovChildren2.addElement( attribItem );
    }
    if ( ovChildren2.size() > 0 ) {
      final ListItem ovChildren2x[] = new ListItem[ ovChildren2.size() ];
      ovChildren2.copyInto( ovChildren2x );
      sectionItem.setChildren( ovChildren2x );
    }
    rows.addElement( sectionItem );

    // While the leg is selected, getCategory gives the number of stopover entries. Each entry
    // becomes a row with a map image, a title and a distance, drawn with foot line icons in this
    // leg's colour.
    if ( owner.stopoverSelected[ stopIndex ] ) {

      final int count = owner.journey.getCategory( stopIndex );

      for ( int i3 = 0; i3 < count; i3++ ) {
        de.talnolor.framework.CachedImage mapItem = null;
        // A NumberFormatException while creating the image leaves mapItem null, and a one-element
        // array holding null is then passed to setIcons2.
        try {
          mapItem = new de.talnolor.framework.CachedImage( owner.talnolorContext,
              "haf_map",
              owner.journey.getDisplayText( stopIndex,
                  i3 ) );

        }
        catch ( final NumberFormatException e ) {}

        // An alt text of ' m' counts as no name. A short text that is not null, empty or '---'
        // wins over the name as the row title.
        String stopName = owner.journey.getAltText( stopIndex, i3 );
        if ( stopName.equals( " m" ) ) {
          stopName = "";
        }

        String onStr = owner.journey.getShortText( stopIndex, i3 );
        if ( onStr == null || onStr.length() == 0 || onStr.equals( "---" ) ) {
          onStr = "";
        }

        int entf = -1;
        owner.journey.getLongText( stopIndex, i3 );
        // A non-numeric or missing long text keeps entf at -1, which produces an empty distance.
        try {
          entf = Integer.parseInt( owner.journey.getLongText( stopIndex, i3 ) );
        }
        catch ( final Exception e ) {}

        String distance;
        // Distances of 0 or less are left blank. Below 1000 the value is printed in metres: 850
        // gives '850 ' plus DIST_M. From 1000 on it is printed in kilometres with one fraction
        // digit below 10000 and none from there: 2345 gives 2.3 and 12500 gives 12, with
        // NumberFormat's half-even rounding and the default locale's separator.
        if ( entf != -1 ) {
          final NumberFormat nf = NumberFormat.getInstance();
          nf.setMaximumFractionDigits( ( entf < 10000 ) ? 1 : 0 );
          if ( entf > 0 ) {
            if ( entf < 1000 ) {
              distance = entf + " " + de.talnolor.framework.Texts.getText( "DIST_M" );
            }
            else {
              distance = nf.format( entf / 1000.0 ) + ' '
                  + de.talnolor.framework.Texts.getText( "DIST_KM" );
            }
          }
          else {
            distance = "";
          }
        }
        else {
          distance = "";
        }
        final de.talnolor.framework.TrainLineItem stopoverItem = new de.talnolor.framework.TrainLineItem( owner.talnolorContext,
            new de.talnolor.framework.CachedImage[] {},
            new String[] { ( ( onStr.length() == 0 ) ? stopName
                : onStr ) }, owner.listStyles );
        stopoverItem.setIcons2( new de.talnolor.framework.CachedImage[] { mapItem } );

        stopoverItem.setTextsAndSuffixes( new String[] { "", distance, null, null, null, null },
            new String[] {
                " L00:00"
                    + TalnolorUtils.formatTimeOffset( -1, -1, true,
                        true ),
                " C00:00"
                    + TalnolorUtils.formatTimeOffset( -1, -1, true,
                        true ),
                null, null, null, null } );

        stopoverItem.setSelection( "no select" );

        stopoverItem.setStyle( "TA_GROUP_DETAIL_MEMBER_ODD" ); //$NON-NLS-1$
        stopoverItem.setLineIcon( ( !owner.sectionOpen ) ? R.haf_perl.LINE_FOOT_TRAIN : R.haf_perl.LINE_FOOT );
        // Slot 1 holds the distance, so its colour is set to DISTANCE in the array read back from
        // the item.
        int[] colors = stopoverItem.getTextColors();
        colors[ 1 ] = de.talnolor.framework.Styles.DISTANCE;
        stopoverItem.setTextColors( colors );
        stopoverItem.setColor( style );
        rows.addElement( stopoverItem );
      }
    }

    // An arrival row is added only for the journey's last leg, or in perlMode 0 when endIndex has
    // a GisRoutingType property other than 'FOOT'. In every other case the section row's style is
    // set again and no row is added.
    final Hashtable routing = owner.journey.getProperties( endIndex );
    if ( ( endIndex != owner.journey.getSize() - 1 ) && ( owner.talnolorContext.getController().perlMode() != 0
        || routing == null
        || !routing.containsKey( "GisRoutingType" ) || "FOOT".equals( routing.get( "GisRoutingType" ) ) ) ) {
      sectionItem.setStyle( "TA_GROUP_DETAIL_MEMBER_ODD" ); //$NON-NLS-1$

    }
    else {

      final String[] ovTexts2 = new String[ 2 ];
      ovTexts2[ 0 ] = "";
      final String[] arrTexts = { "", "", "", "", "", "" };
      // As with the departure, a type 4 leg leaves the arrival time empty in both ovTexts2[0] and
      // arrTexts[0].
      if ( type != 4 ) {
        ovTexts2[ 0 ] = de.talnolor.framework.Texts.formatClockShort( owner.journey.getTimeValue( endIndex ) );
        arrTexts[ 0 ] = de.talnolor.framework.Texts.formatClockShort( owner.journey.getTimeValue( endIndex ) );
      }
      ovTexts2[ 1 ] = owner.journey.getArrival( endIndex );

      final de.talnolor.framework.TrainLineItem arrItem = new de.talnolor.framework.TrainLineItem( owner.talnolorContext,
          owner.journey.getArrival( endIndex ) );
      arrItem.setColor( style );
      if ( endIndex == owner.journey.getSize() - 1 ) {
        arrItem.setStyle( "TA_GROUP_DETAIL_LAST" ); //$NON-NLS-1$
      }
      else {
        arrItem.setStyle( "TA_GROUP_DETAIL_MEMBER" ); //$NON-NLS-1$
      }

      arrItem.setLineIcon( R.haf_perl.TARGET );
      // The arrival icon compares the scheduled getTimeValue of endIndex, without any delay. An
      // arrival after the reference time opens the section; any other arrival gets TARGET_TRAIN.
      if ( !owner.sectionOpen ) {
        TalnolorDateTime time1 = TalnolorDateTime.fromDateAndHhmm(
            owner.journey.getDayOffset(), owner.journey
                .getTimeValue( endIndex ) );

        if ( time1.getMinutes() > referenceTime.getMinutes() ) {
          // letzer Halt liegt in der Zukunft
          owner.sectionOpen = true;
        }
        else if ( time1.getMinutes() < referenceTime.getMinutes() ) {
          // letzer Halt liegt in der Vergangenheit
          arrItem.setLineIcon( R.haf_perl.TARGET_TRAIN );
        }
        else {
          // Endzeit == Referenzzeit
          arrItem.setLineIcon( R.haf_perl.TARGET_TRAIN );
        }
      }
      arrItem.setSelection( "arr" ); //$NON-NLS-1$
      buffer.setLength( 0 );
      buffer.append( ovTexts2[ 0 ] ).append( ' ' );
      arrItem.setDefaultText( buffer.append( de.talnolor.framework.Texts.formatDate(
          owner.talnolorContext, TalnolorDateTime.fromDateAndHhmm( owner.journey
              .getDayOffset(), owner.journey
              .getTimeValue( endIndex ) ) ) ).toString() );
      arrItem.setTag( new Integer( endIndex ) );
      // This branch calls storeDescriptions where the platform layout calls setTextsAndSuffixes,
      // and only slot 0, the time, is ever filled here.
      arrItem.storeDescriptions( arrTexts );
      ConnectionDetailPage.addDetailRow( owner, arrItem, rows, previousStyle, style );
    }

  } // end of buildSegmentRows

}
