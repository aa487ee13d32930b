/*
 * Reads tariff records from a TalnolorBinaryData buffer through the JourneyAttributes methods. The
 * constructor resolves one entry's record address relative to baseOffset, and getCount reads from
 * that record. getTypeCode, getFlagValue and getFlagMask compute element addresses from a table
 * offset plus a stride. The other getters read fixed-offset fields (0, 2, 4, 8, 10) from whatever
 * address they are given.
 */
package de.talnolor.main;

import java.util.Hashtable;

public class RecordTariffAdapter extends JourneyAttributes {

	protected TalnolorBinaryData source;

	protected int baseOffset;

	protected int recordOffset;

	RecordTariffAdapter(TalnolorBinaryData source, int baseOffset, int entry) {
		this.source = source;
		this.baseOffset = baseOffset;
		// Only the resolved record address is stored, but baseOffset is kept because element
		// addresses are computed relative to it.
		this.recordOffset = source.getEntryAddress(baseOffset, entry);
	}

	@Override
	public int getCount() {
		return this.source.readUnsignedShort(this.recordOffset + 2);
	}

	@Override
	public int getTypeCode(int addr) {
		// The unsigned short at record offset 0 is a table offset from baseOffset, and
		// getRecordField6(baseOffset) is the stride; e.g. base 100, table offset 20, stride 12,
		// addr 3 gives 156.
		return this.baseOffset + this.source.readUnsignedShort(this.recordOffset + 0) + this.source.getRecordField6(this.baseOffset) * addr;
	}

	@Override
	public Hashtable getAttributeMap(int addr) {
		return this.source.readNamedValues(this.source.readUnsignedShort(addr + 4));
	}

	@Override
	public int getIndexValue(int addr) {
		return this.source.readUnsignedShort(addr + 2);
	}

	@Override
	public int getFlagValue(int recordIdx, int addr) {
		// Same pattern as getTypeCode, but the table offset is read at recordIdx and
		// getRecordField8 gives the stride.
		return this.baseOffset + this.source.readUnsignedShort(recordIdx + 0) + this.source.getRecordField8(this.baseOffset) * addr;
	}

	@Override
	public int getPriority(int addr) {
		return this.source.readUnsignedShort(addr + 2);
	}

	@Override
	public int getFlagMask(int recordIdx, int addr) {
		// Same pattern again, with getRecordField10 as the stride.
		return this.baseOffset + this.source.readUnsignedShort(recordIdx + 0) + this.source.getRecordField10(this.baseOffset) * addr;
	}

	@Override
	public Hashtable getExtraMap(int recordIdx) {
		return this.source.readNamedValues(this.source.readUnsignedShort(recordIdx + 10));
	}

	@Override
	public String getLabel(int addr) {
		return this.source.getStringAt(this.source.readUnsignedShort(addr + 0));
	}

	@Override
	public int getColumnValue(int addr) {
		// Reads a full int here, not an unsigned short like the other numeric getters.
		return this.source.readInt(addr + 4);
	}

	@Override
	public String getName2(int addr) {
		return this.source.getStringAt(this.source.readUnsignedShort(addr + 8));
	}

}
