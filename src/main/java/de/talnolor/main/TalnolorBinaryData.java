package de.talnolor.main;

import java.util.Hashtable;

/**
 * This helper is used to retrieve data from talnolor binary files. It allows
 * direct access to several data types in a binary file: a header, a string
 * table, an optional envelope section with extended fields and key/value
 * tables.
 * 
 * <p>
 * Data versions 5 and 6 are accepted. Strings are decoded as UTF-8 when the
 * data declares that encoding, otherwise as ISO-8859-1.
 * 
 * <p>
 * For simplicity, the implementation will not do any format checks in depth (
 * attempting to read a section when its defined offset is zero is not checked
 * in all cases but will rather fail).
 */

public final class TalnolorBinaryData implements DirectRequestData {
    static final String EMPTY_MARKER = "---";

    // binary content; unpacked in the constructor where possible
    private byte[] data;

    // remember whether this data object is utf-8 encoded
    private boolean isUtf8 = false;

    // remember the offset for the extended field table as defined in the
    // main header of the resource:
    private int extOffset = 0;

    // memorize attribute priorities
    private Hashtable attrCache = null;


    /**
     * Constructs the helper from the given binary file content bytes.
     */
    public TalnolorBinaryData(final byte[] asciiData) throws Exception {
        try {
            // Bytes that fail the unpack step are kept as given, so uncompressed input also works.
            data = de.talnolor.android.ResponseDecoder.decode(asciiData);
        } catch (Exception e) {
            // fall back to the data as given
            data = asciiData;
        }

        // The encoding must be known before any string is read, so this comes first; it reads the
        // string table before the length and version checks below run.
        String code = getEncodingName().toUpperCase();
        if (code.equals("UTF-8")) {
            isUtf8 = true;
        }

        // Fewer than two bytes cannot hold the version word read by isValidHeader.
        if (data.length < 2) {
            throw new Exception("Empty Data");
        }

        if (!isValidHeader()) {
            throw new Exception("Wrong Data Version");
        }

        // find the extended tables for this data set (if present), and
        // determine section versions
        int offs = readInt(0x46);
        if (offs > 0) {
            // The extended table offset is stored 12 bytes past the pointer at header offset 0x46.
            offs += 12;
            extOffset = readInt(offs);
            // getSectionVersion reads from extOffset, so it must be set before this check; a
            // section version above 1 turns off all extended section access.
            if (getSectionVersion() > 1) {
                // we don't know about sections versions above 1
                extOffset = 0;
            }
        }
    }


    /**
     * The name of the data set (string referenced at header offset 46).
     */
    public String getLongName() {
        return getStringAt(readUnsignedShort(46));
    }


    /** indicates a valid header matching the code of this data reader */
    public boolean isValidHeader() {
        // Only versions 5 and 6 pass; any other value makes the constructor throw.
        return (readUnsignedShort(0) == 5 || readUnsignedShort(0) == 6);
    }


    public boolean isVersion6Plus() {
        return readUnsignedShort(0) >= 6;
    }


    /**
     * Raw version information (up to 6 bytes at header offset 48).
     */
    public String getVersionTag() {
        return readString(48, 6);
    }


    /** Checksum of the data set encoded in the binary header. */
    public int getChecksum() {
        return readUnsignedShort(44);
    }


    /** The name of this data set/resource as ID. */
    public String getSourceName() {
        return getStringAt(readUnsignedShort(16));
    }


    /** The description of this data set/resource */
    public String getDescription() {
        return getStringAt(readUnsignedShort(18));
    }


    /** Help getter: Gets the number of records */
    public int getRecordCount() {
        return readUnsignedShort(20);
    }


    /**
     * Help getter: Gets the coordinates of the location this data set is about
     */
    public int[] getCoordinates() {
        return new int[] { readInt(22), readInt(26) };
    }


    /**
     * Help getter: Read the timebase reference of the data set.
     */
    public int getTimeBase() {
        return readUnsignedShort(30);
    }


    /** Help getter: Read an optional textual title for the data. */
    public String getTitle() {
        return getStringAt(readUnsignedShort(2));
    }


    /** Help getter: Read an optional textual subtitle for the data. */
    public String getSubtitle() {
        return getStringAt(readUnsignedShort(4));
    }


