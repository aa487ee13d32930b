/*
 * Exposes an HCITariffResult through the JourneyAttributes interface, either one row per fare set
 * or, when grouped, only the fare sets, fares and tickets that the refs select. The constructor
 * turns the refs into the ordered selections map. getCount, getTypeCode, getIndexValue and
 * getFlagValue walk that map, or the raw fare set list when not grouped, to yield fare-set indices
 * and fare codes. Fare and ticket codes pack indices in base 1000. The per-item getters unpack
 * those codes to read description, name, price and currency from the ticket, or from the fare
 * itself when it has no tickets.
 */
package de.talnolor.main;

import de.talnolor.hci.model.HCITariffFare;
import de.talnolor.hci.model.HCITariffFareSet;
import de.talnolor.hci.model.HCITariffRef;
import de.talnolor.hci.model.HCITariffRefType;
import de.talnolor.hci.model.HCITariffResult;
import de.talnolor.hci.model.HCITariffTicket;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class TariffFareTable extends JourneyAttributes {

	private HCITariffResult result;

	private List<HCITariffRef> refs;

	private boolean grouped;

	// fare set index -> fare index -> ticket indices
	private LinkedHashMap<Integer, LinkedHashMap<Integer, List<Integer>>> selections;

	TariffFareTable(HCITariffResult result, List<HCITariffRef> refs, boolean grouped) {
		this.result = result;
		this.refs = refs;
		// Grouping needs refs to build selections from, so null or empty refs force ungrouped mode
		// whatever the caller passed.
		this.grouped = (this.refs == null || this.refs.isEmpty()) ? false : grouped;

		// LinkedHashMap keeps first-insertion order, which getTypeCode and getFlagValue depend on
		// when they pick keys by position.
		this.selections = new LinkedHashMap<>();
		if (this.refs != null) {
			for (HCITariffRef ref : this.refs) {
				if (ref.getType() == HCITariffRefType.FS) {
					int index = 0;
					// An FS ref selects every fare of its set; index counts the fare position
					// because the enhanced loop does not supply one.
					for (HCITariffFare fare : this.result.getFareSetL().get(ref.getFareSetX()).getFareL()) {
						// A fare without tickets still gets an entry with ticket 0, so it is
						// listed.
						if (fare.getTicketL() == null || fare.getTicketL().size() == 0) {
							this.addSelection(ref.getFareSetX(), index, 0);
						}
						else {
							for (HCITariffTicket ticket : fare.getTicketL()) {
								this.addSelection(ref.getFareSetX(), index, 0);
							}
						}
						index++;
					}
				}
				else if (ref.getType() == HCITariffRefType.F) {
					// An F ref selects one fare, addressed by its set and fare indices.
					HCITariffFare fare = this.result.getFareSetL().get(ref.getFareSetX()).getFareL().get(ref.getFareX());
					if (fare.getTicketL() == null || fare.getTicketL().size() == 0) {
						this.addSelection(ref.getFareSetX(), ref.getFareX(), 0);
					}
					else {
						for (HCITariffTicket ticket : fare.getTicketL()) {
							this.addSelection(ref.getFareSetX(), ref.getFareX(), 0);
						}
					}
				}
				else if (ref.getType() == HCITariffRefType.T) {
					// A T ref selects a single ticket by its index.
					this.addSelection(ref.getFareSetX(), ref.getFareX(), ref.getTicketX());
				}
			}
		}
	}

	private void addSelection(int fareSet, int fare, int ticket) {
		// Creates the inner map and list on demand and puts them back, so the first call registers
		// the fare set and fare; a ticket index already present is not added again.
		LinkedHashMap<Integer, List<Integer>> fares = this.selections.get(fareSet);
		if (fares == null) {
			fares = new LinkedHashMap<>();
		}
		List<Integer> tickets = fares.get(fare);
		if (tickets == null) {
			tickets = new LinkedList<>();
		}
		if (!tickets.contains(ticket)) {
			tickets.add(ticket);
		}
		fares.put(fare, tickets);
		this.selections.put(fareSet, fares);
	}

	@Override
	public int getCount() {
		if (this.grouped) {
			return this.selections.size();
		}
		else {
			return this.result.getFareSetL().size();
		}
	}

	@Override
	public int getTypeCode(int index) {
		if (this.grouped) {
			// Position maps to the index-th fare set key; e.g. refs selecting sets 2 then 0 give
			// keys [2, 0], so index 1 returns 0.
			Integer[] keys = this.selections.keySet().toArray(new Integer[0]);
			return keys[index];
		}
		else {
			return index;
		}
	}

	@Override
	public Hashtable getAttributeMap(int fareSet) {
		Hashtable<String,String> attrs = new Hashtable<>();

		// Null or empty names and descriptions are left out; Hashtable would reject a null value
		// anyway.
		if (this.result.getFareSetL().get(fareSet).getName() != null && !this.result.getFareSetL().get(fareSet).getName().equals("")) {
			attrs.put("SetName", this.result.getFareSetL().get(fareSet).getName());
		}

		if (this.result.getFareSetL().get(fareSet).getDesc() != null && !this.result.getFareSetL().get(fareSet).getDesc().equals("")) {
			attrs.put("Remark", this.result.getFareSetL().get(fareSet).getDesc());
		}

		return attrs;
	}

	@Override
	public int getIndexValue(int index) {
		if (this.grouped) {
			// Here index is a fare-set key, as getTypeCode returns it, not a position; the result
			// is the number of selected fares in that set.
			return this.selections.get(index).size();
		}
		else {
			return this.result.getFareSetL().get(index).getFareL().size();
		}
	}

	// A fare code is fareSet * 1000 + fare; a ticket code is fareCode * 1000 + ticket.
	@Override
	public int getFlagValue(int index1, int index2) {
		if (this.grouped) {
			Integer[] keys = this.selections.get(index1).keySet().toArray(new Integer[0]);
			// E.g. fare set 3 with selected fare keys [5, 7] and index2 1 gives 3*1000+7 = 3007.
			return index1 * 1000 + keys[index2];
		}
		else {
			return index1 * 1000 + index2;
		}
	}

	private boolean hasNoTickets(int code) {
		// Splits a fare code into set (code / 1000) and fare (code % 1000), so 3007 is set 3, fare
		// 7; indices must stay below 1000 for this to round-trip.
		List<HCITariffTicket> tickets = this.result.getFareSetL().get(code / 1000).getFareL().get(code % 1000).getTicketL();
		return tickets == null || tickets.size() == 0;
	}

	@Override
	public int getPriority(int code) {
		List<HCITariffTicket> tickets = this.result.getFareSetL().get(code / 1000).getFareL().get(code % 1000).getTicketL();

		// A ticketless fare counts as one row standing for the fare itself; otherwise there is one
		// row per ticket.
		return hasNoTickets(code) ? 1 : tickets.size();
	}

	@Override
	public int getFlagMask(int fareCode, int ticket) {
		// E.g. fare code 3007 and ticket 2 give 3007002; this fits an int only while the fare set
		// index is under 2147.
		return fareCode * 1000 + ticket;
	}

	@Override
	public Hashtable getExtraMap(int code) {
		// 3007002 / 1000 = 3007 is the fare code, and code % 1000 = 2 is the ticket index used
		// below.
		int fareCode = code / 1000;
		Hashtable<String, Object> map = new Hashtable<>();

		HCITariffFare fare = this.result.getFareSetL().get(fareCode / 1000).getFareL().get(fareCode % 1000);
		// A ticketless fare supplies its own description, otherwise the ticket's is used; a null
		// description leaves the map empty.
		if (hasNoTickets(fareCode)) {
			if (fare.getDesc() != null) {
				map.put("Tarifflevel", fare.getDesc());
			}
		}
		else {
			if (fare.getTicketL().get(code % 1000).getDesc() != null) {
				map.put("Tarifflevel", fare.getTicketL().get(code % 1000).getDesc());
			}
		}

		return map;
	}

	@Override
	public String getLabel(int code) {
		int fareCode = code / 1000;
		HCITariffFare fare = this.result.getFareSetL().get(fareCode / 1000).getFareL().get(fareCode % 1000);
		// Same ticketless-fare fallback as getExtraMap, applied to the name.
		return hasNoTickets(fareCode) ? fare.getName() : fare.getTicketL().get(code % 1000).getName();
	}

	@Override
	public int getColumnValue(int code) {
		int fareCode = code / 1000;
		HCITariffFare fare = this.result.getFareSetL().get(fareCode / 1000).getFareL().get(fareCode % 1000);
		// Price, like currency in getName2, follows the same fallback from ticket to fare.
		return hasNoTickets(fareCode) ? fare.getPrc() : fare.getTicketL().get(code % 1000).getPrc();
	}

	@Override
	public String getName2(int code) {
		int fareCode = code / 1000;
		HCITariffFare fare = this.result.getFareSetL().get(fareCode / 1000).getFareL().get(fareCode % 1000);
		return hasNoTickets(fareCode) ? fare.getCur() : fare.getTicketL().get(code % 1000).getCur();
	}

}
