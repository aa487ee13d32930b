/*
 * Reads one connection out of a binary result buffer, computing byte offsets into it afresh on
 * each call instead of parsing the data up front. A 12-byte header at 74 + index * 12 leads to the
 * connection's 20-byte section records. Their slots index shared areas: the 14-byte time-string
 * table at the int stored at 54, the name lists at the int at 58, the coordinate and stop blocks
 * at the int at 62, and the day bitmap records at the int at 32. Named-value attributes, per
 * connection and per section, come back as Hashtables through getProperties and drive the hailing,
 * replacement, announcement and routing-mode answers. The constructor resolves an optional
 * extension record into baseOffset, from which the order, index and section 6 lookups read, while
 * loaders installed through setOptions take over coordinates and stop texts for the first and last
 * section.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.Texts;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a single connection out of the result data.
 *
 * @see ResultData
 */
public class JourneyConnection extends JourneySections {

    /**
     * Optional loaders that replace the buffer's geometry and stop texts at the ends of the
     * connection: slot 0 serves section 0 and slot 1 serves the last section (getSize() - 1). The
     * array is null until setOptions is first called, and a slot left null means the buffer is
     * read as usual for that end.
     */
    private ConnectionLoader[] endpoints;

    /**
     * The result data we read out of.
     */
    protected TalnolorBinaryData data;


    /**
     * Absolute offset of this connection's extension record, or 0 when the buffer has no extension
     * area or the connection's slot in it is 0. The extension readers (getIndex, getKind,
     * getTotal, getIndexAt, getTextFor, getOrder, getDistance and the section 6 lookups) add their
     * field offsets to this value.
     */
    private int baseOffset;
    /**
     * Position of the connection in the result; it selects the 12-byte header at 74 + index * 12
     * and the 2-byte slots in the per-connection attribute, extension and versioned tables.
     */
    private int index;
    /**
     * When non-null, getSelection returns this instead of building a new adapter.
     */
    private JourneyAttributes sectionCache = null;

    /**
     * Leaves data null; every reader dereferences data, so it must be assigned before any getter
     * is called.
     */
    public JourneyConnection() {

    }

    /**
     * Sets only the index; data and baseOffset keep their defaults of null and 0.
     */
    public JourneyConnection(int index) {
        this.index = index;
    }

    /**
     * Instantiates a new journey connection from result data.
     *
     * @param data  the result data to read out of.
     * @param index the connection index, you are responsible for ensuring this index
     *              actually exists in the data.
     */
    public JourneyConnection(TalnolorBinaryData data, int index) {
        // Delegating first makes index available for the extension lookup below.
        this(index);
        this.data = data;
        // The extension area is optional: a value of 0 or less skips the lookup and stays in
        // baseOffset.
        baseOffset = data.getExtOffset();
        if (baseOffset > 0) {
            // The extension area starts with a table of 2-byte relative offsets at section2Offset,
            // one per connection; for example, index 4 reads the slot 8 bytes into that table.
            int offset = data.readUnsignedShort(baseOffset
                    + data.getSection2Offset() + index * 2);
            // A zero slot marks a connection without an extension record, so baseOffset is reset
            // to 0 and isEmpty reports false for it.
            if (offset != 0) {
                baseOffset += offset;
            } else {
                baseOffset = 0;
            }
        }
    }

    @Override
    public String getSubtitle() {
        // getAttrBase is the start of a table of 2-byte named-value references, one per
        // connection; 0 means the buffer carries no connection attributes, so there is no
        // subtitle.
        int o = data.getAttrBase();
        if (o == 0) {
            return null;
        }
        int attr = data.readUnsignedShort(o + index * 2);
        return data.findNamedValue(attr, "ConnectionId");
    }

    @Override
    public boolean isEnabled() {
        int o = data.getAttrBase();
        if (o == 0) {
            return false;
        }
        int attr = data.readUnsignedShort(o + index * 2);
        // Only the exact string "1" counts; any other value, or no value at all, gives false.
        return "1".equals(data.findNamedValue(attr, "HighPriorityAttr"));
    }

    /**
     * Tests day bit idx of this connection's service bitmap. The record sits at readInt(32) plus
     * the 2-byte record base from the header. It stores the first covered byte number at +2, the
     * byte count at +4 and the bits from +6, so only days first*8 up to (first+count)*8 - 1 can be
     * set.
     */
    public boolean isBitSet(int idx) {
        int o = idx + 0;
        int uConnection_uRecordBase = this.data
                .readUnsignedShort(index * 12 + 74 + 0);
        int uRecord_uFirst = this.data
                .readUnsignedShort(this.data
                        .readInt(32)
                        + uConnection_uRecordBase + 2);
        int uRecord_uCount = this.data
                .readUnsignedShort(this.data
                        .readInt(32)
                        + uConnection_uRecordBase + 4);
        // Example: first 2 and count 3 cover days 16 to 39. Day 19 gives relative bit 3, which is
        // byte 0 (3 >> 3) tested with mask 1 << 4, because bits are numbered from the most
        // significant end of each byte.
        if (uRecord_uFirst * 8 <= o
                && uRecord_uFirst * 8 + uRecord_uCount * 8 > o) {
            int uRecord_uBase = o - uRecord_uFirst * 8;
            return (this.data.readByte((uRecord_uBase >> 3)
                    + (uConnection_uRecordBase + this.data.readInt(32) + 6)) & 1 << (7 - (uRecord_uBase & 7))) != 0;
        } else {
            // Days outside the stored byte range are reported as not set rather than read.
            return false;
        }
    }

    @Override
    public String getDescription() {
        // The header's first 2-byte field is the same record base that isBitSet uses; the record's
        // first ushort is a string reference.
        int uConnection_uRecordBase = this.data
                .readUnsignedShort(index * 12 + 74 + 0);
        return data
                .getStringAt(this.data
                        .readUnsignedShort(uConnection_uRecordBase
                                + this.data.readInt(32) + 0));
    }

