/*
 * Holds one place used in requests: a name, an optional display name, a serialized form, a type
 * code, coordinates and several flags. It converts to and from a '§'-joined string for storage.
 * Equality and hashing use only the name, so two places with the same name but different
 * coordinates or types compare equal. Setting type 98 or 97 replaces the name with a localized
 * label. getNumericId extracts a number from the serialized form.
 */
package de.talnolor.main;

import de.talnolor.framework.Texts;

import java.util.Vector;

public class Location2 {

    public static final String[] TYPE_KEYS = new String[] {"LOC_ALLTYPE", "LOC_STATION", "LOC_ADDRESS", "LOC_POI"};

    private int index;
    private String name = null;
    private String displayName = null;
    private String description = null;
    private String place = null;
    private boolean active = false;
    private String serialized = null;
    private int type = 0;
    private boolean selected = false;
    private int origX = 0;
    private int origY = 0;
    private int accuracy = 0;
    private Vector history = new Vector();
    private String provider = null;
    private int providerIdx = -1, providerOffset = -1;
    private boolean modified = false;
    private int priority = 1;
    private int quality;

    private String extra;

    private Object[][] attributes;
    private int leadTime;
    private int stayDuration;

    public Location2() {}

    public Location2(String aName) {
        name = aName;
    }

    /**
     * Serialized as "A=16@O=name@X=x@Y=y"; the type stays 0.
     */
    public Location2(String aName, int x, int y) {
        this.serialized = "A=16@O=" + aName + "@X=" + x + "@Y=" + y;
        this.name = aName;
        this.origX = x;
        this.origY = y;
    }

    /**
     * Serialized with the number after "L=", which getNumericId reads back. Example: ("X", 123, 1,
     * 2) gives "A=1@O=X@L=123@X=1@Y=2" and the numeric id 123.
     */
    public Location2(String aName, int bhfnr, int x, int y) {
        this.serialized = "A=1@O=" + aName + "@L=" + bhfnr + "@X=" + x + "@Y=" + y;
        this.name = aName;
        this.origX = x;
        this.origY = y;
        this.type = 1;
    }

    /**
     * tag is stored as the serialized form, unparsed.
     */
    public Location2(String aName, String tag) {
        name = aName;
        serialized = tag;
    }

    public String getSerialized() {
        return serialized;
    }

    public void setSerialized(String serialized) {
        this.serialized = serialized;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String s) {
        this.displayName = s;
    }

    public String getDisplayName() {
        return this.displayName == null ? this.name : this.displayName;
    }

    public int getType() {
        return this.type;
    }

    /**
     * The name is replaced after the type is stored. A name set after setType(98) or setType(97)
     * therefore survives, but one set before it does not.
     */
    public void setType(int type) {
        this.type = type;

        if (98 == type) {
            name = Texts.getText("LOC_CURRENT");
        }

        if (97 == type) {
            this.name = Texts.getText("CURRENT_TRIP");
        }
    }

