/*
 * Expands one connection record from TalnolorBinaryData into a list of dated connections. The
 * constructor splits the record into sections, keeping an optional prefix apart. The search
 * methods then walk those sections in time order, day by day, and take a section on a day only
 * when its bit for that day is set. search, searchFrom and searchFromLimit rebuild the result
 * array through searchInternal, while searchBackward and searchForward extend an existing
 * non-empty result array at its front or back. Types 3 and 4 make every walk use each section's
 * last time value instead of its first time.
 */
package de.talnolor.main;

import java.util.Vector;

/**
 * searchInternal, searchBackward and searchForward hold the scanner's lock, so their replacements
 * of results and resultCount do not interleave with each other.
 */
public final class ConnectionScanner
    // ************************************************************************
    // Konstruktoren
    // ************************************************************************
{
  /**
   * Selected connections in ascending time order; each successful search replaces the whole array
   * rather than changing entries in place.
   */
  private JourneyConnection results[];
  /**
   * -1 until the first search has run; afterwards it equals results.length.
   */
  private int resultCount = -1;
  /**
   * Entry whose index comes from getPrimaryId, kept out of sections; null when that id is -1.
   */
  private JourneyConnection prefix = null;
  /**
   * False for type 3 or 4; then sections are matched and ordered by their last time value instead
   * of their first time.
   */
  private boolean forward = true;
  private int type = 0;
  /**
   * Set from isExtended; raises the default limit in searchFrom from 5 to 30.
   */
  private boolean longRange = false;
  /**
   * Subtracted from a day number to get the bit index passed to isBitSet.
   */
  private int baseTime;
  /**
   * endTime - baseTime is the highest bit index scanned by getEarliest and getLatest.
   */
  private int endTime;
  /**
   * Number of entries in sections; it starts as the record total and drops by one when a prefix
   * exists.
   */
  private int sectionCount;
  /**
   * Kept in read order for forward walks and sorted by last time mod 2400 for backward walks.
   */
  private JourneyConnection[] sections;

  // ************************************************************************
  // Oeffentliche Methoden
  // ************************************************************************

  public ConnectionScanner(TalnolorBinaryData data, int type) {
    // nimm die E-Verbindung entgegen und zerlege sie
    // -----------------------------------------------------------------
    // in die Tagessektionen. Sortiere dabei die Sektionen innerhalb der
    // von der Suchrichtung vorgegebenen Reihenfolge.
    // -----------------------------------------------------------------
    this.type = type;
    baseTime = data.getParamCount();
    endTime = data.getSectionCount();
    sectionCount = data.getTimeBase();
    // lies Kennzeichen, ob wir einen langen Verbindungssatz haben
    if (data.isExtended()) longRange = true;
    // lies Verbindungspraefix (falls angegeben)
    int index = 0;
    int prefixIndex = data.getPrimaryId();
    // -1 means no prefix; otherwise that entry is built separately and is not counted as a
    // section.
    if (prefixIndex != -1) {
        prefix = new JourneyConnection(data, prefixIndex);
        sectionCount--;
    }
    // lies alle Sektionen in JourneyConnection-Objekte ein,
    // dabei wird das Verbindungspraefix uebersprungen
    sections = new JourneyConnection[sectionCount];
    for (int i = 0; i < sectionCount; i++) {
        // Steps over the prefix slot: with prefixIndex 1 and four entries, sections receive
        // entries 0, 2 and 3.
        if (index == prefixIndex) index++;
        sections[i] = new JourneyConnection(data,index);
        index++;
    }
    // bestimme Suchrichtung der Sektionen
    if (this.type == 3 ||
        this.type == 4)
        forward = false;
    // ordne die Sektionen so an, dass fruehe Ankunftszeiten
    // vor spaeten Ankunftszeiten stehen
    if (!forward) {
        // Bubble sort on the last time value mod 2400, so the backward walk can step from the
        // array's end to earlier sections; a last time of 2530 sorts as 130, ahead of 2300. The
        // ordered flag ends the sort after a pass with no swap.
        for (int i = 0; i < (sectionCount-1); i++) {
            boolean ordered = true;
            for (int j = 0; j < (sectionCount-1)-i; j++) {
                int t1 = sections[j].getTimeValue(sections[j].getSize() - 1) % 2400;
                int t2 = sections[j+1].getTimeValue(sections[j+1].getSize() - 1) % 2400;
                if (t1 > t2) {
                    JourneyConnection cTemp = sections[j];
                    sections[j] = sections[j+1];
                    sections[j+1] = cTemp;
                    ordered = false;
                }
            }
            if (ordered) break;
        }
    }
  }

 /**
  * Liefert den frueheren der beiden Verzeichnis-Grenzpunkte aller
  * Einzelverbindungen der Sammelverbindung.
  */
  public TalnolorDateTime getEarliest() { 
    // 0 means nothing found yet; with no sections the returned time has millis 0.
    long xResult = 0;
    for (int i=0;i<sections.length;i++) {
        // j moves up to the first set day bit and stops at endTime - baseTime if none is set.
        int j=0;
        while (!sections[i].isBitSet(j) && j < (endTime - baseTime)) j++;
        TalnolorDateTime xSearch;
        // Forward walks use the section's first time, backward walks its last time value, the same
        // reference times searchInternal uses.
        if (forward)
            xSearch = TalnolorDateTime.fromDateAndHhmm(j + baseTime, sections[i].getTimeMinutes(0));
        else
            xSearch = TalnolorDateTime.fromDateAndHhmm(j + baseTime, sections[i].getTimeValue(sections[i].getSize()-1));
        // Keeps the smallest millis over all sections.
        if (xResult == 0 || xSearch.getMillis() < xResult)
            xResult = xSearch.getMillis();
    }
    TalnolorDateTime cResult = new TalnolorDateTime();
    cResult.setMillis(xResult);
    return cResult;
  }

 /**
  * Liefert den spaeteren der beiden Verzeichnis-Grenzpunkte aller
  * Einzelverbindungen der Sammelverbindung.
  */
  public TalnolorDateTime getLatest() {
    // Starting at 0 means any real time is larger; with no sections millis 0 is returned.
    long xResult = 0;
    for (int i=0;i<sections.length;i++) {
        // j moves down from the highest bit index to the last set bit and stops at 0.
        int j = endTime - baseTime;
        while (!sections[i].isBitSet(j) && j != 0) j--;
        TalnolorDateTime xSearch;
        if (forward)
            xSearch = TalnolorDateTime.fromDateAndHhmm(j + baseTime, sections[i].getTimeMinutes(0));
        else
            xSearch = TalnolorDateTime.fromDateAndHhmm(j + baseTime, sections[i].getTimeValue(sections[i].getSize()-1));
        // Keeps the largest millis over all sections.
        if (xSearch.getMillis() > xResult)
            xResult = xSearch.getMillis();
    }
    TalnolorDateTime cResult = new TalnolorDateTime();
    cResult.setMillis(xResult);
    return cResult;
  }

 /**
  * Liefert eine der selektierten Verbindungen im Verbindungsvektor.
  */
  public JourneyConnection getResult(int index) {
    // Valid only for 0 <= index < getResultCount() after a search; before any search the array is
    // null.
    return results[index];
  }

 /**
  * Liefert die erste Verbindung der Sammelverbindung, sofern die
  * Sammelverbindung eine Verbindung enthaelt, die vor dem Verbindungsverzeichnis liegt.
  */
  public JourneyConnection getFirst() {
    // null when the record has no prefix.
    return prefix;
  }

 /**
  * Liefert die Anzahl der selektierten Verbindungen in der Sammelverbindung.
  */
  public int getResultCount() {
    return resultCount;
  }

 /**
  * Bereite die uebergebene Sammelverbindung vor, so dass sie Verbindungen
  * aus dem Bereiche [start-end] der im Verzeichnis liegenden Einzelverbindungen
  * enthaelt.
  */
  public boolean search(TalnolorDateTime start, TalnolorDateTime end) {
    // steuere die Selektion der Verbindungen
    return searchInternal(start,end,-1);
  }

 /**
  * Bereite die uebergebene E-Verbindung mit Verbindungen der Einzelverbindungen
  * nach dem uebergebenen Zeitpunkt.
  */
  public boolean searchFrom(TalnolorDateTime start) {
    int maxCount;
    // The walk stops once this many connections are selected or the 2880-minute window is passed.
    // It can run past the limit only to finish sections that share the same time.
    if (longRange) maxCount = 30; else maxCount = 5;
    // steuere die Selektion der Verbindungen
    return searchFromLimit(start,maxCount);
  }

 /**
  * Bereite die uebergebene E-Verbindung mit Verbindungen der Einzelverbindungen
  * nach dem uebergebenen Zeitpunkt.
  */
  public boolean searchFromLimit(TalnolorDateTime start, int limit) {
    // steuere die Selektion der Verbindungen
    boolean result = false;
    // For a backward walk, start becomes the range end. After the swap in searchInternal it is
    // still the anchor, and the far end is null.
    if (forward)
        result = searchInternal(start,null,limit);
    else
        result = searchInternal(null,start,limit);
    return result;
  }

  // ************************************************************************
  // Interne Methoden
  // ************************************************************************

  private synchronized boolean searchInternal(TalnolorDateTime start,
                                              TalnolorDateTime end,
                                              int limit) {
    boolean found = false;
    // With no sections, the result is an empty array and the method returns false.
    if (sectionCount == 0) {
        results = new JourneyConnection[0];
        resultCount = 0;
    } else {
        // ---------------------------------------------------------------
        // Nimm die Einzelverbindungen in zeitlicher Reihenfolge auf dem
        // Verbindungsverzeichnis entgegen und ermittle fuer den Bereich
        // [start-end] alle Verbindungen dieser Einzelverbindung.
        // ---------------------------------------------------------------
        TalnolorDateTime firstNProp = start;
        TalnolorDateTime lastNProp = end;
        // For type 3 or 1, the given range and limit are ignored. The range runs from getEarliest
        // to getLatest, and limit -1 turns off the count condition because size() < -1 never
        // holds.
        if (type == 3 ||
            type == 1) {
            firstNProp = getEarliest();
            lastNProp = getLatest();
            limit = -1;
        }
        // bei Rueckwaertssuche ist das Bereichsende der Bezugspunkt
        if (!forward) {
            // After the swap, firstNProp is the anchor the walk starts from and lastNProp is the
            // far end. lastNProp is null when only a limit was given.
            TalnolorDateTime swapProp = firstNProp;
            firstNProp = lastNProp;
            lastNProp = swapProp;
        }
        int startMinutes = firstNProp.getHhmm();
        int  searchDate = firstNProp.getDaysSince1980();
        int  searchTime = 0;
        int  orgIndex = 0;
        // Picks the first section whose first time is at or after the anchor's time. If every
        // section is earlier, the walk wraps to section 0 of the next day; for example, sections
        // at 0800 and 1200 with an anchor at 1300 start at index 0 on searchDate + 1.
        if (forward) {
          for (int j=0;j<sectionCount;j++) {
            searchTime = sections[j].getTimeMinutes(0);
            if (searchTime >= startMinutes) {
                orgIndex = j;
                break;
            }
            if (j == (sectionCount-1))
                orgIndex = -1;
          }
          if (orgIndex == -1) {
            orgIndex = 0;
            searchDate++;
          }
          searchTime = sections[orgIndex].getTimeMinutes(0);
        } else {
          // Searches from the last section down for the latest one whose last time mod 2400 is at
          // or before the anchor. The value sectionCount marks no match and leads to the last
          // section of the previous day.
          for (int j = (sectionCount-1);true;j--) {
            searchTime = sections[j].getTimeValue(sections[j].getSize()-1);
            searchTime = searchTime % 2400;
            if (searchTime <= startMinutes) {
                orgIndex = j;
                break;
            }
            if (j == 0) {
                orgIndex = sectionCount;
                break;
            }
          }
          if (orgIndex == sectionCount) {
            searchDate--;
            orgIndex = sectionCount-1;
          }
          searchTime = sections[orgIndex].getTimeValue(sections[orgIndex].getSize()-1);
          searchTime = searchTime % 2400;
        }
        // cSearch is the date and time of the section being examined and is tested against the
        // loop bounds.
        TalnolorDateTime cSearch = TalnolorDateTime.fromDateAndHhmm(searchDate,searchTime);
        // These four values record the step just taken; the -1 start values make the tie test
        // false on the first pass.
        int startIndex=-1; int startDate=-1; int startTime=-1; int settime=-1;
        // This local Vector shadows the field; this.results refers to the array field.
        Vector results = new Vector();
        if (forward) {

          // The loop continues while under the limit and within 2880 minutes (48 hours) of the
          // anchor, or while not yet past lastNProp. It also continues when the last step stayed
          // on the same day and reached a section with the same time, so equal times are never
          // split.
          while ((results.size() < limit &&                     // Anzahl-Restriktion
                  cSearch.getMinutes() <= firstNProp.getMinutes() + 2880) ||
                 (lastNProp != null &&                          // Zeit-Restriktion
                  cSearch.getMinutes() <= lastNProp.getMinutes()) ||
                 (startIndex == orgIndex && startDate == searchDate && startTime == settime) ) {
              // A section is taken only if its bit for searchDate - baseTime is set. Each hit
              // becomes a new JourneyConnection that carries that day.
              if (sections[orgIndex].isBitSet(searchDate - baseTime)) {
                JourneyConnection cTemp = new JourneyConnection(sections[orgIndex].getMapping(),
                                                                sections[orgIndex].getIndex2());
                cTemp.setDayOffset(searchDate);
                results.addElement(cTemp);
              }
              startDate=searchDate;
              // Moves to the next section and wraps to section 0 on the next day.
              orgIndex++;
              if (orgIndex == sectionCount) {
                orgIndex = 0;
                searchDate++;
              }
              startIndex = orgIndex;
              startTime = searchTime;
              settime = sections[orgIndex].getTimeMinutes(0);
              searchTime = settime;
              cSearch = TalnolorDateTime.fromDateAndHhmm(searchDate,searchTime);
          }

        } else {

          while ((results.size() < limit &&
                  cSearch.getMinutes() >= firstNProp.getMinutes() - 2880) ||
                 (lastNProp != null &&
                  cSearch.getMinutes() >= lastNProp.getMinutes())
                 ||
               (startIndex == orgIndex && startDate == searchDate && startTime == settime)) {
              // The part of the last time value above 2400 is treated as whole days and subtracted
              // from the date. For example, last time 2530, searchDate 100 and baseTime 90 test
              // bit 9 and store day 99.
              if (sections[orgIndex].isBitSet( searchDate -
                               sections[orgIndex].getTimeValue(sections[orgIndex].getSize()-1) / 2400 -
                               baseTime)) {
                long dummy = sections[orgIndex].getTimeValue(sections[orgIndex].getSize()-1) / 2400;
                JourneyConnection cTemp = new JourneyConnection(sections[orgIndex].getMapping(),
                                                                sections[orgIndex].getIndex2());
                cTemp.setDayOffset(searchDate - (int)dummy);
                // Inserting at the front keeps results ascending while this walk moves backward.
                results.insertElementAt(cTemp,0);
              }
              startDate=searchDate;
              // Steps to the previous section and wraps to the last section of the previous day.
              orgIndex--;
              if (orgIndex == -1)  {
                searchDate--;
                orgIndex = sectionCount-1;
              }
              startIndex = orgIndex;
              startTime = searchTime;
              searchTime = sections[orgIndex].getTimeValue(sections[orgIndex].getSize()-1);
              searchTime = searchTime % 2400;
              settime = searchTime;
              cSearch = TalnolorDateTime.fromDateAndHhmm(searchDate,searchTime);
           }
        }
        // The Vector is copied into a new array that replaces the field.
        this.results = new JourneyConnection[results.size()];
        results.copyInto(this.results);
        resultCount = this.results.length;
        found = (results.size() != 0);
    }
    return found;
  }

 /**
  * Suche rueckwerts nach mindestens einer weiteren (frueheren) Verbindung
  * ausgehend von der fruehesten bekannten Verbindung.
  * Die Verbindung wird unter der Annahme zurueckgeliefert, dass mindestens
  * eine Einzelverbindung des Verbindungsverzeichnis den Zeitpunkt enthaelt.
  */
  public synchronized boolean searchBackward(int count) {
    // Ermittle zunaechst den Zeitpunkt,
    // ab dem das Einfuegen erfolgen muss.
    TalnolorDateTime firstNProp;
    // Needs at least one result; the anchor is the date and time of results[0].
    if (forward) {
        firstNProp = TalnolorDateTime.fromDateAndHhmm(results[0].getDayOffset(),
                                                   results[0].getTimeMinutes(0));
    } else {
        firstNProp = TalnolorDateTime.fromDateAndHhmm(results[0].getDayOffset(),
                                                   results[0].getTimeValue(results[0].getSize()-1));
    }
    boolean found = false;
    int startMinutes = firstNProp.getHhmm();
    int  searchDate = firstNProp.getDaysSince1980();
    int  searchTime = 0;
    int  orgIndex = 0;
    if (forward) {
        // Only strictly earlier times qualify, so a section at the anchor time is not selected
        // again. If there is no match, the walk starts at the last section of the previous day.
        for (int j=(sectionCount-1);true;j--) {
          searchTime = sections[j].getTimeMinutes(0);
          if (searchTime < startMinutes) {
              orgIndex = j;
              break;
          }
          if (j == 0) {
              orgIndex = sectionCount;
              break;
          }
         }
        if (orgIndex == sectionCount) {
          orgIndex = sectionCount-1;
          searchDate--;
        }
        searchTime = sections[orgIndex].getTimeMinutes(0);
    } else {
        for (int j=(sectionCount-1);true;j--) {
          searchTime = sections[j].getTimeValue(sections[j].getSize()-1);
          searchTime = searchTime % 2400;
          if (searchTime < startMinutes) {
              orgIndex = j;
              break;
          }
          if (j == 0) {
              orgIndex = sectionCount;
              break;
          }
        }
        if (orgIndex == sectionCount) {
          orgIndex = sectionCount-1;
          searchDate--;
        }
        searchTime = sections[orgIndex].getTimeValue(sections[orgIndex].getSize()-1);
        searchTime = searchTime % 2400;
    }
    TalnolorDateTime cSearch = TalnolorDateTime.fromDateAndHhmm(searchDate,searchTime);
    int startIndex=-1; int startDate=-1; int startTime=-1; int settime=-1;
    Vector results = new Vector();
    if (forward) {
      // These are the same conditions as the backward walk in searchInternal, but measured against
      // count and 2880 minutes before the anchor, with no far end.
      while ((results.size() < count &&   // Anzahl muss passen
              cSearch.getMinutes() >= (firstNProp.getMinutes() - 2880)) ||  // Zeit muss passen
             (startIndex == orgIndex && startDate == searchDate && startTime == settime))
      {
          if (sections[orgIndex].isBitSet(searchDate - baseTime)) {
            JourneyConnection cTemp = new JourneyConnection(sections[orgIndex].getMapping(),
                                                            sections[orgIndex].getIndex2());
            cTemp.setDayOffset(searchDate);
            // Inserting at the front keeps the new, earlier connections ascending.
            results.insertElementAt(cTemp,0);
          }
          startDate=searchDate;
          orgIndex--;
          if (orgIndex == -1)  {
            searchDate--;
            orgIndex = sectionCount-1;
          }
          startIndex = orgIndex;
          startTime = searchTime;
          searchTime = sections[orgIndex].getTimeMinutes(0);
          settime = searchTime;
          cSearch = TalnolorDateTime.fromDateAndHhmm(searchDate,searchTime);
      }
    } else {
      while ((results.size() < count &&   // Anzahl muss passen
              cSearch.getMinutes() >= (firstNProp.getMinutes() - 2880)) ||  // Zeit muss passen
             (startIndex == orgIndex && startDate == searchDate && startTime == settime))
      {
          if (sections[orgIndex].isBitSet(searchDate -
                           sections[orgIndex].getTimeValue(sections[orgIndex].getSize()-1) / 2400 -
                           baseTime)) {
            long dummy = sections[orgIndex].getTimeValue(sections[orgIndex].getSize()-1) / 2400;
            JourneyConnection cTemp = new JourneyConnection(sections[orgIndex].getMapping(),
                                                            sections[orgIndex].getIndex2());
            cTemp.setDayOffset(searchDate - (int)dummy);
            results.insertElementAt(cTemp,0);
          }
          startDate=searchDate;
          orgIndex--;
          if (orgIndex == -1)  {
            searchDate--;
            orgIndex = sectionCount-1;
          }
          startIndex = orgIndex;
          startTime = searchTime;
          searchTime = sections[orgIndex].getTimeValue(sections[orgIndex].getSize()-1);
          searchTime = searchTime % 2400;
          settime = searchTime;
          cSearch = TalnolorDateTime.fromDateAndHhmm(searchDate,searchTime);
      }
    }
    // If nothing was found, results stay unchanged and the method returns false. Otherwise the old
    // results are appended after the new, earlier ones.
    if (results.size() != 0) {
       // Ueberkopiere die vorhandenen Verbindungen
       // in die angegebene Sammelverbindung.
       for (int i=0;i<this.results.length;i++)
          results.addElement(this.results[i]);
       // Setze die Anzahl der Ergebnisse
       this.results = new JourneyConnection[results.size()];
       results.copyInto(this.results);
       resultCount = this.results.length;
       found = true;
    }
    return found;
  }

 /**
  * Suche vorwaerts nach mindestens einer weiteren (spaeteren) Verbindung
  * ausgehend von der spaetesten bekannten Verbindung.
  * Die Verbindung wird unter der Annahme zurueckgeliefert, dass mindestens
  * eine weitere Einzelverbindung im Verbindungsverzeichnis liegt.
  */
  public synchronized boolean searchForward(int count) {
    // Ermittle den zeitpunkt, bei dem danach eingefuegt wird.
    TalnolorDateTime firstNProp;
    // Needs at least one result; the anchor is the date and time of the last result.
    if (forward) {
        firstNProp = TalnolorDateTime.fromDateAndHhmm(results[resultCount-1].getDayOffset(),
                                                   results[resultCount-1].getTimeMinutes(0));
    } else {
        firstNProp = TalnolorDateTime.fromDateAndHhmm(results[resultCount-1].getDayOffset(),
                                                   results[resultCount-1].getTimeValue(results[resultCount-1].getSize()-1));
    }
    boolean found = false;
    int startMinutes = firstNProp.getHhmm();
    int  searchDate = firstNProp.getDaysSince1980();
    int  searchTime = 0;
    int  orgIndex = 0;
    if (forward) {
        // Picks the first section strictly later than the anchor; if none is later, the walk uses
        // section 0 of the next day.
        for (int j=0;j<sectionCount;j++) {
          searchTime = sections[j].getTimeMinutes(0);
          if (searchTime > startMinutes) {
              orgIndex = j;
              break;
          }
          if (j == (sectionCount-1))
              orgIndex = -1;
        }
        if (orgIndex == -1) {
          orgIndex = 0;
          searchDate++;
        }
        searchTime = sections[orgIndex].getTimeMinutes(0);
    } else {
        // Same search on last times mod 2400, with the same wrap to the next day.
        for (int j=0;j<sectionCount;j++) {
          searchTime = sections[j].getTimeValue(sections[j].getSize()-1);
          searchTime = searchTime % 2400;
          if (searchTime > startMinutes) {
              orgIndex = j;
              break;
          }
          if (j == (sectionCount-1))
              orgIndex = -1;
        }
        if (orgIndex == -1) {
          orgIndex = 0;
          searchDate++;
        }
        searchTime = sections[orgIndex].getTimeValue(sections[orgIndex].getSize()-1);
        searchTime = searchTime % 2400;
    }
    TalnolorDateTime cSearch = TalnolorDateTime.fromDateAndHhmm(searchDate,searchTime);
    int startIndex=-1; int startDate=-1; int startTime=-1; int settime=-1;
    Vector results = new Vector();
    if (forward) {
        // The walk continues while under count and within 2880 minutes after the anchor, or while
        // the next section shares the time of the one just visited.
        while ((results.size() < count &&   // Anzahl
                cSearch.getMinutes() <= (firstNProp.getMinutes() + 2880)) ||  // Zeit
               (startIndex == orgIndex && startDate == searchDate && startTime == settime))
        {
          if (sections[orgIndex].isBitSet(searchDate - baseTime)) {
            JourneyConnection cTemp = new JourneyConnection(sections[orgIndex].getMapping(),
                                                            sections[orgIndex].getIndex2());
            cTemp.setDayOffset(searchDate);
            results.addElement(cTemp);
          }
          startDate=searchDate;
          orgIndex++;
          if (orgIndex == sectionCount) {
            orgIndex = 0;
            searchDate++;
          }
          startIndex = orgIndex;
          startTime = searchTime;
          searchTime = sections[orgIndex].getTimeMinutes(0);
          settime = searchTime;
          cSearch = TalnolorDateTime.fromDateAndHhmm(searchDate,searchTime);
        }
    } else {
        while ((results.size() < count &&   // Anzahl
                cSearch.getMinutes() <= (firstNProp.getMinutes() + 2880)) ||  // Zeit
               (startIndex == orgIndex && startDate == searchDate && startTime == settime))
        {
          if (sections[orgIndex].isBitSet(searchDate -
                           sections[orgIndex].getTimeValue(sections[orgIndex].getSize()-1) / 2400 -
                           baseTime)) {
            long dummy = sections[orgIndex].getTimeValue(sections[orgIndex].getSize()-1) / 2400;
            JourneyConnection cTemp = new JourneyConnection(sections[orgIndex].getMapping(),
                                                            sections[orgIndex].getIndex2());
            cTemp.setDayOffset(searchDate - (int)dummy);
            // Appended, because this walk moves forward in both modes.
            results.addElement(cTemp);
          }
          startDate=searchDate;
          orgIndex++;
          if (orgIndex == sectionCount) {
            orgIndex = 0;
            searchDate++;
          }
          startIndex = orgIndex;
          startTime = searchTime;
          searchTime = sections[orgIndex].getTimeValue(sections[orgIndex].getSize()-1);
          searchTime = searchTime % 2400;
          settime = searchTime;
          cSearch = TalnolorDateTime.fromDateAndHhmm(searchDate,searchTime);
        }
    }
    // Old results are inserted at positions 0 to n-1, so they come before the newly found later
    // ones.
    if (results.size() != 0) {
       // Ueberkopiere die vorhandenen Verbindungen
       // in die angegebene Sammelverbindung.
       for (int i=0;i<this.results.length;i++)
          results.insertElementAt(this.results[i],i);
       // Setze die Anzahl der Ergebnisse
       this.results = new JourneyConnection[results.size()];
       results.copyInto(this.results);
       resultCount = this.results.length;
       found = true;
    }
    return found;
  }

}