    /**
     * Reads one 2-byte field of a section record. The header holds a 4-byte entry base at +2, and
     * sections follow from that base + 74 in 20-byte strides, so section n, field b lies at base +
     * 74 + n * 20 + b. Slots read in this class: 0 time minutes, 2 departure time-string index, 4
     * time value, 6 arrival time-string index, 8 type, 10 name, 12 and 14 text or offsets, 16
     * attributes or text, 18 name-list offset.
     */
    private int getField(int n, int b) {
        int uConnection_uEntryBase = this.data
                .readInt(this.index * 12
                        + 74 + 2);
        return data
                .readUnsignedShort(uConnection_uEntryBase
                        + 74 + n * 20
                        + b);
    }

    /**
     * Uses the same addressing as getField, but resolves the field as a string reference through
     * getStringAt.
     */
    private String getStringField(int n, int b) {
        int uConnection_uEntryBase = this.data
                .readInt(this.index * 12
                        + 74 + 2);
        return data
                .getStringAt(data
                        .readUnsignedShort(uConnection_uEntryBase
                                + 74 + n * 20
                                + b));
    }

    @Override
    public int getTimeMinutes(int idx) {
        return getField(idx, 0);
    }

    @Override
    public int getTimeValue(int idx) {
        return getField(idx, 4);
    }

    @Override
    public int getType2(int idx) {
        // The type codes tested in this class are 1 and 2. Type 2 sections carry platform text,
        // description text and a stop name, while type 1 sections are checked for routing and Hide
        // attributes.
        return getField(idx, 8);
    }

    @Override
    public Hashtable getProperties(int idx) {
        // A negative idx selects the connection-level attributes from the getAttrBase table, the
        // same source getSubtitle and isEnabled read; getTitle passes -1 for this. Any
        // non-negative idx reads the named-value reference in section slot 16.
        if (idx < 0) {
            int o = data.getAttrBase();
            if (o == 0) {
                return null;
            }
            int attr = data.readUnsignedShort(o + index * 2);
            return data.readNamedValues(attr);
        } else {
            return data.readNamedValues(getField(idx, 16));
        }
    }

    @Override
    public int getTrackNumber(int idx) {
        // -1 is returned for type 2 sections and for any value that is missing or not numeric.
        int nTresult = -1;
        int n = getType2(idx);
        try {
            if (n == 2) {
            } else {
                // From format version 6 the value is a named Duration entry; before that, slot 16
                // holds the text directly.
                if (data.isVersion6Plus()) {
                    nTresult = Integer.parseInt(data.findNamedValue(getField(idx, 16),
                            "Duration"));
                } else {
                    nTresult = Integer.parseInt(getStringField(idx, 16));
                }
                // The value is in HHMM form; for example, 130 becomes 1 * 60 + 30 = 90 minutes.
                nTresult = (nTresult / 100) * 60 + nTresult % 100;
            }
        } catch (Exception ex) {
            nTresult = -1;
        }
        return nTresult;
    }

    @Override
    public String getLabel(int idx) {

        String sTresult;
        // Version 6 and later store the direction as a named value and return it unchanged.
        if (data.isVersion6Plus()) {
            sTresult = data.findNamedValue(getField(
                    idx, 16), "Direction");
        } else {
            sTresult = getStringField(idx,
                    16);
            // Older buffers store the text with a leading word in one of several languages, and
            // only the first matching prefix is removed; for example, "to Airport" becomes
            // "Airport".
            if (sTresult.startsWith("nach ")) {
                sTresult = sTresult.substring(5);
            } else if (sTresult.startsWith("to ")) {
                sTresult = sTresult.substring(3);
            } else if (sTresult.startsWith("Dir. ")) {
                sTresult = sTresult.substring(5);
            } else if (sTresult.startsWith("Kier. ")) {
                sTresult = sTresult.substring(6);
            }
        }
        return sTresult;
    }

    @Override
    public String getNote(int idx) {

        String sTresult;
        sTresult = null;
        // Older formats carry no class value, so null is returned for them.
        if (data.isVersion6Plus()) {

            sTresult = data.findNamedValue(
                    getField(idx, 16), "Class");
        }
        return sTresult;
    }

    @Override
    public String getDisplayName(int idx) {
        String sB;
        // The TalnolorName attribute wins when it is present; otherwise, and for all buffers older
        // than version 6, the compact name is used.
        if (data.isVersion6Plus()) {
            sB = data.findNamedValue(getField(
                    idx, 16), "TalnolorName");
            if (sB != null) {
                return sB;
            }
        }
        return getCompactName(idx);
    }

    @Override
    public int getColumn(int idx) {
        // Slot 18 is an offset relative to the int at 58, and the 2-byte value found there is
        // returned; getStopNameAt reads its 2-byte entries starting right after this value.
        return this.data.readUnsignedShort(getField(
                idx, 18)
                + this.data.readInt(58) + 0);
    }

    @Override
    public int getPriority(int idx) {
        int nTresult;
        if (endpoints != null) {
            // Installed endpoint loaders take precedence for the first and last section. In a
            // one-section connection, slot 0 wins because it is checked first.
            if (idx == 0 && endpoints[0] != null) {
                return endpoints[0].koordCount();
            }
            if (idx == this.getSize() - 1 && endpoints[1] != null) {
                return endpoints[1].koordCount();
            }
        }

        // An int of 0 at 62 means the buffer has no coordinate area, so the count is 0.
        if (data.readInt(62) != 0) {
            // Slot 14 gives this section's offset into that area, whose first 2 bytes hold the
            // number of 8-byte coordinate entries that getBounds reads.
            nTresult = data.readUnsignedShort(getField(idx,
                    14)
                    + data.readInt(62) + 0);
        } else {
            nTresult = 0;
        }
        return nTresult;
    }

    @Override
    public int[] getBounds(int idx, int cnt) {
        int[] nTresult1;
        if (idx == 0 && endpoints != null && endpoints[0] != null) {
            nTresult1 = endpoints[0].getKoordinate(cnt);
        } else if (idx == this.getSize() - 1 && endpoints != null
                && endpoints[1] != null) {
            nTresult1 = endpoints[1].getKoordinate(cnt);
        } else {
            // Entry cnt is a pair of ints after the 2-byte count; for example, cnt 2 starts 2 + 16
            // = 18 bytes into the section's block.
            int o = getField(idx, 14)
                    + data.readInt(62) + 2
                    + cnt * 8;
            nTresult1 = new int[]{data.readInt(o + 0),
                    data.readInt(o + 4)};
        }
        return nTresult1;
    }