    /** Help getter: Read the number of bytes used by the header. */
    public int getHeaderSize() {
        return readUnsignedShort(6);
    }


    /** Help getter: Get the time range (two values at header offsets 8 and 12). */
    public int[] getTimeRange() {
        return new int[] { readInt(8), readInt(12) };
    }


    /** Retrieve a string value at a given offset in the string-block */
    public String getStringAt(int offset) {
        // String offsets are relative to the string block whose start is stored at header offset
        // 36.
        int offOff = readInt(36);
        return readCString(offOff + offset);
    }


    /**
     * The total number of parameter fields per record.
     */
    public int getParamCount() {
        return readUnsignedShort(40);
    }


    /**
     * The number of sections (header offset 42).
     */
    public int getSectionCount() {
        return readUnsignedShort(42);
    }


    /**
     * Indicates that flag bit 1 (compressed) is set in the header flags.
     */
    public boolean isCompressed() {
        return (readInt(66) & 1) == 1;
    }


    /**
     * Indicates that flag bit 2 (extended format) is set in the header flags.
     */
    public boolean isExtended() {
        return (readInt(66) & 2) == 2;
    }


    /** Indicates that flag bit 4 is set in the header flags. */
    public boolean isHeaderFlag4Set() {
        return (readInt(66) & 4) == 4;
    }


    /** Help getter: returns the name of the transport operator (if provided) */
    public String getOperatorName() {
        int base = readInt(70);
        // The first int of the envelope is its length; a field is read only if that length covers
        // it.
        if (base == 0 || readInt(base + 0) < 20) {
            return EMPTY_MARKER;
        } else {
            return getStringAt(readUnsignedShort(base + 18));
        }
    }


    /**
     * Help getter: returns the operators code (extended format only).
     */
    public String getOperatorCode() {
        int base = readInt(70);
        // Operator code and product name share envelope offset 26; the extended flag decides which
        // one the field holds.
        if (base == 0 || !isExtended() || readInt(base + 0) < 28) {
            return EMPTY_MARKER;
        } else {
            return getStringAt(readUnsignedShort(base + 26));
        }
    }


    /**
     * Help getter: returns the operators customer name (extended format only).
     */
    public String getCustomerName() {
        int base = readInt(70);
        if (base == 0 || !isExtended() || readInt(base + 0) < 30) {
            return EMPTY_MARKER;
        } else {
            return getStringAt(readUnsignedShort(base + 28));
        }
    }


    /**
     * Help getter: get the name of the raw product type (non-extended format only).
     */
    public String getProductName() {
        int base = readInt(70);
        if (base == 0 || isExtended() || readInt(base + 0) < 28) {
            return EMPTY_MARKER;
        } else {
            return getStringAt(readUnsignedShort(base + 26));
        }
    }


    /**
     * Help getter: get the code of the product type (non-extended format only).
     */
    public String getProductCode() {
        int base = readInt(70);
        if (base == 0 || isExtended() || readInt(base + 0) < 30) {
            return EMPTY_MARKER;
        } else {
            return getStringAt(readUnsignedShort(base + 28));
        }
    }


    /**
     * Help getter: get the id of the primary product type, or -1 when not
     * present.
     */
    public int getPrimaryId() {
        int base = readInt(70);
        if (base != 0 && readInt(base + 0) >= 32) {
            int ret = readUnsignedShort(base + 30);
            // 0xFFFF means no primary id.
            if (ret != 0xFFFF) {
                return ret;
            }
        }

        return -1;
    }


    /**
     * Help getter: get the name of the string encoding used by this data (the
     * string table is encoded in this format)
     */
    private String getEncodingName() {
        int base = readInt(70);
        if (base != 0 && readInt(base + 0) >= 34) {
            return getStringAt(readUnsignedShort(base + 32));
        } else {
            // assume some ISO default encoding
            return "iso-8859-1";
        }
    }


    /**
     * return the load balancing and redirect service which is configured for
     * the resource
     */
    @Override
    public String getDirectRequestLoadBalance() {
        int base = readInt(70);
        if (base != 0 && readInt(base + 0) >= 36) {
            return getStringAt(readUnsignedShort(base + 34));
        } else {
            return EMPTY_MARKER;
        }
    }


