/*
 * Holds the values of one journey entry and answers the JourneySections accessors from them,
 * mostly ignoring the index argument because the entry counts as a single item. The constructor
 * spreads its arguments over private fields, and the getters return those fields directly. Records
 * added with addRecord are read by 1-based number: getWeight gives the next number, and getCost
 * walks that chain to find the next cancelled or uncancelled record. A delay in minutes, with
 * Integer.MIN_VALUE meaning none, decides getIndex, getKind and the shifted hhmm time from
 * getIndexAt. updateEntry adds or replaces "name - value" lines in options.
 */
package de.talnolor.main;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Single journey section entry with optional attached records.
 */
public class MenuItemData extends JourneySections
{
    private String   code;
    private String   name;
    private int      width;
    private int      height;
    private String   key;
    private String   shortName;
    private String	 description;
    private String   extraText;
    private String   footer;
    private String[] options;
    private String   caption;
    private String   hint;
    private String   category;
    private String   extraInfo;
    private int      typeCode;
    private int      count;
    /**
     * Integer.MIN_VALUE marks that no delay is known, and getIndex, getKind and getIndexAt each
     * test for it before using the value. Both constructors overwrite it, the short one with 0.
     */
    private int      delayMinutes = Integer.MIN_VALUE;
    private String   text = null;

    private String   title;
    private String   subject = null;
    private String   label;
    private String   subLabel;
    private String   detail;
    /**
     * Created on the first addRecord. Each record is a Hashtable read with int keys 0 to 6, which
     * autobox to Integer, so the tables must be filled with Integer keys: 0 direction, 1 remark, 2
     * colour, 3 symbol, 4 line name, 5 cancel flag, 6 a Vector of String[] rows.
     */
    private Vector   records;

    private String   hexValue;
    private TalnolorDateTime startTimeValue;
    private TalnolorDateTime endTimeValue;

    private boolean  marked = false;
    private boolean  enabled = true;
    private boolean  flagged = false;
    private boolean  offline;

    /**
     * The three positions stay -1 until setIndices is called, and hasIndices is true only when all
     * three are zero or more.
     */
    private int      sectionIndex = -1;
    private int      itemIndex    = -1;
    private int      rowIndex     = -1;

    /**
     * Several arguments land in fields with another name: text goes to shortName, subject goes to
     * text (read by getStatus), and title goes to subject (read by getCaption), while value goes
     * into the inherited dayOffset. options is stored by reference, so a replacement in
     * updateEntry also changes the caller's array, while an append swaps in a new array.
     */
    public MenuItemData(String code, String name,
                        String key, String text,
                        int value, int width, int height,
                        String description, int delay,
                        String eText, String footer,
                        String[] options,
                        String caption, String hint,
                        String subject,
                        int type, int count,
                        String category, String extraInfo,
                        String title, boolean offline)
    {
        this.code = code;
        this.name = name;
        this.typeCode = type;
        this.count = count;

        this.key = key;
        this.shortName = text;
        this.dayOffset = value;
        this.width = width;
        this.height = height;

        this.description = description;
        this.delayMinutes = delay;
        this.extraText    = eText;
        this.footer       = footer;

        this.options = options;
        this.caption = caption;
        this.hint    = hint;
        this.text    = subject;

        this.category = category;
        this.extraInfo = extraInfo;
        this.subject = title;

        this.offline = offline;
    }

    public MenuItemData(String code, int type, int count, int value, int width, String name)
    {
        // The short form passes code as key with an empty code, height -1 and a delay of 0, so
        // getIndex and getKind both give 0.
        this("", name, code, "", value, width, -1,
                "", 0, null,
                "", null, null, null, null,
                type, count, null, null, null, false);
    }

    public void setIndices(int section, int row, int ind)
    {
        sectionIndex = section;
        rowIndex = row;
        itemIndex = ind;
    }

    public boolean hasIndices()
    {
        return rowIndex >= 0 && itemIndex >= 0 && sectionIndex >= 0;
    }

    public int getSectionIndex()
    {
        return sectionIndex;
    }

    public int getRowIndex()
    {
        return rowIndex;
    }

    public int getItemIndex()
    {
        return itemIndex;
    }

    @Override
    public String getCaption()  { return subject; }

    @Override
    public String getDescription()   { return footer; }

    @Override
    public int getTimeMinutes(int index)
    {
        return width;
    }

    @Override
    public int getType2(int index)
    {
        return 2;
    }

    @Override
    public String getLabel(int index)  { return getArrival(0); }

    @Override
    public int getCode2(int index) { return 0; }

    @Override
    public String getNote(int index) { return caption; }