    private int getStopRecordOffset(int idx) {
        // Skips past the count and all coordinate entries to reach the stop block that follows
        // them; with 3 entries it lies 2 + 24 = 26 bytes into the section's block. getPriority may
        // answer from an endpoint loader here when idx is the first or last section.
        int o = getField(idx, 14)
                + data.readInt(62) + 2
                + getPriority(idx) * 8;
        return o;
    }

    @Override
    public int getCategory(int idx) {
        int result;

        if (endpoints != null) {
            if (idx == 0 && endpoints[0] != null) {
                return endpoints[0].segmentCount();
            }
            if (idx == this.getSize() - 1 && endpoints[1] != null) {
                return endpoints[1].segmentCount();
            }
        }

        // The stop block is read only for compressed buffers that have a coordinate area and a
        // nonzero slot 14; otherwise the section lists no stops.
        if (data.isCompressed() && data.readInt(62) > 0
                && getField(idx, 14) > 0) {
            int o = getStopRecordOffset(idx);
            // The stop block starts with a 2-byte count of 12-byte stop entries, which
            // getDisplayText, getAltText and getShortText index.
            result = data.readUnsignedShort(o + 0);
        } else {
            result = 0;
        }

        return result;
    }

    @Override
    public String getDisplayText(int idx, int cnt) {
        if (idx == 0 && endpoints != null && endpoints[0] != null) {
            // Endpoint loaders serve the display, alt and short texts as segment fields 0, 1 and
            // 2.
            return endpoints[0].getSegmentField(cnt, 0);
        } else if (idx == this.getSize() - 1 && endpoints != null
                && endpoints[1] != null) {
            return endpoints[1].getSegmentField(cnt, 0);
        } else {

            // Stop cnt begins 2 + 12 * cnt bytes into the block, so cnt 1 starts at 14. Its string
            // references sit at +0, +6 and +8 for the display, alt and short text.
            int o = getStopRecordOffset(idx);
            return data.getStringAt(data.readUnsignedShort(o + 2
                    + 12 * cnt + 0));
        }
    }

    @Override
    public String getAltText(int idx, int cnt) {
        if (idx == 0 && endpoints != null && endpoints[0] != null) {
            return endpoints[0].getSegmentField(cnt, 1);
        } else if (idx == this.getSize() - 1 && endpoints != null
                && endpoints[1] != null) {
            return endpoints[1].getSegmentField(cnt, 1);
        } else {

            int o = getStopRecordOffset(idx);
            return data.getStringAt(data.readUnsignedShort(o + 2
                    + 12 * cnt + 6));

        }
    }

    @Override
    public String getShortText(int idx, int cnt) {
        if (idx == 0 && endpoints != null && endpoints[0] != null) {
            return endpoints[0].getSegmentField(cnt, 2);
        } else if (idx == this.getSize() - 1 && endpoints != null
                && endpoints[1] != null) {
            return endpoints[1].getSegmentField(cnt, 2);
        } else {

            int o = getStopRecordOffset(idx);
            return data.getStringAt(data.readUnsignedShort(o + 2
                    + 12 * cnt + 8));
        }
    }

    @Override
    public String getStopNameAt(int idx, int n1) {
        // Entry n1 of the name list at slot 18; the 2-byte value that getColumn reads comes before
        // the list, hence the extra 2.
        int uConnection_uExtensionField6_uEntry = this.data
                .readUnsignedShort(getField(idx, 18)
                        + this.data.readInt(58) + 2
                        + n1 * 2
                        + 0);
        return data
                .getStringAt(uConnection_uExtensionField6_uEntry);
    }

    @Override
    public String getDescriptionAt(int idx) {
        String sTresult;
        // Only type 2 sections have this text; other sections get the placeholder "---".
        if (getType2(idx) == 2) {
            sTresult = getStringField(idx, 12);
            // Drops one leading platform word in one of several languages, so "Gleis 7" becomes
            // "7"; text without a matching prefix is returned whole.
            if (sTresult.startsWith("Gleis ")) {
                sTresult = sTresult.substring(6);
            } else if (sTresult.startsWith("Voie ")) {
                sTresult = sTresult.substring(5);
            } else if (sTresult.startsWith("Bin. ")) {
                sTresult = sTresult.substring(5);
            } else if (sTresult.startsWith("Per. ")) {
                sTresult = sTresult.substring(5);
            } else if (sTresult.startsWith("Pl. ")) {
                sTresult = sTresult.substring(4);
            }
        } else {
            sTresult = "---";
        }
        return sTresult;
    }

    @Override
    public String getPlatform(int idx) {
        String sTresult;
        if (getType2(idx) == 2) {
            // Applies the same prefix stripping as getDescriptionAt, but to slot 14; sections that
            // are not type 2 fall back to the superclass.
            sTresult = getStringField(idx, 14);
            if (sTresult.startsWith("Gleis ")) {
                sTresult = sTresult.substring(6);
            } else if (sTresult.startsWith("Voie ")) {
                sTresult = sTresult.substring(5);
            } else if (sTresult.startsWith("Bin. ")) {
                sTresult = sTresult.substring(5);
            } else if (sTresult.startsWith("Per. ")) {
                sTresult = sTresult.substring(5);
            } else if (sTresult.startsWith("Pl. ")) {
                sTresult = sTresult.substring(4);
            }
        } else {
            sTresult = super.getPlatform(idx);
        }
        return sTresult;
    }

    @Override
    public String getTimeLabel(int idx) {
        String sTresult;
        // A section whose predecessor ends at a hailing point starts at one too, so the previous
        // section's HailingExit is checked before this section's own HailingEntry; section 0 has
        // no predecessor.
        if (idx > 0) {
            Hashtable properties = getProperties(idx - 1);
            if (properties != null && properties.containsKey("HailingExit")) {
                return Texts.getText("HAILINGPOINT");
            }
        }
        Hashtable properties = getProperties(idx);
        if (properties != null && properties.containsKey("HailingEntry")) {

            sTresult = Texts.getText("HAILINGPOINT");
        } else {
            // Otherwise slot 2 indexes the time-string table based at the int at 54. Its 14-byte
            // records hold a string reference at +0, an int at +2 and two ints at +6 and +10; for
            // example, record 5 starts at base + 70.
            int uConnection_uTimeStr = getField(idx, 2);
            int uConnection_uTimeStrBase = this.data.readInt(54);
            sTresult = data
                    .getStringAt(this.data
                            .readUnsignedShort(uConnection_uTimeStr
                                    * 14
                                    + uConnection_uTimeStrBase
                                    + 0));
        }
        return sTresult;
    }

