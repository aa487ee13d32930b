/*
 * Orders journeys by their departure at the first stop. Each side's day offset and first time are
 * turned into a total minute count, and the comparison sorts ascending.
 */
package de.talnolor.main;

import java.util.Comparator;

class FirstStopComparator
    implements Comparator
{

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareByFirstStop( (JourneySections)obj, (JourneySections)obj1);
    }

    public int compareByFirstStop(JourneySections conni, JourneySections connj)
    {
        TalnolorDateTime timei = TalnolorDateTime.fromDateAndHhmm(conni.getDayOffset(), conni.getTimeMinutes(0));
        TalnolorDateTime timej = TalnolorDateTime.fromDateAndHhmm(connj.getDayOffset(), connj.getTimeMinutes(0));
        // A negative result puts conni first. For example, 480 against 500 gives -20, so the
        // earlier departure sorts ahead.
        return timei.getMinutes() - timej.getMinutes();
    }

    final TripSearchResult owner;

    FirstStopComparator(TripSearchResult h)
    {
        owner = h;
    }
}