    @Override
    public String getDisplayName(int index)
    {
        // A non-null hint overrides the inherited display name for every index.
        return hint == null? super.getDisplayName(index) : hint;
    }

    @Override
    public String getName3(){ return label; }

    @Override
    public int getColumn(int index) { return options == null ? 0 : options.length; }

    @Override
    public String getStopNameAt(int column, int index)
    {
        // The column argument is ignored and index picks from options, so a null options array or
        // an index outside 0 to length-1 throws.
        return options[index];
    }

    @Override
    public String getDescriptionAt(int index)   { return shortName; }

    @Override
    public String getTimeLabel(int index)   { return code; }

    @Override
    public int getAddedTime(int index) { return typeCode; }

    @Override
    public String getArrival(int index)  { return name; }

    @Override
    public int getSurcharge(int index) { return count; }

    @Override
    public int getNextIndex() { return 0; }

    @Override
    public String getStopName(int index) { return toPlainName(key); }

    @Override
    public String getDeparture(int index)    { return formatShortName(key); }

    @Override
    public int getSize() { return 1; }

    @Override
    public boolean isEmpty() { return true; }

    @Override
    public int getIndex()
    {
        // The sentinel maps to -1, and negative delays are clamped to 0, so -5 gives 0 and 12
        // gives 12.
        return delayMinutes == Integer.MIN_VALUE? -1 : Math.max(0, delayMinutes);
    }

    @Override
    public String getLabelText() { return extraText; }

    @Override
    public int getKind()
    {
        // The checks run in order: offline wins over any delay. The sentinel test must come before
        // the negative test, because Integer.MIN_VALUE is itself negative and would otherwise give
        // -4. A delay of 3 gives 5, 0 gives 0 and -2 gives -4.
        return offline? -2 : delayMinutes > 0? 5
              : delayMinutes == Integer.MIN_VALUE? -3
              : delayMinutes < 0? -4
              : 0;
    }

    @Override
    public String getTextFor(int row, boolean amTrain) { return description; }

    @Override
    public int getWeight(int index) // index = element nach der man sucht
    {
        // Acts as a successor function over 1-based record numbers. With three records, 0 gives 1,
        // 1 gives 2, 2 gives 3, and 3 gives 0, which ends the walk. With no records the result is
        // 0, and indexes above the size are not checked, so they just return index+1.
        if (records == null || records.size() == 0 || index == records.size())
           return 0;
        else
           return index + 1;
    }

    /**
     * Adds a record.
     */
    public void addRecord(Hashtable rec)
    {
        // Creating the vector on first use keeps records null until then, and getWeight treats
        // null the same as an empty list.
        if (records == null)
            records = new Vector();
        records.addElement(rec);
    }

    /**
     * Index is 1-based as produced by getWeight; index 0 is the journey itself, whose destination
     * is returned. An empty record list throws for other indexes, and so does an index past the end.
     */
    @Override
    public String getDirection(int index)  { return index == 0 ? name : (String)((Hashtable)records.elementAt(index - 1)).get(0); }

    @Override
    public String getOperator(int index)  { return getDirection(index); }

    @Override
    public String getRemark(int index)     { return (String)((Hashtable)records.elementAt(index - 1)).get(1); }

    @Override
    public String getColor(int index)        { return (String)((Hashtable)records.elementAt(index - 1)).get(2); }

    @Override
    public String[][] getDetailTable(int index)
    {
        // Elements of the key-6 Vector must be String[] because copyInto stores them into a
        // String[][]; a missing entry gives null rather than an empty table.
        Vector v = (Vector)((Hashtable)records.elementAt(index - 1)).get(6);
        String[][] s;
        if (v == null)
            s = null;
        else
        {
            s = new String[v.size()][];
            v.copyInto(s);
        }

        return s;

    }
    @Override
    public String getSymbol(int index)      {
        // A missing value at key 3 here, and at key 4 in getLineName, comes back as an empty
        // string rather than null.
        String result = (String)((Hashtable)records.elementAt(index - 1)).get(3);
        return result == null? "" : result;
    }
    @Override
    public String getLineName(int index)
    {
        String result = (String)((Hashtable)records.elementAt(index - 1)).get(4);
        return result == null? "" : result;
    }
    @Override
    public boolean isCancelled(int index)
    {
        String s = (String)((Hashtable)records.elementAt(index - 1)).get(5);
        // Only the exact string "1" counts as cancelled; a missing flag or any other text means
        // not cancelled.
        return (s != null) && (s.equals("1"));
    }

    @Override
    public String getStatus(int index) { return text; }

    @Override
    public String getExtraInfo(int index) { return extraInfo; }