    @Override
    public int[] getPath(int idx) {
        // Reads the two ints at +6 and +10 of the departure record selected by slot 2; getRange
        // does the same for the arrival record in slot 6.
        int uConnection_uTimeStr = getField(idx, 2);
        int uConnection_uTimeStrBase = this.data.readInt(54);
        return new int[]{data.readInt(uConnection_uTimeStr
                * 14 + uConnection_uTimeStrBase + 6),
                data.readInt(uConnection_uTimeStr
                        * 14 + uConnection_uTimeStrBase + 10)};
    }

    @Override
    public int[] getRange(int idx) {
        int uConnection_uTimeStr = getField(idx, 6);
        int uConnection_uTimeStrBase = this.data.readInt(54);
        return new int[]{data.readInt(uConnection_uTimeStr
                * 14 + uConnection_uTimeStrBase + 6),
                data.readInt(uConnection_uTimeStr
                        * 14 + uConnection_uTimeStrBase + 10)};
    }

    @Override
    public int getAddedTime(int idx) {
        int uConnection_uTimeStr = getField(idx, 2);
        int uConnection_uTimeStrBase = this.data.readInt(54);
        // Reads the int at +2 of the departure record; getArrivalAddedTime reads it from the
        // arrival record, and isReachable tests both against the station filter.
        return data.readInt(uConnection_uTimeStr
                * 14 + uConnection_uTimeStrBase + 2);
    }

    @Override
    public String getArrival(int idx) {
        String sTresult;
        // Mirrors getTimeLabel: the next section's HailingEntry, then this section's HailingExit,
        // turn the arrival into the hailing-point text. The last section has no successor.
        if (idx < this.getSize() - 1) {
            Hashtable properties = getProperties(idx + 1);
            if (properties != null && properties.containsKey("HailingEntry")) {
                return Texts.getText("HAILINGPOINT");
            }
        }
        Hashtable properties = getProperties(idx);
        if (properties != null && properties.containsKey("HailingExit")) {
            sTresult = Texts.getText("HAILINGPOINT");
            return sTresult;
        }
        // Slot 6 selects the arrival record in the same 14-byte table.
        int uConnection_uTimeStr = getField(idx, 6);
        int uConnection_uTimeStrBase = this.data.readInt(54);
        sTresult = data
                .getStringAt(this.data
                        .readUnsignedShort(uConnection_uTimeStr
                                * 14
                                + uConnection_uTimeStrBase
                                + 0));
        return sTresult;
    }

    @Override
    public int getArrivalAddedTime(int idx) {
        int uConnection_uTimeStr = getField(idx, 6);
        int uConnection_uTimeStrBase = this.data.readInt(54);
        return data.readInt(uConnection_uTimeStr
                * 14 + uConnection_uTimeStrBase + 2);
    }

    @Override
    public String getStopName(int idx) {

        // Slot 10 is reported as a stop name only for type 2 sections, passed through toPlainName,
        // and other types give null; getDeparture formats the same slot with formatShortName for
        // every type.
        return getType2(idx) == 2 ? toPlainName(getStringField(idx, 10)) : null;
    }

    @Override
    public String getDeparture(int idx) {

        return formatShortName(getStringField(idx, 10));
    }

    @Override
    public int getTripId() {
        // Header layout: 6 holds the section count, 8 the changes and 10 the duration (HHMM).
        return this.data.readUnsignedShort(index * 12 + 74 + 10);
    }

    @Override
    public int getSize() {
        // The section count bounds every section index and the loops in isActive, isAvailable and
        // the announcement getters.
        return this.data.readUnsignedShort(index * 12 + 74 + 6);
    }

    @Override
    public int getCountInfo() {
        return this.data.readUnsignedShort(index * 12 + 74 + 8);
    }

    @Override
    public String toString() {
        // Formats the time minutes of section 0 as a short clock value, followed by that section's
        // compact name.
        return Texts.formatClockShort(getTimeMinutes(0)) + " "
                + getCompactName(0);
    }

    @Override
    public int hashCode() {
        // Only index is used, so connections at the same position of different buffers hash alike.
        return index;
    }

    @Override
    public boolean isEmpty() {
        // True exactly when the constructor resolved a nonzero extension record.
        return baseOffset > 0;
    }

    @Override
    public int getIndex() {
        // The first int of the extension record packs several bytes: bits 16 to 23 are returned
        // here, bits 8 to 15 by getTotal and bits 0 to 7 by getKind. A value of 255 means none and
        // becomes -1.
        int idx = (data.readInt(baseOffset + 0) & 0xff0000) >> 16;
        return idx == 255 ? -1 : idx;
    }

    @Override
    public int getKind() {
        int type = data.readInt(baseOffset + 0) & 0xff;
        // Codes 2 and 4 both map to -2 and code 1 maps to 5; code 0 and every unlisted code give
        // 0.
        switch (type) {
            default:
            case 0:
                return 0;
            case 1:
                return 5;
            case 2:
                return -2;
            case 4:
                return -2;
        }
    }

    @Override
    public int getTotal() {
        // The byte is masked but not shifted, so 0x100 (byte value 1) maps to 2, 0x200 (byte value
        // 2) maps to 1, and anything else gives 0.
        int i = data.readInt(baseOffset + 0) & 0xff00;
        return i == 256 ? 2 : (i == 512 ? 1 : 0);
    }

    @Override
    public int getNextIndex() {
        int ix = data.readUnsignedShort(baseOffset + 4);
        // 0xFFFF is the empty marker and is reported as -1, the same convention that getIndexAt
        // and findIndex follow.
        return ix == 65535 ? -1 : ix;
    }