    /** retrieve an unsigned integer */
    public int readUnsignedShort(int offset) {
        // Little-endian: for bytes 0x34 0x12 the result is 0x1234.
        return ((data[offset + 0] & 0xFF) + (data[offset + 1] & 0xFF) * 256);
    }


    /** retrieve signed integer */
    public int readInt(int offset) {
        // Little-endian; a top byte of 0x80 or more gives a negative int.
        return ((data[offset + 0] & 0xFF) + (data[offset + 1] & 0xFF) * 256
                + (data[offset + 2] & 0xFF) * 256 * 256 + (data[offset + 3] & 0xFF) * 256
                * 256 * 256);
    }


    /** retrieve byte */
    public byte readByte(int offset) {
        return data[offset];
    }


    /**
     * retrieve string up to the first terminating NULL byte
     */
    public String readCString(int offset) {
        int limit = 0;
        // There is no bounds check, so bytes without a terminating zero run past the end and
        // throw.
        while (data[offset + limit] != 0) {
            limit += 1;
        }
        if (isUtf8) {
            return TalnolorUtils.decodeUtf8Range(data, offset, limit);
        } else {
            return TalnolorUtils.bytesToLatin1(data, offset, limit);
        }
    }


    /**
     * retrieve string with maximum length or up to the first terminating NULL
     * byte
     */
    public String readString(int offset, int limit) {
        int cut = 0;
        // The scan stops at limit bytes even when no zero byte is found.
        while (cut < limit && data[offset + cut] != 0) {
            cut += 1;
        }
        if (isUtf8) {
            return TalnolorUtils.decodeUtf8Range(data, offset, cut);
        } else {
            return TalnolorUtils.bytesToLatin1(data, offset, cut);
        }
    }


    /**
     * Retrieve fields from envelope element. ErrorCode is 0 when no envelope
     * is present.
     */
    @Override
    public int getDirectRequestErrorCode() {
        int offset = readInt(70);
        if (offset == 0) {
            return 0;
        } else {
            return readInt(offset + 4);
        }
    }


    /**
     * Retrieve fields from envelope element. return an Talnolor internal error
     * code.
     */
    @Override
    public int getDirectRequestTalnolorError() {
        int offset = readInt(70);
        if (offset == 0) {
            return 0;
        } else {
            return readUnsignedShort(offset + 16);
        }
    }


    /**
     * Retrieve fields from envelope element. sessionSeqNr is -1 when not
     * present.
     */
    @Override
    public int getDirectRequestSessionSeqNr() {
        int offset = readInt(70);
        if (offset == 0) {
            return -1;
        } else {
            return readUnsignedShort(offset + 8);
        }
    }


    /**
     * Retrieve fields from envelope element. sessionIdentification is null when
     * not present.
     */
    @Override
    public String getDirectRequestSessionIdent() {
        int offset = readInt(70);
        if (offset == 0) {
            return null;
        } else {
            return getStringAt(readUnsignedShort(offset + 10));
        }
    }


    /**
     * Gets the extended offset, which is used to jump to the additional
     * section tables.
     */
    public int getExtOffset() {
        return extOffset;
    }


    /** The version of an extended section in use */
    public int getSectionVersion() {
        // Without an extended table the version counts as 1.
        return extOffset == 0 ? 1 : readUnsignedShort(extOffset + 0);
    }


    /** get the start of Section 2 */
    public int getSection2Offset() {
        if (extOffset == 0) {
            return 0;
        } else if (getSectionVersion() == 0) {
            // Version 0 tables use fixed section offsets instead of the stored ones.
            return 4;
        } else {
            return readUnsignedShort(extOffset + 4);
        }
    }


    /** get the start of Section 3 */
    public int getSection3Offset() {
        if (extOffset == 0) {
            return 0;
        } else if (getSectionVersion() == 0) {
            return 8;
        } else {
            return readUnsignedShort(extOffset + 6);
        }
    }


    /**
     * get the length of one Section 3 entry (Section 4), 8 bytes in version 0
     */
    public int getSection4Offset() {
        if (extOffset == 0) {
            return 0;
        } else if (getSectionVersion() == 0) {
            return 8;
        } else {
            return readUnsignedShort(extOffset + 8);
        }
    }


