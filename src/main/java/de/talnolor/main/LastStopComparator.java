/*
 * Orders journeys by their arrival at the last stop, at index size - 1, converted to total
 * minutes.
 */
package de.talnolor.main;

import java.util.Comparator;

class LastStopComparator
    implements Comparator
{

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareByLastStop( (JourneySections)obj, (JourneySections)obj1);
    }

    public int compareByLastStop(JourneySections connj, JourneySections conni)
    {
        TalnolorDateTime timej = TalnolorDateTime.fromDateAndHhmm(connj.getDayOffset(), connj.getTimeMinutes(connj.getSize() - 1));
        TalnolorDateTime timei = TalnolorDateTime.fromDateAndHhmm(conni.getDayOffset(), conni.getTimeMinutes(conni.getSize() - 1));
        // The first argument is the minuend, so the order is ascending whatever the parameter
        // names say. For example, 600 against 590 gives 10, so the later arrival sorts after.
        return timej.getMinutes() - timei.getMinutes();
    }

    final TripSearchResult owner;

    LastStopComparator(TripSearchResult h)
    {
        owner = h;
    }
}