    @Override
    public int getIndexAt(int n, boolean b) {
        // Entries start at section3Offset inside the extension record and are section4Offset bytes
        // apart. b picks the 2-byte value at +0 (true) or +2 (false), while getTextFor reads
        // string references at +4 and +6.
        int indexOffset = baseOffset + data.getSection3Offset();
        int ix = data.readUnsignedShort(indexOffset + n * data.getSection4Offset()
                + (b ? 0 : 2));
        return ix == 65535 ? -1 : ix;
    }

    @Override
    public String getTextFor(int n, boolean b) {
        return data.getStringAt(data.readUnsignedShort(baseOffset
                + data.getSection3Offset()
                + n * data.getSection4Offset()
                + (b ? 4 : 6)));
    }

    @Override
    public int getOrder(int idx) {
        // Buffers with section version 0 store no order value. A negative idx reads the record's
        // own int at +8, and any other idx reads the int at +8 of entry idx.
        if (data.getSectionVersion() == 0) {
            return 0;
        } else if (idx < 0) {
            return data.readInt(baseOffset + 8);
        } else {
            return data.readInt(baseOffset + data.getSection3Offset()
                    + data.getSection4Offset() * idx + 8);
        }
    }

    public static boolean hasFlagBit(int n, boolean b) {
        // When b is true bit 0x20 is tested, otherwise bit 0x10; for example, n = 48 passes both.
        return b ? (n & 32) == 32 : (n & 16) == 16;
    }

    public static int getLowBits(int n) {
        // Keeps the three lowest bits, a value from 0 to 7; for example, 13 gives 5.
        return n & 7;
    }

    @Override
    public int getDistance(int idx) {
        // A non-positive section5Offset means there is no section 6 data, reported as distance 0;
        // the same test drives isLive.
        return data.getSection5Offset() <= 0 ? 0
                : data.readUnsignedShort(baseOffset
                + data.getSection3Offset()
                + idx * data.getSection4Offset()
                + 14);
    }

    @Override
    public int findIndex(int idx, int n, boolean b, boolean b1) {
        // Each entry stores at +12 the first row of its block in the section 6 table, whose rows
        // are section5Offset bytes wide, and row segmentIndex + n is read.
        int segmentIndex = data.readUnsignedShort(baseOffset
                + data.getSection3Offset()
                + idx * data.getSection4Offset()
                + 12);
        // b moves to the second 12-byte half of the row, and b1 chooses the 2-byte value at +0 or
        // +2 within that half; for example, b true with b1 false reads +14.
        int ix = data.readUnsignedShort(data.getSection6Offset()
                + (segmentIndex + n)
                * data.getSection5Offset()
                + (b1 ? 0 : 2)
                + (b ? 12 : 0));
        return ix == 65535 ? -1 : ix;
    }

    @Override
    public String describe(int n1, int n2, boolean b, boolean b1) {
        int segmentIndex = data.readUnsignedShort(baseOffset
                + data.getSection3Offset()
                + n1 * data.getSection4Offset()
                + 12);
        // Uses the same row addressing as findIndex, with string references at +4 (b1 true) or +6,
        // plus 12 for the second half.
        return data
                .getStringAt(data.readUnsignedShort(data
                        .getSection6Offset()
                        + (segmentIndex + n2)
                        * data.getSection5Offset()
                        + (b1 ? 4 : 6)
                        + (b ? 12 : 0)));
    }

    @Override
    public int findIndexFrom(int n1, int n2, boolean b) {
        int segmentIndex = data.readUnsignedShort(baseOffset
                + data.getSection3Offset()
                + n1 * data.getSection4Offset()
                + 12);
        // Reads the int at +8 of the chosen half of the row.
        return data.readInt(data.getSection6Offset()
                + (segmentIndex + n2)
                * data.getSection5Offset()
                + (b ? 12 : 0)
                + 8);
    }

    private int computeRecordOffset(int n1, int n2) {
        int segmentIndex = data.readUnsignedShort(baseOffset
                + data.getSection3Offset()
                + n1 * data.getSection4Offset()
                + 12);
        // The 2-byte value at +24 of the row is an index into the 14-byte time-string table.
        // getHeadText, getRank and getSlice read it with the same field layout as the departure
        // and arrival records.
        return data.readUnsignedShort(data.getSection6Offset()
                + (segmentIndex + n2)
                * data.getSection5Offset()
                + 24);
    }

    @Override
    public String getHeadText(int n1, int n2) {
        int uConnection_uTimeStr = computeRecordOffset(n1, n2);
        int uConnection_uTimeStrBase = this.data.readInt(54);
        return data
                .getStringAt(this.data
                        .readUnsignedShort(uConnection_uTimeStr
                                * 14
                                + uConnection_uTimeStrBase
                                + 0));
    }

    @Override
    public int getRank(int n1, int n2) {
        int uConnection_uTimeStr = computeRecordOffset(n1, n2);
        int uConnection_uTimeStrBase = this.data.readInt(54);
        return data.readInt(uConnection_uTimeStr
                * 14 + uConnection_uTimeStrBase + 2);
    }

    @Override
    public int[] getSlice(int n1, int n2) {
        int off = computeRecordOffset(n1, n2);
        int stringsOff = this.data.readInt(54);
        return new int[]{data.readInt(off * 14
                + stringsOff + 6),
                data.readInt(off * 14
                        + stringsOff + 10)};
    }

    @Override
    public String getDirection(int idx) {

        // Returns record text B cleaned through TextUtil; getOperator uses the same text
        // unprocessed, optionally prefixed with the calculated values.
        return TextUtil.clean(data.getRecordTextB(idx));
    }

    @Override
    public String getOperator(int idx) {
        // Without a stop table, only the raw text is returned.
        if (getStopTable(idx) == null) {
            return data.getRecordTextB(idx);
        } else {
            Hashtable stopTable = getStopTable(idx);
            String s = (String) stopTable.get("DepCalculated");
            String s1 = (String) stopTable.get("ArrCalculated");
            // Differing departure and arrival values both prefix the text, giving for example
            // "10:05 - 10:40: text"; equal values, or only one present, give a single prefix.
            if (s != null && s1 != null && !s.equals(s1)) {
                return s + " - " + s1 + ": " + data.getRecordTextB(idx);
            }
            if (s != null) {
                return s + ": " + data.getRecordTextB(idx);
            }
            if (s1 != null) {
                return s1 + ": " + data.getRecordTextB(idx);
            }
            return data.getRecordTextB(idx);
        }
    }