    /**
     * get the start of Section 5
     */
    public int getSection5Offset() {
        // the offset is only read when the section 2 offset lies beyond it
        return getSection2Offset() <= 10 ? 0 : readUnsignedShort(extOffset + 10);
    }


    /**
     * get the start of Section 6, relative to the start of the data
     */
    public int getSection6Offset() {
        // Unlike the other section getters, this adds extOffset and does not check for zero.
        return extOffset + readUnsignedShort(extOffset + 12);
    }


    /**
     * RecordField1: the first record in the binary source, as used as the
     * starting point to retrieve records below. Returns zero when there is no
     * such record or its record type is neither 0 nor 1.
     */
    public int getFirstRecordOffset() {
        int offset = readInt(70);
        // An envelope shorter than 24 bytes has no first record field.
        if (offset == 0 || readInt(offset + 0) < 24) {
            return 0;
        }
        int ret = readInt(offset + 20);
        if ((readRecordType(ret) == 0 || readRecordType(ret) == 1))
            return ret;
        else
            return 0;
    }


    /**
     * Read the header of a single record: RecordType
     */
    public int readRecordType(int base) {
        return readUnsignedShort(base + 0);
    }


    /**
     * Read the header of a single record: NextRecordField, or -1 when not set.
     */
    public int getNextIndex(int base) {
        int next = readUnsignedShort(base + 2);
        if (next == 0xFFFF) {
            return -1;
        } else {
            return next;
        }
    }


    /**
     * Read the header of a single record: flag bit 1 of RecordField2
     */
    public boolean isRecordFlag1(int base) {
        return ((readUnsignedShort(base + 4) & 1) > 0);
    }


    /**
     * Read the header of a single record: flag bit 2 of RecordField2
     */
    public boolean isRecordFlag2(int base) {
        return ((readUnsignedShort(base + 4) & 2) > 0);
    }


    /**
     * Read the header of a single record: first text
     */
    public String getRecordTextA(int base) {
        return getStringAt(readUnsignedShort(base + 10));
    }


    /** Read the header of a single record: second text */
    public String getRecordTextB(int base) {
        return getStringAt(readUnsignedShort(base + 12));
    }


    /**
     * Read the header of a single record: third text
     */
    public String getRecordTextC(int base) {
        return getStringAt(readUnsignedShort(base + 14));
    }


    /**
     * Retrieve the attributes Hashtable for the record; null unless the first
     * record has type 1.
     */
    public Hashtable getRecordAttributes(int base) {
        // Whether attributes exist depends on the type of the first record, not on the record
        // passed in.
        if (readRecordType(getFirstRecordOffset()) != 1) {
            return null;
        } else {
            int aOffset = readUnsignedShort(base + 18);
            return readNamedValues(aOffset);
        }
    }


    /** reads a single key-value pair from the named value table; null if there is no table. */
    public String[] getNamedValuePair(int index) {
        String[] ret = null;
        int base = readInt(70);

        if (base != 0 && readInt(base + 0) >= 40) {
            int tabOffset = readInt(base + 36);
            if (tabOffset != 0) {
                // Each table entry is 4 bytes, two string offsets: entry 3 starts at tabOffset +
                // 12.
                ret = new String[] {
                        getStringAt(readUnsignedShort(tabOffset + (index * 4) + 0)),
                        getStringAt(readUnsignedShort(tabOffset + (index * 4) + 2)) };
            }
        }
        return ret;
    }


    /**
     * reads all key/value pairs which are defined for the file or record
     * starting at the pointer defined in <code>forIndex</code>.
     * 
     */
    public Hashtable readNamedValues(int forIndex) {
        if (!isVersion6Plus()) {
            return null;
        }
        Hashtable ret = new Hashtable();
        // Key/value lists end at a pair whose key is the empty marker; the loop stays below
        // 0x10000, the range of the unsigned short index.
        while (forIndex < 0x10000) {
            String pair[] = getNamedValuePair(forIndex++);
            // getNamedValuePair returns null when there is no table, so this line throws in that
            // case.
            if (pair[0].equals(EMPTY_MARKER)) {
                return ret;
            }
            ret.put(pair[0], pair[1]);
        }
        return ret;
    }