    public boolean getSelected() { return this.selected; }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return this.description;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int i) {
        this.index = i;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getPlace() {
        return this.place;
    }

    public void setSelected(boolean v) {
        selected = v;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Names are compared, and two null names count as equal; this agrees with hashCode, which maps
     * a null name to 0.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Location2)
            return this.getName() == null ? ((Location2)o).getName() == null : this.getName().equals(((Location2)o).getName());
        else return false;
    }

    @Override
    public int hashCode() {
        return this.getName() != null ? this.getName().hashCode() : 0;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public int getOriginX() {
        return this.origX;
    }

    public void setOriginX(int x) {
        this.origX = x;
    }

    public int getOriginY() {
        return this.origY;
    }

    public void setOriginY(int y) {
        this.origY = y;
    }

    /**
     * Six fields joined by '§': serialized form (or the literal "null"), type, x, y, display name
     * (falling back to the name) and accuracy. Example: name "A", no serialized form, type 1, x 5,
     * y 6, accuracy 0 gives "null§1§5§6§A§0".
     */
    public String toDelimitedString() {
        String[] parts = new String[6];
        parts[0] = this.getSerialized() != null ? this.getSerialized() : "null";
        parts[1] = String.valueOf(this.getType());
        parts[2] = String.valueOf(this.getOriginX());
        parts[3] = String.valueOf(this.getOriginY());
        parts[4] = this.getDisplayName();
        parts[5] = String.valueOf(this.getAccuracy());
        return TalnolorUtils.join(parts, Character.toString('\u00a7'));
    }

    /**
     * Reverses toDelimitedString, but the name comes from aName and not from the string. Null
     * input returns null, and a literal "null" in field 0 leaves the serialized form unset.
     * Coordinates, display name and accuracy are read only when their fields exist. setType runs
     * after the name is set, so types 98 and 97 replace aName. Non-numeric number fields make
     * Integer.parseInt throw.
     */
    public static Location2 fromDelimited(String aName, String s) {
        Location2 ret = null;
        if (s != null) {
            String[] parts = TalnolorUtils.split(s, "\n" + Character.toString('\u00a7'));
            if (parts.length > 0) {
                ret = new Location2(aName);
                if(parts[0] != null && !parts[0].equals("null")) {
                    ret.setSerialized(parts[0]);
                }
                ret.setType(Integer.parseInt(parts[1]));
                if(parts.length > 3) {
                    ret.setOriginX(Integer.parseInt(parts[2]));
                    ret.setOriginY(Integer.parseInt(parts[3]));
                }
                if(parts.length > 4 && parts[4] != null && parts[4].length()!=0) {
                    ret.setDisplayName(parts[4]);
                }
                if (parts.length > 5) {
                    ret.setAccuracy(Integer.parseInt(parts[5]));
                }
            }
        }
        return ret;
    }

    public Vector getHistory() {
        return history;
    }

    public void setAccuracy(int i) {
        accuracy = i;
    }
    public int getAccuracy() {
        return accuracy;
    }

    public void setActive(boolean b) {
        active = b;
    }

    public boolean getActive() {
        return active;
    }

    /**
     * A serialized form that is a plain integer is returned as is. Otherwise the digits after the
     * first "L=" are read up to the first non-digit, as in "A=1@O=X@L=123@X=1" giving 123. The
     * result is 0 when serialized is null, contains no "L=" (substring(-1) throws and the
     * exception is caught), or has no digit after it.
     */
    public int getNumericId() {
        if (serialized != null) {
            int result = 0;
            try {
                result = Integer.parseInt(serialized);
            } catch (NumberFormatException e) {
                try {
                    String serSub = serialized.substring(serialized.indexOf("L="));
                    int i = 2;
                    for (; i < serSub.length(); i++) {
                        if (Character.isDigit(serSub.charAt(i)) == false)
                            break;
                    }
                    result = Integer.parseInt(serSub.substring(2, i));
                } catch (Exception e2) {

                }
            }
            return result;
        }
        return 0;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }
    public int getQuality() {
        return this.quality;
    }

    /**
     * Index and offset stay -1 until this is called.
     */
    public void setProvider(String provider, int index, int offset) {
        this.provider = provider;
        this.providerIdx = index;
        this.providerOffset = offset;
    }
    public String getProvider() {
        return this.provider;
    }
    public int getProviderOffset() { return this.providerOffset; }
    public int getProviderIndex() { return this.providerIdx; }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String s) {
        extra = s;
    }

    public void setAttributes(Object[][] newAttrs) {
        this.attributes = newAttrs;
    }
    public Object[][] getAttributes() {
        return this.attributes;
    }

    public void setPriority(int priority) { this.priority = priority; }
    public int getPriority() { return this.priority; }

    /** Identifies the place in request hash keys: its serialized form, else its name. */
    public String getSignature() {
        return serialized != null ? serialized : name;
    }

    /** Marks the name as typed text, not a chosen station: it is then looked up, as a typed entry is (selected). */
    public void setFreeText(boolean freeText) {
        this.selected = freeText;
    }

    /**
     * True for a null or zero-length name.
     */
    public boolean isEmpty() {
        return name == null || name.length() == 0;
    }

    /** Minutes before the train's arrival at this station. */
    public void setLeadTime(int leadTime) {
        this.leadTime = leadTime;
    }

    /**
     * The lead time as decimal text, "0" when never set.
     */
    public String getInfoText() {
        return String.valueOf(leadTime);
    }

    /** The user's stay at a via, in seconds. */
    public int getStayDuration() {
        return stayDuration;
    }
}