    @Override
    public String getLineName(int idx) {
        return data.getRecordTextA(idx);
    }

    @Override
    public String getColor(int idx) {
        return data.getRecordTextC(idx);
    }

    @Override
    public String getPriorityLevel(int idx) {
        // A missing table gives "UNKNOWN", and so does a Priority that is missing or not an
        // integer, through the caught parse exception.
        if (getStopTable(idx) == null) {
            return "UNKNOWN";
        }
        String s = (String) getStopTable(idx).get("Priority");
        try {
            int prio = Integer.parseInt(s);
            // Lower numbers rank higher: below 33 gives "2", 33 to 65 gives "1", and 66 and above
            // give "0"; for example, 50 yields "1".
            if (prio < 33) {
                return "2";
            }
            if (prio < 66) {
                return "1";
            }
            return "0";
        } catch (Exception ex) {
        }
        return "UNKNOWN";
    }

    @Override
    public String[][] getDetailTable(int idx) {
        // Requires getStopTable to return a table for idx, since the result is dereferenced
        // directly.
        Hashtable hashtable = getStopTable(idx);
        Enumeration enumeration = hashtable.keys();
        Vector vector = new Vector();
        while (enumeration.hasMoreElements()) {
            String s = (String) enumeration.nextElement();
            // Each key additional_urls_N_url yields a {label, url} pair whose label is taken from
            // additional_urls_N_label, so additional_urls_3_url pairs with
            // additional_urls_3_label. Keys whose N is not an integer are skipped.
            if (s.startsWith("additional_urls_") && s.endsWith("_url")) {
                int nr;
                try {
                    nr = Integer.parseInt(s.substring("additional_urls_".length(), s.lastIndexOf("_url")));
                } catch (Exception ex) {
                    continue;
                }
                // Pairs follow the Hashtable's key enumeration order, which is unspecified.
                vector.addElement(new String[]{(String) hashtable.get("additional_urls_" + nr + "_label"), (String) hashtable.get(s)});
            }
        }

        // The custom link is appended after all numbered ones.
        if (hashtable.containsKey("URICustom")) {
            vector.addElement(new String[]{(String) hashtable.get("URILabel"), (String) hashtable.get("URICustom")});
        }
        String as[][] = new String[vector.size()][];
        vector.copyInto(as);
        return as;
    }

    public Hashtable getStopTable(int idx) {
        return data.getRecordAttributes(idx);
    }

    @Override
    public int getWeight(int idx) {
        int n = 0;
        // The versioned table holds at +2 one 2-byte head per connection, and each linked record
        // holds its next link at +16; all links are relative to the table start. An idx of 0
        // starts from this connection's head, while any other idx is an absolute record offset
        // from an earlier call whose link is followed.
        int uCount = data.getVersionedTableOffset();
        if (uCount != 0) {
            int off;
            if (idx == 0) {
                off = uCount + 2 + index * 2;
            } else {
                off = idx + 16;
            }

            off = data.readUnsignedShort(off);
            if (off != 0) {
                // A zero link ends the chain and yields 0; otherwise the table start is added
                // back, so link 40 with the table at 1000 gives 1040.
                n = uCount + off;
            }
        }
        return n;
    }

    @Override
    public int getCost(int idx, boolean live) {
        int weight = getWeight(idx);
        // Walks the chain from idx and returns the first record whose flag state equals live: with
        // live true, a record with either flag set; with live false, one with neither. 0 means no
        // record matched.
        while (weight != 0) {
            boolean cancelled = data.isRecordFlag1(weight)
                    || data.isRecordFlag2(weight);
            if (cancelled ? live : !live) {
                return weight;
            }
            weight = getWeight(weight);
        }
        return 0;
    }

    @Override
    protected TalnolorBinaryData getMapping() {
        return data;
    }

    @Override
    public JourneyAttributes getSelection() {
        if (sectionCache != null) {
            return sectionCache;
        }
        int indexOffset = data.getIndexOffset();
        // A zero index offset means the buffer carries no tariff data; otherwise a new adapter is
        // built on each call.
        return indexOffset == 0 ? null : new RecordTariffAdapter(data, indexOffset, index);
    }

    public int getIndex2() {
        return index;
    }

    @Override
    public boolean isActive() {
        boolean active = false;
        // True as soon as any section has a replacement train name in reference slot 0.
        for (int i = 0; i < getSize(); i++) {
            if (getFromText(i, 0) != null) {
                active = true;
                break;
            }
        }
        return active;
    }

    @Override
    public String getFromText(int idx, int n) {
        Hashtable hashtable = getProperties(idx);
        if (hashtable != null) {
            // Only references typed REPLACEMENT are reported; getToText and getViaText read the
            // From and To keys of the same reference n under the same rule.
            if ("REPLACEMENT".equals(hashtable.get("RefTrain." + n + ".Type"))) {
                return (String) hashtable.get("RefTrain." + n + ".Name");
            }
        }
        return null;
    }

    @Override
    public String getToText(int idx, int n) {
        Hashtable hashtable = getProperties(idx);
        if (hashtable != null) {
            if ("REPLACEMENT".equals(hashtable.get("RefTrain." + n + ".Type"))) {
                return (String) hashtable.get("RefTrain." + n + ".From");
            }
        }
        return null;
    }

    @Override
    public String getViaText(int idx, int n) {
        Hashtable hashtable = getProperties(idx);
        if (hashtable != null) {
            if ("REPLACEMENT".equals(hashtable.get("RefTrain." + n + ".Type"))) {
                return (String) hashtable.get("RefTrain." + n + ".To");
            }
        }
        return null;
    }