    /**
     * looks for a key/value pair starting at the pointer defined in
     * <code>forIndex</code>.
     * 
     */
    public String findNamedValue(int forIndex, String key) {
        String ret = null;
        if (isVersion6Plus()) {
            while (forIndex < 0x10000) {
                String pair[] = getNamedValuePair(forIndex++);
                if (pair[0].equals(EMPTY_MARKER)) {
                    return ret;
                }
                if (pair[0].equals(key)) {
                    ret = pair[1];
                    return ret;
                }
            }
        }
        return ret;
    }


    /**
     * Retrieves the general key/value pairs of the data; null when not present.
     */
    @Override
    public Hashtable getGeneralNamedValues() {
        int base = readInt(70);
        if (base != 0 && readInt(base + 0) >= 50) {
            return readNamedValues(readUnsignedShort(base + 48));
        } else {
            return null;
        }
    }


    protected int getTableOffset() {
        int base = readInt(70);
        if (base != 0 && readInt(base + 0) >= 48) {
            return readInt(base + 44);
        } else {
            return 0;
        }
    }


    /**
     * Offset of the table referenced at envelope offset 40, or zero when it is
     * missing or its version is not 1.
     * 
     * @return offset in bytes from start of file
     */
    public int getVersionedTableOffset() {
        int base = readInt(70);
        if (base != 0 && readInt(base + 0) >= 44) {
            int offset = readInt(base + 40);
            if (offset == 0) {
                return 0;
            }
            if (readUnsignedShort(offset + 0) != 1) {
                return 0;
            }
            return offset;
        } else {
            return 0;
        }
    }


    /**
     * Offset of the per-connection attribute table, referenced at envelope offset 44: one
     * unsigned short per connection pointing to its named values. Zero when the envelope is too
     * short or the table is missing.
     */
    public int getAttrBase() {
        int base = readInt(70);
        return base != 0 && readInt(base + 0) >= 48 ? readInt(base + 44) : 0;
    }


    /**
     * Offset of the selection index table, referenced at envelope offset 48 (see
     * RecordTariffAdapter). Zero when the envelope is too short or the table is missing.
     */
    public int getIndexOffset() {
        int base = readInt(70);
        return base != 0 && readInt(base + 0) >= 52 ? readInt(base + 48) : 0;
    }


    /**
     * Help getter: retrieve the address of an entry in a field table present in
     * the resource, based on the base position and an entry index.
     */
    public int getEntryAddress(int base, int index) {
        // The 12-byte table header holds the entry size at offset 4; entry 2 with size 10 lies at
        // base + 32.
        return base + 12 + readUnsignedShort(base + 4) * index;
    }


    /** Field 6 of a table header. */
    public int getRecordField6(int base) {
        return readUnsignedShort(base + 6);
    }


    /** Field 8 of a table header. */
    public int getRecordField8(int base) {
        return readUnsignedShort(base + 8);
    }


    /** Field 10 of a table header. */
    public int getRecordField10(int base) {
        return readUnsignedShort(base + 10);
    }


    @Override
    public byte[] getData() {
        return data;
    }


    /**
     * Obtain the priority of an attribute tag by looking up the AttributePrios
     * entry in the general named values. Values are separated by "*".
     */

    public int getAttributePriority(String tag) {
        // The cache is filled once, on the first call; later calls only do lookups.
        if (attrCache != null) {
            Integer prio = (Integer) attrCache.get(tag);
            return prio == null ? -1 : prio.intValue();
        } else {
            attrCache = new Hashtable();
        }

        // get the general section and look for prios
        Hashtable content = getGeneralNamedValues();

        if (content != null) {
            String prios = (String) content.get("AttributePrios");

            if (prios != null) {
                int top = prios.indexOf("*", 0);
                while (top != -1) {
                    // Each entry has the form "*XX=value": a two-character tag, one separator,
                    // then the value up to the next "*".
                    String type = prios.substring(top + 1, top + 3);
                    int next = prios.indexOf("*", top + 4);
                    String value = prios.substring(top + 4, next == -1 ? prios
                            .length() : next);
                    try {
                        // Values that are not numbers are skipped, so those tags get -1.
                        attrCache.put(type, Integer.parseInt(value));
                    } catch (Exception e) {
                    }
                    top = next;
                }
            }
        }

        Integer prio = (Integer) attrCache.get(tag);
        return prio == null ? -1 : prio.intValue();
    }

}
