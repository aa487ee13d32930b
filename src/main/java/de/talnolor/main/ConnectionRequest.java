/*
 * Holds the parameters of one timetable query: either a connection search from a start to a target
 * (type 0) or a direction request, where the target is built from a line string (type 1). It also
 * carries filter options, train-search data and screen state. toParameters writes the options as
 * newline-separated key=value lines, and the byte-array constructor reads them back through
 * TalnolorUtils.parseProperties, so both must agree on key names and value forms. The keys needed
 * to finish the query are written and read only when the complete flag is set. describe turns the
 * options into a ' | '-separated summary using texts and config tables, and getHashKey and
 * getShortHash reduce them to hexadecimal keys for matching requests with the same data.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.Texts;

import java.util.Hashtable;
import java.util.Vector;

public class ConnectionRequest {
	private String vnParameter, checksum, textFilter;
	private boolean complete = true;
	/**
	 * Only viaLocations gets an initializer in this declaration, sized by
	 * ConnectionOptionsScreen.viaCount, so possibleDestinations starts as null. Indices passed to
	 * setViaLocation and getViaLocation must lie below viaCount.
	 */
	private Location2[] possibleDestinations, viaLocations = new Location2[ConnectionOptionsScreen.viaCount];
	private String products = "", tagOne = null, tagTwo = null;
	private boolean pending = false;
	private String chosenName = null;
	/**
	 * -1 marks the train numbers as unset. canSyncOffline relies on trainNr staying -1, and
	 * toParameters writes all three numbers even when they are unset.
	 */
	private int trainNr = -1, cycleNr = -1, poolUic = -1;
	private String trainName = null;
	private int trainStartStation, trainTargetStation;
	private Location2 trainStop = null;
	private TalnolorDateTime trainTime = null;
	private Location2[] trainStops = null;
	/**
	 * departure starts true, so a new request searches by departure until setDeparture(false) is
	 * called; the parser instead clears it whenever bdepart is absent.
	 */
	private boolean departure = true, sendFlag = false, flagA = true, flagB = true,
			bike = false, tariff = false, sot = false, unsharp = false;
	private boolean vnFlag = true;
	private int baim = 2; // 2 ->Keine Einschraenkung
	private boolean wheelchair, direct;
	/**
	 * 0 means no minimum change time: getHashKey, canUseShortRequest and useMinimumChangeTime only
	 * count values above 0, and the parser ignores values of 0 or less.
	 */
	private int minChangeTime = 0;
	/**
	 * -1 means unset for this limit and the next three. describe and getHashKey skip -1, and the
	 * parser keeps -1 unless it reads a value of 0 or more.
	 */
	private int maxChangeCount = -1;
	private int maxFootpath = -1;
	private int maxBicyclePath = -1;
	private int speed = -1;
	private boolean cheapConnection = false;
	private String requestVariant = null;
	private boolean flagT = false;
	private String variantText = null;

	// 0: connection request, 1: direction request
	private int type, serverType = 0;
	private TalnolorDateTime requestTime, filterTime;
	private Location2 start, target;
	private String group, uic, operatorName, operatorCode, label, routeData, originalConnection, selectionTitle, vehicle;
	private boolean synced, shortScanMode, offline, offlineFailed, persistent = true, deferred, loading, modified,
			realtime, storedRoute, sotRequested, alternativeSearch, firstDistance, suburbanOnly, footpathOnly, backwards;
	private int state, selection;
	private int[] position;
	private JourneyFilter journeyFilter;

	/**
	 * Connection search (type 0). The via slots stay empty and possibleDestinations stays null
	 * until their setters run.
	 */
	public ConnectionRequest(Location2 from, Location2 to, TalnolorDateTime requestTime) {
		type = 0;
		this.requestTime = requestTime;
		this.start = from;
		this.target = to;
	}

	/**
	 * Direction request (type 1). The line string becomes a Location2 stored as target, so
	 * getShortHash still mixes in its name.
	 */
	public ConnectionRequest(Location2 from, String line, TalnolorDateTime requestTime) {
		type = 1;
		this.start = from;
		this.target = new Location2(line);
		this.requestTime = requestTime;
	}

	// construct from a string as produced by toParameters()
	public ConnectionRequest(String parameters) {
		// Delegates to the byte-array constructor, which performs the encoding check.
		this(TalnolorUtils.toBytes(parameters));
	}

	// construct from a parseable string as produced by toParameters()
	public ConnectionRequest(byte[] b) {
		// The converted result is discarded, because the call only serves as a UTF-8 check. Bytes
		// that fail it are read as Latin-1 and encoded again as UTF-8 before parsing.
		try {
			// succeeds if the bytes are valid utf8
			TalnolorUtils.bytesToString(b);
		} catch (Exception ex) {
			// otherwise convert from Latin-1 before parsing
			b = TalnolorUtils.toBytes(TalnolorUtils.bytesToLatin1(b));
		}
		// Values come back as Objects that are cast to String. An absent key yields null, which
		// the containsKey tests below guard against.
		Hashtable props = TalnolorUtils.parseProperties(b);
		start = Location2.fromDelimited((String) props.get("startLocationName"),
				(String) props.get("startLocation"));
		target = Location2.fromDelimited((String) props.get("targetLocationName"),
				(String) props.get("targetLocation"));

		if (props.containsKey("requestTime")) {
			requestTime = new TalnolorDateTime();
			requestTime.setMillis(Long.parseLong((String) props.get("requestTime")));
		} else {
			requestTime = null;
		}

		// Unlike bike or wheelchair below, these two fields start true, so they are cleared both
		// for 0 and for a missing key. For example, a record without bdepart gives an arrival
		// request.
		if (!props.containsKey("bdepart") || Integer.parseInt((String) props.get("bdepart")) == 0) {
			departure = false;
		}
		if (!props.containsKey("bvnnachfahrplan")
				|| Integer.parseInt((String) props.get("bvnnachfahrplan")) == 0) {
			vnFlag = false;
		}

		// The options from here on switch on only for the exact value 1; any other number leaves
		// the default. A non-numeric value makes parseInt throw NumberFormatException.
		if (props.containsKey("bbike")
				&& Integer.parseInt((String)props.get("bbike")) == 1) {
			bike = true;
		}
		if (props.containsKey("wheelchair")
				&& Integer.parseInt((String)props.get("wheelchair")) == 1) {
			wheelchair = true;
		}
		if (props.containsKey("directconnection")
				&& Integer.parseInt((String)props.get("directconnection")) == 1) {
			direct = true;
		}
		// The value is parsed twice, once for the test and once for the assignment. A value of 0
		// or less keeps the default 0.
		if (props.containsKey("minchangetime")
				&& Integer.parseInt((String)props.get("minchangetime")) > 0) {
			minChangeTime = Integer.parseInt((String)props.get("minchangetime"));
		}
		// For the four limits, 0 is a real value, so the test is >= 0 and only negative input
		// keeps -1. For example, maxchangecount=0 is stored as 0, while maxchangecount=-1 leaves
		// the default.
		if (props.containsKey("maxchangecount")
				&& Integer.parseInt((String)props.get("maxchangecount")) >= 0) {
			maxChangeCount = Integer.parseInt((String)props.get("maxchangecount"));
		}
		if (props.containsKey("maxfootpath")
				&& Integer.parseInt((String)props.get("maxfootpath")) >= 0) {
			maxFootpath = Integer.parseInt((String)props.get("maxfootpath"));
		}
		if (props.containsKey("maxbicyclepath")
				&& Integer.parseInt((String)props.get("maxbicyclepath")) >= 0) {
			maxBicyclePath = Integer.parseInt((String)props.get("maxbicyclepath"));
		}
		if (props.containsKey("speed") && Integer.parseInt((String)props.get("speed")) >= 0) {
			speed = Integer.parseInt((String)props.get("speed"));
		}
		if (props.containsKey("unsharpsearch")
				&& Integer.parseInt((String)props.get("unsharpsearch")) == 1) {
			unsharp = true;
		}
		if (props.containsKey("sotrequest")
				&& Integer.parseInt((String)props.get("sotrequest")) == 1) {
			sot = true;
		}
		if (props.containsKey("cheapconnection")
				&& Integer.parseInt((String)props.get("cheapconnection")) == 1) {
			cheapConnection = true;
		}

		if (props.containsKey("requestVariant")) {
			requestVariant = (String)props.get("requestVariant");
		}

		// bcomplete is required, since parseInt of a missing value throws. An incomplete record
		// keeps type 0, the initial empty products, null destinations and server type 0.
		if (Integer.parseInt((String)props.get("bcomplete")) == 0) {
			complete = false;
		} else {
			vnParameter = (String)props.get("vnparameter");

			if (props.containsKey("viaLocation")) {
				viaLocations[0] = Location2.fromDelimited((String) props.get("viaLocationName"),
						(String) props.get("viaLocation"));
			}
			products = (String) props.get("productsField");
			// type is restored only for complete records, so a direction request must be saved
			// complete to come back as type 1.
			this.type = Integer.parseInt((String) props.get("type"));
			Vector possibleDest = new Vector();
			// Reads possibleDestinations0, possibleDestinations1 and so on, up to the first
			// missing index. The three size() calls in one pass see the same index because
			// addElement runs after them. For example, keys 0 and 1 present with 2 missing gives
			// two entries.
			while (props.containsKey("possibleDestinations" + possibleDest.size())) {
				possibleDest.addElement(Location2.fromDelimited(
						(String)props.get("possibleDestinations" + possibleDest.size() + "Name"),
						(String)props.get("possibleDestinations" + possibleDest.size())));
			}
			// An empty list becomes null, matching setPossibleDestinations.
			if (possibleDest.size() > 0) {
				this.possibleDestinations = new Location2[possibleDest.size()];
				possibleDest.copyInto(this.possibleDestinations);
			} else {
				this.possibleDestinations = null;
			}
			if (props.containsKey("textFilter")) {
				this.textFilter = (String)props.get("textFilter");
			} else {
				this.textFilter = null;
			}
			// serverType must be present in a complete record, because parseInt of a missing value
			// throws.
			this.serverType = Integer.parseInt((String)props.get("serverType"));
			// iTrainNr decides for all three train numbers, so iCycleNr and iPoolUic must appear
			// with it. toParameters always writes the three together.
			if (props.containsKey("iTrainNr")) {
				this.trainNr = Integer.parseInt((String)props.get("iTrainNr"));
				this.cycleNr = Integer.parseInt((String)props.get("iCycleNr"));
				this.poolUic = Integer.parseInt((String)props.get("iPoolUic"));
			}
			if (props.containsKey("baim")) {
				this.baim = Integer.parseInt((String)props.get("baim"));
			}
			// Both keys must be present, and baseTimeTrainSearch and iTargetStationTrain are then
			// read without further checks. toParameters writes this group only when trainName is
			// set and trainStartStation is non-zero, so a start station of 0 is not restored.
			if (props.containsKey("sTrain") && props.containsKey("iStartStationTrain")) {
				this.trainName = (String)props.get("sTrain");
				this.trainTime = new TalnolorDateTime();
				trainTime.setMillis(Long.parseLong((String)props.get("baseTimeTrainSearch")));
				this.trainStartStation = Integer.parseInt((String)props.get("iStartStationTrain"));
				this.trainTargetStation = Integer.parseInt((String)props.get("iTargetStationTrain"));
			}
			if (props.containsKey("checksum")) {
				this.checksum = (String)props.get("checksum");
			}
		}
	}

	// returns a parseable string representing this object
	public String toParameters() {
		// One key=value pair per line. Each location's name is written next to its delimited
		// string, so that fromDelimited can rebuild the Location2 from both values.
		StringBuffer b = new StringBuffer();
		b.append("startLocationName=").append(start.getName()).append("\n");
		b.append("startLocation=").append(start.toDelimitedString()).append("\n");
		b.append("targetLocationName=").append(target.getName()).append("\n");
		b.append("targetLocation=").append(target.toDelimitedString()).append("\n");
		// A null request time writes no key, and the parser then restores null.
		if (requestTime != null) {
			b.append("requestTime=").append("" + requestTime.getMillis()).append("\n");
		}
		// Booleans are written as 1 or 0, matching the parser's tests against 0 and 1.
		b.append("bdepart=").append(departure ? "1" : "0").append("\n");
		b.append("bvnnachfahrplan=").append(vnFlag ? "1" : "0").append("\n");
		if (vnParameter != null) {
			b.append("vnparameter=").append(getVnParameter()).append("\n");
		}
		b.append("bbike=").append(bike ? "1" : "0").append("\n");
		b.append("wheelchair=").append(wheelchair ? "1" : "0").append("\n");
		b.append("cheapconnection=").append(cheapConnection ? "1" : "0").append("\n");
		b.append("directconnection=").append(direct ? "1" : "0").append("\n");
		// Limits are always written, including -1 for unset, which the parser's >= 0 tests turn
		// back into -1. A minChangeTime of 0 is read back as the default 0.
		b.append("minchangetime=").append("" + minChangeTime).append("\n");
		b.append("maxchangecount=").append("" + maxChangeCount).append("\n");
		b.append("maxfootpath=").append("" + maxFootpath).append("\n");
		b.append("maxbicyclepath=").append("" + maxBicyclePath).append("\n");
		b.append("speed=").append("" + speed).append("\n");
		b.append("sotrequest=").append(sot ? "1" : "0").append("\n");
		b.append("unsharpsearch=").append(unsharp ? "1" : "0").append("\n");
		// An empty variant is left out, so it reads back as null rather than an empty string.
		if (requestVariant != null && !requestVariant.equals("")) {
			b.append("requestVariant=").append(requestVariant).append("\n");
		}
		b.append("bcomplete=").append(complete ? "1" : "0").append("\n");

		if (complete) { // dann alles, was zur Vervollstaendigung noetig ist
			// Only via slot 0 is written here, and the parser fills only slot 0.
			if (viaLocations != null && viaLocations.length != 0 && viaLocations[0] != null) {
				b.append("viaLocationName=").append(viaLocations[0].getName()).append("\n");
				b.append("viaLocation=").append(viaLocations[0].toDelimitedString()).append(
						"\n");
			}
			b.append("productsField=").append(products).append("\n");
			b.append("type=").append("" +  type).append("\n");
			// Indexed keys are written from 0 upwards without gaps, which the parser's loop needs
			// because it stops at the first missing index.
			for (int i = 0; possibleDestinations != null && i < possibleDestinations.length;
					i++) {
				b.append("possibleDestinations" + i + "Name=").append(
						possibleDestinations[i].getName()).append("\n");
				b.append("possibleDestinations" + i + "=").append(
						possibleDestinations[i].toDelimitedString()).append("\n");
			}
			if (this.textFilter != null) {
				b.append("textFilter=").append(this.textFilter).append("\n");
			}
			b.append("serverType=").append(this.serverType).append("\n");
			b.append("iTrainNr=").append("" + trainNr).append("\n");
			b.append("iCycleNr=").append("" + cycleNr).append("\n");
			b.append("iPoolUic=").append("" + poolUic).append("\n");
			b.append("baim=").append("" + baim).append("\n");
			// trainTime is read whenever this group is written, so a train search set with a name
			// and a non-zero start station also needs a time.
			if (trainName != null && trainStartStation != 0) {
				b.append("sTrain=").append(trainName).append("\n");
				b.append("baseTimeTrainSearch=").append(
						"" + trainTime.getMillis()).append("\n");
				b.append("iStartStationTrain=").append(
						"" + trainStartStation).append("\n");
				b.append("iTargetStationTrain=").append(
						"" + trainTargetStation).append("\n");
			}
		}
		if (checksum != null) {
			b.append("checksum=").append(checksum).append("\n");
		}
		return b.toString();
	}

	public byte[] toBytes() {
		// Byte form of toParameters, which the byte-array constructor can read back.
		return TalnolorUtils.toBytes(toParameters());
	}

	public void setPossibleDestinations(Location2[] possibleDest) {
		// An empty array is stored as null, so readers can treat no destinations and an empty set
		// the same way. null itself is passed through unchanged.
		if (possibleDest != null && possibleDest.length == 0) {
			this.possibleDestinations = null;
		} else {
			this.possibleDestinations = possibleDest;
		}
	}

	public void setTextFilter(String textFilter) {
		// An empty filter becomes null, which toParameters then leaves out.
		if (textFilter != null && textFilter.equals("")) {
			this.textFilter = null;
		} else {
			this.textFilter = textFilter;
		}
	}

	public void setViaLocation(int via, Location2 viaLocation) {
		// via must be in 0..viaCount-1; any other index throws ArrayIndexOutOfBoundsException.
		viaLocations[via] = viaLocation;
	}

	public void setStart(Location2 from) {
		this.start = from;
	}

	public void setTarget(Location2 to) {
		this.target = to;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setProducts(String products) {
		// null is stored as an empty string. This keeps the products.equals calls in the hash
		// methods from throwing, and they treat the empty string like the default all-ones product
		// string.
		if (products != null) {
			this.products = products;
		} else {
		 this.products = "";
		}
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isComplete() {
		return complete;
	}

	public Location2 getStart() {
		return start;
	}

	public Location2 getTarget() {
		return target;
	}

	public Location2[] getPossibleDestinations() {
		return possibleDestinations;
	}

	public String getTextFilter() {
		return textFilter;
	}

	public String describe(AppContext anApp) {
		// The full summary, including the departure/arrival entry and the SOTREQUEST entry.
		return describe(anApp, false);
	}

	public String describe(AppContext anApp, boolean forJumpToConnection) {
		// Collects each active option as a localized text followed by ' | ', then cuts off the
		// last separator. forJumpToConnection leaves out the departure/arrival entry of a
		// direction request and the SOTREQUEST entry of a connection search.
		StringBuffer b = new StringBuffer();

		String prodstr;
		int i;

		/* Richtungsauswahldialog */
		if (this.type == 1) {
			/* Abfahrt / Ankunft */
			if (!forJumpToConnection) {
				if (isDeparture()) {
					b.append(Texts.getText("DEPARTURE"));
				} else {
					b.append(Texts.getText("ARRIVAL"));
				}
				b.append(" | ");
			}
			/* Produkte */
			prodstr = ProductFilterPage.summarizeProducts(anApp, this);
			// An empty product summary adds nothing, so no empty segment appears between
			// separators.
			if (!"".equals(prodstr)) {
				b.append(prodstr);
				b.append(" | ");
			}
			/* Richtungen */
			Location2[] dirs = getPossibleDestinations();
			// Each destination adds its own entry, so three destinations give three
			// AN_AB_DIRECTION entries.
			if (dirs != null && dirs.length > 0) {
				for (i = 0; i < dirs.length; i++) {
					b.append(Texts.getText("AN_AB_DIRECTION"));
					b.append(" ");
					b.append(dirs[i].getName());
					b.append(" | ");
				}
			}

		}
		/* normale Verbindungsauskunft */
		else {
			if (!forJumpToConnection && sot) {
				b.append(Texts.getText("SOTREQUEST"));
				b.append(" | ");
			}
			/* Via */
			for (i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
				// Every via slot up to viaCount is checked, not only slot 0, so vias set in memory
				// show here even though toParameters stores only the first.
				if (getViaLocation(i) != null) {
					b.append(Texts.getText("CR_VIA"));
					b.append(": ");
					b.append(getViaLocation(i).getName());
					b.append(" | ");
				}
			}
			/* Produkte */
			prodstr = ProductFilterPage.summarizeProducts(anApp, this);
			if (!"".equals(prodstr)) {
				b.append(prodstr);
				b.append(" | ");
			}
			// MINCHANGETIME
			if (anApp.getController().hasKey("MINCHANGETIME_DEFAULT")
					&& Integer.parseInt(anApp.getController().getConfig("MINCHANGETIME_DEFAULT")) != minChangeTime) {
				// Reached only when MINCHANGETIME_DEFAULT exists and differs from minChangeTime.
				// The loop walks MINCHANGETIME_0, MINCHANGETIME_1 and so on until a key is
				// missing. Each entry has the form value:textKey; for example, '10:LABEL' splits
				// into ["10","LABEL"], and the first entry whose value equals minChangeTime adds
				// the text for LABEL.
				for (i=0;anApp.getController().hasKey("MINCHANGETIME_"+i);i++) {
					String[] tsplt = TalnolorUtils.split(anApp.getController().getConfig("MINCHANGETIME_"+i), ":");
					if (tsplt.length == 2 && Integer.parseInt(tsplt[0]) == minChangeTime) {
						b.append(Texts.getText("MINCHANGETIME") +": ");
						b.append(Texts.getText(tsplt[1]));
						b.append(" | ");
						break;
					}
				}
			}
			// Same table walk over MAX_CH0, MAX_CH1 and so on. A matching entry whose value equals
			// MAX_CH_DEF ends the search without output, so the default limit is never shown, and
			// no match adds nothing.
			if (maxChangeCount != -1) {
				for (i=0;anApp.getController().hasKey("MAX_CH"+i);i++) {
					String[] tsplt = TalnolorUtils.split(anApp.getController().getConfig("MAX_CH"+i), ":");
					if (tsplt.length == 2 && Integer.parseInt(tsplt[0]) == maxChangeCount) {
						// MAX_CH_DEF is read only after a table entry matched, and parseInt throws
						// if that key is missing at that point.
						if (maxChangeCount == Integer.parseInt(anApp.getController().getConfig("MAX_CH_DEF"))) {
							break;
						} else {
							b.append(Texts.getText("REQ_DESCR_UMSTIEG")+" ");
							b.append(Texts.getText(tsplt[1]));
							b.append(" | ");
							break;
						}
					}
				}
			}
			// Footpath limit, handled like the change count but with the MAX_FW tables and
			// MAX_FW_DEF.
			if (maxFootpath != -1) {
				for (i=0;anApp.getController().hasKey("MAX_FW"+i);i++) {
					String[] tsplt = TalnolorUtils.split(anApp.getController().getConfig("MAX_FW"+i), ":");
					if (tsplt.length == 2 && Integer.parseInt(tsplt[0]) == maxFootpath) {
						if (maxFootpath == Integer.parseInt(anApp.getController().getConfig("MAX_FW_DEF"))) {
							break;
						} else {
							b.append(Texts.getText("REQ_DESCR_FOOTPATH")+" ");
							b.append(Texts.getText(tsplt[1]));
							b.append(" | ");
							break;
						}
					}
				}
			}
			// Bicycle path limit, using the MAX_BW tables and MAX_BW_DEF.
			if (maxBicyclePath != -1) {
				for (i=0;anApp.getController().hasKey("MAX_BW"+i);i++) {
					String[] tsplt = TalnolorUtils.split(anApp.getController().getConfig("MAX_BW"+i), ":");
					if (tsplt.length == 2 && Integer.parseInt(tsplt[0]) == maxBicyclePath) {
						if (maxBicyclePath == Integer.parseInt(anApp.getController().getConfig("MAX_BW_DEF"))) {
							break;
						} else {
							b.append(Texts.getText("REQ_DESCR_BICYCLEPATH")+" ");
							b.append(Texts.getText(tsplt[1]));
							b.append(" | ");
							break;
						}
					}
				}
			}
			// Speed, using the SPEED tables and SPEED_DEF; an unset value of -1 skips the lookup
			// entirely.
			if (speed != -1) {
				for (i=0;anApp.getController().hasKey("SPEED"+i);i++) {
					String[] tsplt = TalnolorUtils.split(anApp.getController().getConfig("SPEED"+i), ":");
					if (tsplt.length == 2 && Integer.parseInt(tsplt[0]) == speed) {
						if (speed == Integer.parseInt(anApp.getController().getConfig("SPEED_DEF"))) {
							break;
						} else {
							b.append(Texts.getText("REQ_DESCR_SPEED")+" ");
							b.append(Texts.getText(tsplt[1]));
							b.append(" | ");
							break;
						}
					}
				}
			}

			// These flags need no table lookup; each adds one fixed text.
			if (cheapConnection) {
				b.append(Texts.getText("FASTCONNECTIONS_OFF"));
				b.append(" | ");
			}
			if (direct) {
				b.append(Texts.getText("DIRECTCONNECTION"));
				b.append(" | ");
			}
			if (bike) {
				b.append(Texts.getText("FAHRRAD"));
				b.append(" | ");
			}
			// 2 is the default and adds nothing. Other values are looked up in BAIM0, BAIM1 and so
			// on as value:textKey pairs, and no match adds nothing.
			if (baim == 2 ) {
				/* nothing */
			} else {
				for (i=0;anApp.getController().hasKey("BAIM"+i);i++) {
					String[] tsplt = TalnolorUtils.split(anApp.getController().getConfig("BAIM"+i), ":");
					if (Integer.parseInt(tsplt[0]) == baim) {
						b.append(Texts.getText(tsplt[1]));
						b.append(" | ");
						break;
					}
				}
			}
		}

		// Every entry ends with ' | ', so the last occurrence is the trailing separator; for
		// example, 'Departure | Bus | ' becomes 'Departure | Bus'. An empty buffer is skipped
		// because lastIndexOf would return -1, and delete would then throw.
		if (b.length() > 0) {
			b.delete(b.lastIndexOf(" | "), b.length());
		}
		return b.toString();
	}

	public Location2 getViaLocation(int via) {
		// Same index range as setViaLocation.
		return viaLocations[via];
	}

	public String getProducts() {
		return products;
	}

	public TalnolorDateTime getRequestTime() {
		return requestTime;
	}

	// identifies requests with the same request data
	public String getHashKey(AppContext anApp) {
		// Concatenates the request data into one string and returns the hex form of its
		// String.hashCode. Equal data gives equal keys, but different data can still collide.
		String s = "";
		// All type 98 locations hash as the same text, so two requests from that kind of location
		// match whatever position they hold.
		if (start.getType() == 98) {
			s += "" + "current pos"; // identical key for all these types
		} else {
			s += start.getName();
		}
		// Connection searches add the target, every via slot, the products and each option that
		// differs from its default. Limits equal to the configured MAX_CH_DEF, MAX_FW_DEF,
		// MAX_BW_DEF or SPEED_DEF hash like unset ones.
		if (type == 0) {
			if (target.getType() == 98) {
				s += "current pos"; // identical key for all these types
			} else {
				s += target.getName();
			}
			int i = 0;
			for (; i < viaLocations.length; i++) {
				if (viaLocations[i] != null) {
					s += viaLocations[i].getName();
				}
			}
			// An empty products string hashes like '11111111111111', so both give the same key.
			if (products.equals("")) {
				s += "11111111111111";
			} else {
				s += products;
			}
			// For example, baim 0 appends '0'; the default 2 appends nothing.
			if (baim != 2) {
				s += baim;
			}
			if (isBike()) {
				s += "b";
			}
			if (isDirect()) {
				s += "d";
			}
			if (isWheelchair()) {
				s += "w";
			}
			if (isCheapConnection()) {
				s += "c";
			}
			if (isSot()) {
				s += "sot";
			}
			// For example, minChangeTime 10 appends 'mc10'.
			if (getMinChangeTime() > 0) {
				s += "mc" + getMinChangeTime();
			}
			// Because of short-circuit evaluation, the default is parsed only for non-negative
			// values, and its config key must then exist.
			if (getMaxChangeCount() >= 0 && getMaxChangeCount()!=Integer.parseInt(anApp.getController().getConfig("MAX_CH_DEF"))) {
				s += "mxc" + getMaxChangeCount();
			}
			if (getMaxFootpath() >= 0 && getMaxFootpath()!=Integer.parseInt(anApp.getController().getConfig("MAX_FW_DEF"))) {
				s += "mfp" + getMaxFootpath();
			}
			if (getMaxBicyclePath() >= 0 && getMaxBicyclePath()!=Integer.parseInt(anApp.getController().getConfig("MAX_BW_DEF"))) {
				s += "mbp" + getMaxBicyclePath();
			}
			if (getSpeed() >= 0 && getSpeed()!=Integer.parseInt(anApp.getController().getConfig("SPEED_DEF"))) {
				s += "speed" + getSpeed();
			}
		} else { // direction request
			// Direction requests ignore the target and the travel options. For example, start 'X'
			// with no destinations, departure set and empty products gives 'Xdep11111111111111'
			// before hashing.
			Location2[] possibleDest = getPossibleDestinations();
			int i = 0;
			if (possibleDest != null && possibleDest.length > 0) {
				for (i = 0; i < possibleDest.length; i++) {
					s += possibleDest[i].getSignature();
				}
			}
			if (isDeparture()) {
				s += "dep";
			} else {
				s += "arr";
			}
			if (products.equals("")) {
				s += "11111111111111";
			} else {
				s += products;
			}
		}
		return Integer.toHexString(s.hashCode());
	}

	public String getShortHash() {
		// A coarser key: start and target names always, and for connection searches only the first
		// via, the products and the bike flag. Requests that differ only in other options
		// therefore share this hash.
		String s = "" + start.getName() + target.getName();

		if (type == 0) {
			if (viaLocations != null && viaLocations.length > 0 && viaLocations[0] != null) {
				s += viaLocations[0].getName();
			}
			if (products.equals("")) {
				s += "11111111111111";
			} else {
				s += products;
			}
			if (isBike()) {
				s += "b";
			}
		}
		return Integer.toHexString(s.hashCode());
	}

	public int getType() {
		return type;
	}

	public void setRequestTime(TalnolorDateTime requestTime) {
		this.requestTime = requestTime;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	public int getServerType() {
		return serverType;
	}

	public String getChosenName() {
		return chosenName;
	}

	public void setTrainSearch(String trainName, TalnolorDateTime t, int s, int t2) {
		// s and t2 become the start and target stations; toParameters writes this whole group only
		// when trainName is non-null and s is non-zero.
		this.trainName = trainName;
		this.trainTime = t;
		this.trainStartStation = s;
		this.trainTargetStation = t2;
	}

	public void setVariantText(String variantText) {
		this.variantText = variantText;
	}

	public String getVariantText() {
		return variantText;
	}

	public String getTrainName() {
		return trainName;
	}

	public int getTrainStartStation() {
		return trainStartStation;
	}

	public int getTrainTargetStation() {
		return trainTargetStation;
	}

	public void setTrainNumbers(int trainNr, int cycleNr, int poolUIC) {
		this.trainNr = trainNr;
		this.cycleNr = cycleNr;
		this.poolUic = poolUIC;
	}

	public void setTrainInfo(int trainNr, int cycleNr, int poolUIC, String trainName,
			Location2 trainStopLocation, TalnolorDateTime trainTime) {
		// The station numbers are not touched, so the train group reaches toParameters only if
		// setTrainSearch set a non-zero start station earlier.
		setTrainNumbers(trainNr, cycleNr, poolUIC);
		this.trainStop = trainStopLocation;
		this.trainName = trainName;
		this.trainTime = trainTime;
	}

	public void setTrainStops(String trainName, Location2[] trainStops) {
		// Overwrites the trainName that the other train setters share.
		this.trainName = trainName;
		this.trainStops = trainStops;
	}

	public int getTrainNr() {
		return trainNr;
	}

	public int getCycleNr() {
		return cycleNr;
	}

	public int getPoolUic() {
		return poolUic;
	}

	public void setDeparture(boolean departure) {
		this.departure = departure;
	}

	public boolean isDeparture() {
		return departure;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public int getBaim() {
		return baim;
	}

	public void setBaim(int baim) {
		this.baim = baim;
	}

	public boolean isPending() {
		return pending;
	}

	public void setSendFlag(boolean sendFlag) {
		this.sendFlag = sendFlag;
	}

	public boolean isBike() {
		return bike;
	}

	public void setBike(boolean bike) {
		this.bike = bike;
	}

	public void setSot(boolean sot) {
		this.sot = sot;
	}

	public boolean isSot() {
		return sot;
	}

	public void setUnsharp(boolean un) {
		this.unsharp = un;
	}

	public boolean isUnsharp() {
		return unsharp;
	}

	public void setVnParameter(String vnParameter, boolean vnFlag) {
		// A non-null parameter is written by toParameters, while the flag is always written as
		// bvnnachfahrplan.
		this.vnParameter = vnParameter;
		this.vnFlag = vnFlag;
	}

	public String getVnParameter() {
		return vnParameter;
	}

	public boolean isVnFlag() {
		return vnFlag;
	}

	public Location2 getTrainStop() {
		return trainStop;
	}

	public TalnolorDateTime getTrainTime() {
		return trainTime;
	}

	public void setTariff(boolean tariff) {
		this.tariff = tariff;
	}

	public boolean isTariff() {
		return tariff;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public Location2[] getTrainStops() {
		return trainStops;
	}

	public boolean isFlagA() {
		return flagA;
	}

	public boolean isFlagB() {
		return flagB;
	}

	public void setFilterTime(TalnolorDateTime filterTime) {
		this.filterTime = filterTime;
	}

	public TalnolorDateTime getFilterTime() {
		return filterTime;
	}

	public void setTagOne(String tag) {
		tagOne = tag;
	}

	public String getTagOne() {
		return tagOne;
	}

	public void setTagTwo(String tag) {
		tagTwo = tag;
	}

	public String getTagTwo() {
		return tagTwo;
	}

	public void setWheelchair(boolean wheelchair) {
		this.wheelchair = wheelchair;
	}

	public boolean isWheelchair() {
		return wheelchair;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public void setMinChangeTime(int minChangeTime) {
		this.minChangeTime = minChangeTime;
	}

	public int getMinChangeTime() {
		return minChangeTime;
	}

	public int getMaxChangeCount() {
		return maxChangeCount;
	}

	public int getMaxFootpath() {
		return maxFootpath;
	}

	public int getMaxBicyclePath() {
		return maxBicyclePath;
	}

	public int getSpeed() {
		return speed;
	}

	public boolean isCheapConnection() {
		return cheapConnection;
	}

	public void setCheapConnection(boolean cheapConnection) {
		this.cheapConnection = cheapConnection;
	}

	/**
	 * Determines if this ConnectionRequest is simple enough for the short request
	 * @return true if the request has no special options
	 */
	public boolean canUseShortRequest() {
		// Arrival-based direction requests need the full form; departure-based ones pass this
		// test.
		if (!isDeparture() && getType() == 1)
			return false;

		if (getBaim() != 2)
			return false;

		// The viaCount guard keeps getViaLocation(1) from indexing past the array when only one
		// slot exists.
		if (ConnectionOptionsScreen.viaCount > 1 && getViaLocation(1) != null)
			return false; // more than one via station

		// Wheelchair, sot and the change, footpath, bicycle and speed limits are not checked here.
		return !isBike() && getMinChangeTime() <= 0 && !isDirect() && !isCheapConnection();
	}

	public void setRequestVariant(String requestVariant) {
		this.requestVariant = requestVariant;
	}

	public String getRequestVariant() {
		return this.requestVariant;
	}

	public void setFlagT(boolean flagT) {
		this.flagT = flagT;
	}

	public boolean isFlagT() {
		return flagT;
	}

	/** Direction of a type-1 request: the first of the possible destinations, or null. */
	public Location2 getDirection() {
		return possibleDestinations != null && possibleDestinations.length > 0 ? possibleDestinations[0] : null;
	}

	// A request with options cannot use the short request form.
	public boolean hasOptions() {
		return !canUseShortRequest();
	}

	public boolean isValid() {
		return start != null && target != null;
	}

	public void setMaxChanges(int maxChangeCount) {
		this.maxChangeCount = maxChangeCount;
	}

	/** The group (journey name) shown first in the result; null for the default one. */
	public String getFilterName() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getRekLabel() {
		// Returns the same field as getVariantText.
		return variantText;
	}

	/** Train search: the UIC administration the search is restricted to, or null. */
	public String getUic() {
		return uic;
	}

	public void setUic(String uic) {
		this.uic = uic;
	}

	// Header values of channel data, taken over once by ChannelDataHolder.syncSettings.
	public boolean isSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public void setOperatorCode(String operatorCode) {
		this.operatorCode = operatorCode;
	}

	public void setShortScanMode(boolean shortScanMode) {
		this.shortScanMode = shortScanMode;
	}

	/** Channel data with header flag 4 is scanned in the short form. */
	public boolean isShortScanMode() {
		return shortScanMode;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	/** Set when the offline search failed. */
	public void setOfflineFailed(boolean offlineFailed) {
		this.offlineFailed = offlineFailed;
	}

	/** True when the user asked for an offline search (or the offline search failed): the search skips the online path. */
	public boolean isForceOnline() {
		return offline || offlineFailed;
	}

	/** 1 fetches the stored offline relation again: the request goes to the preloading server (server type 1). */
	public void setRefreshMode(int refreshMode) {
		setServerType(refreshMode);
	}

	/** A request that the server may store for offline use (preloading): a plain connection search or a station's board. */
	public boolean canSyncOffline() {
		// For example, a type-0 request without sot and without train numbers qualifies, while
		// setTrainNumbers with a trainNr other than -1 excludes it.
		return (type == 0 || type == 1) && !sot && trainNr == -1;
	}

	/** False keeps the request out of favourites and history. */
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}

	public void setRealtimeRequest(boolean realtime) {
		// Writes the same field as setRealtime.
		this.realtime = realtime;
	}

	public boolean getRealtimeOption() {
		return realtime;
	}

	// A stored route (parseSavedConnection): the request is bound to its route data.
	public void setStoredRoute(boolean storedRoute) {
		this.storedRoute = storedRoute;
	}

	public void setRouteData(String routeData, boolean storedRoute) {
		this.routeData = routeData;
		this.storedRoute = storedRoute;
	}

	public Object getOriginBinding() {
		// routeData is returned only while storedRoute is true; setStoredRoute(false) hides it
		// without clearing it.
		return storedRoute ? routeData : null;
	}

	/** Stop identifier that the found journey must have as its first stop; no request here sets one. */
	public String getExpectedStop() {
		return null;
	}

	// Scroll context of a search on trip: -1, as no request here carries one.
	public int getContextValueB() {
		return -1;
	}

	public int getContextValueC() {
		return -1;
	}

	public int getContextValueD() {
		return -1;
	}

	public Location2 getContextLocation() {
		return null;
	}

	public TalnolorDateTime getContextTime() {
		return null;
	}

	public boolean isOffersEnabled() {
		return true;
	}

	public boolean isCarTotalEnabled() {
		return true;
	}

	public void setSotRequested(boolean sotRequested) {
		this.sotRequested = sotRequested;
	}

	/** Context of a search on trip; no request here carries one. */
	public String getSotContext() {
		return null;
	}

	// Alternatives: the description of the connection the alternatives are searched for.
	public void setAlternativeSearch(boolean alternativeSearch) {
		this.alternativeSearch = alternativeSearch;
	}

	public void setConnectionDescription(String description, boolean setFirstDistance) {
		this.originalConnection = description;
		this.firstDistance = setFirstDistance;
	}

	public Object getOriginalConnection() {
		return originalConnection;
	}

	public String getTicketLink() {
		return null;
	}

	public boolean isScheduled() {
		return false;
	}

	public boolean isOutsidePeriod() {
		return false;
	}

	// Offline (kernel) search
	public Location2[] getStarts() {
		return null;
	}

	public String getStartOptions() {
		return null;
	}

	public String getTargetOptions() {
		return null;
	}

	public JourneyFilter getJourneyFilter() {
		return journeyFilter;
	}

	public void setJourneyFilter(JourneyFilter journeyFilter) {
		this.journeyFilter = journeyFilter;
	}

	public boolean usePrimaryPlan() {
		return true;
	}

	public boolean exportStationServices() {
		return false;
	}

	public boolean useMinimumChangeTime() {
		// Same threshold as canUseShortRequest: only positive minutes count.
		return minChangeTime > 0;
	}

	/** Longest travel time in minutes; 0 or less means no limit. */
	public int getMaxTravelTime() {
		return -1;
	}

	// Row of the resulting board that is preselected.
	public void setSelection(int selection) {
		// Choosing a row by index clears any title chosen before, while setting a title leaves the
		// index as it was.
		this.selection = selection;
		this.selectionTitle = null;
	}

	public void setSelection(String sectionTitle) {
		this.selectionTitle = sectionTitle;
	}

	public void setPosition(int section, int row, int item) {
		// Stored as a three-element array in the order section, row, item.
		this.position = new int[] { section, row, item };
	}

	public String getVaoProfile() {
		return null;
	}

	public boolean isDisableEquivs() {
		return false;
	}

	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}

	public void setSuburbanOnly(boolean suburbanOnly) {
		this.suburbanOnly = suburbanOnly;
	}

	public void setFootpathOnly(boolean footpathOnly) {
		this.footpathOnly = footpathOnly;
	}

	/** Board paging: true asks for the entries before the request time. */
	public void setBackwards(boolean backwards) {
		this.backwards = backwards;
	}

	public int getUserType() {
		return 0;
	}

	public Object getSubscription() {
		return null;
	}
}