    @Override
    public boolean isReachable(int idx) {
        // Shown (false) if both the departure and arrival values are in the filter; otherwise
        // hidden (true) only for type 1 sections marked Hide=1.
        StationFilter pc = StationFilter.getInstance((AppContext) null);
        if (pc != null && pc.contains(getAddedTime(idx)) && pc.contains(getArrivalAddedTime(idx))) {
            return false;
        }
        if (getType2(idx) == 1) {
            Hashtable hashtable = getProperties(idx);
            if (hashtable != null) {
                String s = (String) hashtable.get("Hide");
                if (s != null && s.equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getStatus(int idx) {
        Hashtable hashtable = getProperties(idx);
        return hashtable != null ? (String) hashtable.get("Icon") : null;
    }

    @Override
    public boolean isLive() {
        return data.getSection5Offset() > 0;
    }

    @Override
    public String getTarget(int idx) {
        Hashtable hashtable = getProperties(idx);
        return (hashtable != null) ? (String) hashtable.get("Operator") : null;
    }

    @Override
    public boolean isMarked(int idx) {
        Hashtable hashtable = getProperties(idx);
        // Only the exact string "1" marks the section.
        return (hashtable != null) ? "1".equals((String) hashtable.get("approxDelay")) : false;
    }

    @Override
    public String getSource(int idx) {
        String s = null;
        if (getProperties(idx) != null) {
            Hashtable hashtable = getProperties(idx);
            // Reads ParallelTrain.0, ParallelTrain.1 and so on until the first missing number.
            for (int i = 0; hashtable.containsKey("ParallelTrain." + i); i++) {
                StringBuffer sb = new StringBuffer((String) hashtable.get("ParallelTrain." + i));
                int j;
                // replace double spaces in between words by single ones
                while ((j = sb.toString().indexOf("  ")) != -1) {
                    sb.deleteCharAt(j);
                }

                // The collapsed name is trimmed and dropped when it equals this section's own
                // compact name. The remaining names are joined with " / ", so "RE 5" and "S 2"
                // give "RE 5 / S 2".
                String s1 = sb.toString().trim();
                if (!s1.equals(getCompactName(idx))) {
                    s = (i == 0 || s == null ? "" : s + " / ") + s1;
                }
            }
        }
        return s;
    }

    @Override
    public String getTitle() {
        Hashtable properties = getProperties(-1);
        if (properties != null && properties.containsKey("ServiceBits")) {
            String s = (String) properties.get("ServiceBits");
            // expand each hex digit into four day bits
            char[] ch = new char[s.length() * 4];
            for (int i = 0; i < s.length(); i++) {
                // Each hex digit is padded to four binary digits, most significant first, so "A3"
                // becomes "10100011".
                String s1 = Integer.toBinaryString(Integer.parseInt(String.valueOf(s.charAt(i)), 16));
                while (s1.length() < 4) {
                    s1 = "0" + s1;
                }
                for (int j = 3; j >= 0; j--) {
                    ch[i * 4 + j] = s1.charAt(j);
                }
            }
            s = new String(ch);
            // The expanded string is cut to the number of days from the period start to its end,
            // inclusive; day numbers 100 and 104 keep 5 characters.
            return s.substring(0, TalnolorDateTime.parseIso8601(getSummary(false)).getDaysSince1980() - TalnolorDateTime.parseIso8601(getSummary(true)).getDaysSince1980() + 1);
        } else {
            StringBuffer buffer = new StringBuffer();
            // Without ServiceBits, one bit per day from the period start up to the period end is read,
            // inclusive.
            for (int i = 0; i <= data.getTimeRange()[1] - data.getTimeRange()[0]; i++) {
                if (isBitSet(i)) {
                    buffer.append('1');
                } else {
                    buffer.append('0');
                }
            }
            return buffer.toString();
        }
    }

    @Override
    public String getSummary(boolean begin) {
        Hashtable hashtable = data.getGeneralNamedValues();

        if (hashtable != null && hashtable.containsKey("FPBegin")
                && hashtable.containsKey("FPEnd")) {
            // Both FPBegin and FPEnd must be present for the named values to be used; otherwise
            // the day-number range from getTimeRange is formatted.
            return (begin) ? (String) hashtable.get("FPBegin")
                    : (String) hashtable.get("FPEnd");
        } else {
            return (begin) ? TalnolorDateTime.fromDaysSince1980(data.getTimeRange()[0]).formatDate()
                    : TalnolorDateTime.fromDaysSince1980(data.getTimeRange()[1]).formatDate();
        }
    }

    @Override
    public String getHeader2(int idx) {
        // Only live buffers report name changes, and null means there is no change text.
        if (isLive() && getProperties(idx) != null) {
            Hashtable properties = getProperties(idx);
            String s = null;
            // Each NameChangeAt.i is a 1-based number converted to the 0-based n2 of getHeadText,
            // so "3" reads 2. The first change uses NAME_CHANGE1 with the compact name, later ones
            // append NAME_CHANGE2, and every change appends ",\n" plus NAME_CHANGE3 with
            // NameChangeTo.i.
            for (int i = 0; properties.get("NameChangeAt." + i) != null; i++) {
                s = i == 0 ? Texts.getFormattedText("NAME_CHANGE1",
                        new String[]{getCompactName(idx), getHeadText(idx, Integer
                                .parseInt((String) properties.get("NameChangeAt." + i)) - 1)})
                        : (s + " " + Texts.getFormattedText("NAME_CHANGE2", new String[]{getHeadText(
                        idx, Integer.parseInt((String) properties.get("NameChangeAt."
                        + i)) - 1)}));
                s = s + ",\n" + Texts.getFormattedText("NAME_CHANGE3", new String[]{(String) properties
                        .get("NameChangeTo." + i)});
            }

            return s;
        }
        return null;
    }

    @Override
    public int getMaxValue() {
        // A single type 1 section maps its routing type directly: FOOT gives 1, BIKE 2, CAR 3, and
        // anything else or no type gives 0.
        if (getSize() == 1 && getType2(0) == 1) {
            Hashtable hashtable = getProperties(0);
            if (hashtable != null && hashtable.containsKey("GisRoutingType")) {
                String mode = (String) hashtable.get("GisRoutingType");
                return mode.equals("FOOT") ? 1
                        : (mode.equals("BIKE") ? 2 : (mode.equals("CAR") ? 3 : 0));
            }
            return 0;
        }
        // When either end section is type 1, the routing types of both ends are combined: any CAR
        // or P+R gives 6, otherwise any BIKE gives 5, otherwise 4. Connections without a type 1
        // end also give 4.
        if (getType2(0) == 1 || getType2(getSize() - 1) == 1) {
            String mode;
            Hashtable hashtable = getProperties(0);
            boolean car = false, bike = false;
            if (hashtable != null && hashtable.containsKey("GisRoutingType")) {
                mode = (String) hashtable.get("GisRoutingType");
                if (mode.equals("BIKE")) {
                    bike = true;
                } else if (mode.equals("CAR") || mode.equals("P+R")) {
                    car = true;
                }
            }
            hashtable = getProperties(getSize() - 1);
            if (hashtable != null && hashtable.containsKey("GisRoutingType")) {
                mode = (String) hashtable.get("GisRoutingType");
                if (mode.equals("BIKE")) {
                    bike = true;
                } else if (mode.equals("CAR") || mode.equals("P+R")) {
                    car = true;
                }
            }
            return (car) ? 6 : (bike ? 5 : 4);
        }
        return 4;
    }

    @Override
    public int getMode(int idx) {
        Hashtable hashtable = getProperties(idx);
        if (hashtable != null && hashtable.containsKey("GisRoutingType")) {
            String mode = (String) hashtable.get("GisRoutingType");
            // P+R and CAR share code 3, while unknown types and sections without a routing type
            // give 0.
            return mode.equals("FOOT") ? 1
                    : (mode.equals("BIKE") ? 2
                    : (mode.equals("P+R") ? 3
                            : (mode.equals("CAR") ? 3 : 0)));
        }
        return 0;
    }

    @Override
    public String getSuffix(int idx) {
        Hashtable properties = getProperties(idx);
        String number;
        if (properties != null) {
            number = (String) properties.get("Number");
            // An empty Number counts as absent and falls back to the superclass, as Category does
            // in getHeader.
            if (number != null && !number.equals("")) {
                return number;
            }
        }
        return super.getSuffix(idx);
    }

    @Override
    public String getHeader(int idx) {
        Hashtable properties = getProperties(idx);
        String category;
        if (properties != null) {
            category = (String) properties.get("Category");
            if (category != null && !category.equals("")) {
                return category;
            }
        }
        return super.getHeader(idx);
    }

    @Override
    public int getCode2(int idx) {
        return data.getRecordField6(idx);
    }


    @Override
    public void setOptions(ConnectionLoader o, int which) {
        if (endpoints == null) {
            endpoints = new ConnectionLoader[2];
        }
        // Any which other than 0 fills the last-section slot. The array is created on first use,
        // and a later call replaces the loader already in its slot.
        if (which == 0) {
            endpoints[0] = o;
        } else {
            endpoints[1] = o;
        }
    }

    @Override
    public int indexOfName(String s) {
        return this.data.getAttributePriority(s);
    }


    @Override
    public String getSymbol(int idx) {
        // Returns the raw Priority value that getPriorityLevel buckets, and requires a stop table
        // for idx.
        return (String) getStopTable(idx).get("Priority");
    }

    /**
     * Returns the first flag of the given record.
     *
     * @param which Index
     * @return true if the flag is set.
     */
    @Override
    public boolean isCancelled(int which) {
        return data.isRecordFlag1(which);
    }

    /**
     * Returns if any section of this connection carries an announcement.
     *
     * @return true if at least one announcement is present
     */
    @Override
    public boolean isAvailable() {
        boolean b = false;
        for (int i = 0; i < getSize(); i++) {
            Hashtable pro = getProperties(i);
            if (pro != null && pro.containsKey("Announcement.0")) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Returns the announcements of all sections of a connection.
     *
     * @return all announcements of a connection.
     */
    @Override
    public String[] getNames() {
        Vector names = new Vector();
        // Announcements are collected section by section, in order, into one flat array.
        for (int i = 0; i < getSize(); i++) {
            Hashtable pro = getProperties(i);
            int k = 0;
            // Keys are read as Announcement.0, Announcement.1 and so on and stop at the first
            // missing number; sections without attributes add nothing.
            while (pro != null && pro.containsKey("Announcement." + k)) {
                names.addElement(pro.get("Announcement." + k));
                k++;
            }
        }
        String[] namestr = new String[names.size()];
        names.copyInto(namestr);
        return namestr;
    }

    /**
     * Returns the announcements of the section at a specific index.
     *
     * @param policyIndex Index of the section.
     * @return Announcements of the section at a specific index.
     */
    @Override
    public String[] getAliases(int policyIndex) {
        Vector names = new Vector();
        Hashtable pro = getProperties(policyIndex);
        int k = 0;
        // Uses the same scan as getNames, limited to one section. An index without attributes
        // gives an empty array, and a negative index reads the connection-level attributes, as in
        // getProperties.
        while (pro != null && pro.containsKey("Announcement." + k)) {
            names.addElement(pro.get("Announcement." + k));
            k++;
        }
        String[] namestr = new String[names.size()];
        names.copyInto(namestr);
        return namestr;
    }

    /**
     * Returns the announcement types of all sections of a connection.
     *
     * @return Announcement types of all sections.
     */
    @Override
    public String[] getAllNames() {
        Vector names = new Vector();
        for (int i = 0; i < getSize(); i++) {
            Hashtable pro = getProperties(i);
            int k = 0;
            // Uses the same scan as getNames but over AnnounceType keys, so the two arrays line up
            // entry for entry wherever each Announcement.k has a matching AnnounceType.k.
            while (pro != null && pro.containsKey("AnnounceType." + k)) {
                names.addElement(pro.get("AnnounceType." + k));
                k++;
            }
        }
        String[] namestr = new String[names.size()];
        names.copyInto(namestr);
        return namestr;
    }

    /**
     * Returns the announcement types of the section at a specific index.
     *
     * @param policyIndex Index of the section.
     * @return Announcement types of the section at a specific index.
     */
    @Override
    public String[] getIds(int policyIndex) {
        Vector names = new Vector();
        Hashtable pro = getProperties(policyIndex);
        int k = 0;
        while (pro != null && pro.containsKey("AnnounceType." + k)) {
            names.addElement(pro.get("AnnounceType." + k));
            k++;
        }
        String[] namestr = new String[names.size()];
        names.copyInto(namestr);
        return namestr;
    }
}
