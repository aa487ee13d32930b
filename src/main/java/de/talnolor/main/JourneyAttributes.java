/*
 * Abstract read-only accessors over a table of journey attributes: some are looked up by type and
 * offset, others by row, and they return codes, flag values and masks, labels and hashtables.
 */
package de.talnolor.main;

import java.util.Hashtable;

public abstract class JourneyAttributes {

    public abstract int getCount();

    public abstract int getTypeCode(int type);

    public abstract int getFlagValue(int type, int offset);

    public abstract int getFlagMask(int type, int offset);

    public abstract Hashtable getAttributeMap(int type);

    public abstract int getIndexValue(int row);

    public abstract int getPriority(int row);

    public abstract Hashtable getExtraMap(int row);

    public abstract String getLabel(int row);

    public abstract int getColumnValue(int row);

    public abstract String getName2(int row);

}