    @Override
    public int getCost(int index, boolean cancelled)
    {
        // Walks forward from the record after index using getWeight and returns the first record
        // number whose cancel flag equals the cancelled argument, or 0 when the walk ends. With
        // flags no, yes, no, getCost(0, true) checks 1 and then returns 2, while getCost(2, false)
        // checks only 3 and returns 3.
        int j = getWeight(index);
        while (j != 0)
        {
            if (cancelled)
                { if (isCancelled(j)) return j; }
            else
                { if (!isCancelled(j)) return j; }

            j = getWeight(j);
        }

        return 0;
    }

    public void setMarked(boolean newFlag)
    {
        marked = newFlag;
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Adds or replaces an entry (line) in the "options" field of this object.
     *
     * @param name the name of the entry. If an existing entry starts with
     *        the name it will be replaced. Otherwise the new entry will be added.
     * @param value the value for the entry. The entry itself will be built as
     *        <tt>&lt;name&gt; - &lt;value&gt;</tt>
     */
    public void updateEntry(String name, String value)
    {
        // Treating a null list as empty lets the search and the grow-by-one copy below run
        // unchanged.
        if (options == null)
        {
            options = new String[0];
        }

        for(int i=0; i<options.length; i++)
        {
            // This is a prefix match, and only the first entry that starts with name is replaced.
            // For example, name "Bus" also matches an entry "Bus 12 - x".
            if(options[i].startsWith(name))
            {
                options[i] = name + " - " + value;
                return;
            }
        }

        // Appending copies everything into an array one element longer, so each new name costs a
        // full copy.
        String nexts[] = new String[options.length + 1];
        for(int i=0; i<options.length; i++)
            nexts[i] = options[i];

        nexts[options.length] = name + " - " + value;

        options = nexts;
    }

    @Override
    public String getTitle()
    {
        // bit string from the hex value, cut to the number of days in the period
        char result[] = new char[hexValue.length() * 4];

        for(int i=0; i<hexValue.length(); i++)
        {
          // Each hex digit is parsed on its own, turned into binary and left-padded to four
          // characters, so "3" becomes "0011" and "A" becomes "1010". A non-hex character throws
          // NumberFormatException.
          String s = Integer.toBinaryString(Integer.parseInt(String.valueOf(hexValue.charAt(i)),16));
          while(s.length()<4)
            s = "0" + s;
          for(int j=3; j>=0; j--)
            result[i*4 + j] = s.charAt(j);
        }

        final String dtEnd = getSummary(false);
        final String dtStart = getSummary(true);
        // The day count is inclusive, so equal start and end dates give 1. With hexValue "A3" and
        // an end five days after the start, count1 is 6 and "10100011" is cut to "101000". A
        // period longer than four days per hex digit makes substring throw.
        int count1 = TalnolorDateTime.parseIso8601(dtEnd).getDaysSince1980() - TalnolorDateTime.parseIso8601(dtStart).getDaysSince1980() + 1;

        return new String(result).substring(0,count1);
    }

    /**
     * Returns the formatted start date if {@code startDate} is true,
     * otherwise the formatted end date.
     */
    @Override
    public String getSummary(boolean startDate)
    {
        return startDate ? startTimeValue.formatDate() : endTimeValue.formatDate();
    }

    @Override
    public int getTimeValue(int n)
    {
        return height;
    }

    @Override
    public int getIndexAt(int n, boolean raw)
    {
        if (delayMinutes == Integer.MIN_VALUE)  return -1;
        int hmsecs = getPlannedTime(0);
        // Treats the planned time as hhmm: it splits the value into minutes, adds the delay and
        // rebuilds hhmm. 1345 with a delay of 20 gives 13*60+45+20 = 845 minutes, which is 1405.
        // There is no wrap at midnight, so 2350 plus 20 gives 2410.
        int secs = hmsecs / 100 *60 + hmsecs % 100 + delayMinutes;

        return secs / 60 *100 + secs % 60;
    }

    public void setTitle(String s, int style)
    {
        // The style argument is ignored; only the text is kept, for getHelp.
        title = s;
    }

    @Override
    public String getHelp(int kind) { return title; }

    public void setEnabled(boolean state)
    {
        enabled = state;
    }

    @Override
    public boolean isVisible()
    {
        // isVisible and isEnabled report the same enabled flag, which setEnabled sets.
        return enabled;
    }

    public void setFlagged(boolean sel)
    {
        flagged = sel;
    }

    @Override
    public boolean isMarked(int index)
    {
        // The single flag set by setFlagged answers for every index.
        return flagged;
    }

    public void dropLastWord(String value)
    {
        // Stores value unchanged as label, which getName3 returns.
        label = value;
    }

    public void leadingLetters(String value)
    {
        subLabel = value;
    }

    public void setDetail(String value)
    {
        detail = value;
    }

}
