package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.RecordStoreCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Static state shared by all instances, guarded by the class lock in load, save and the field
 * setters.
 */
public class TariffProfileStore {
	/**
	 * Aktuelle Version
	 */
    private static String version;

    /**
     * Tabelle, die alle primären Tags speichert
     */
    private static String[] primaryTags;

    /**
     * Tabelle, die alle sekundären Tags speichert
     */
    private static String[] secondaryTags;

    /**
     * Tabelle mit den Tarifstufeneinstellungen als Strings
     */
    private static String[] levels;

    /**
     * Ausstehender Filter für Tarifstufen
     */
    private static String pendingFilter;

    /**
     * Ausstehende Hashcodes
     */
    private static String pendingHash;

    /**
     * Name des internen Speichers
     */
    private final String storeName;

    private AppContext context;

    public TariffProfileStore(AppContext context) {
        this.storeName = "rmstickprof";

        this.context = context;
    }

    /**
     * lädt die im internen Speicher gespeicherten Daten in den Hauptspeicher. Bei Fehlern oder fehlenden Daten werden
     * die Standardeinstellungen geladen.
     *
     * @param forceDefaults
     *            Gibt an ob die Standardtarifeinstellungen geladen werden sollen, selbst wenn Daten im internen Speicher
     *            gespeichert sind.
     */
    public void load(boolean forceDefaults) {
        ByteArrayInputStream bai = null;
        DataInputStream dis = null;
        // Every array is replaced, so any lock held on the old arrays in setPrimaryTag or
        // trySetSecondaryTag no longer covers the new ones.
        synchronized (getClass()) {
            boolean loaded = false;
            primaryTags = new String[5];
            secondaryTags = new String[5];
            levels = new String[5];

            if (!forceDefaults) {
                try {
                    RecordStoreCache recordStore = RecordStoreCache.getInstance(context, storeName);
                    byte[] data = recordStore.getBytes(storeName);
                    if (data != null) {
                        bai = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bai);
                        // Stored layout: version, five primary/secondary tag pairs, filter string,
                        // a count and that many longs, then five levels. save writes the same
                        // order, so both must change together.
                        version = dis.readUTF();
                        for (int i = 0; i < primaryTags.length; i++) {
                            primaryTags[i] = dis.readUTF();
                            secondaryTags[i] = dis.readUTF();
                            // Stays -1 if reading the levels below fails after loaded is set.
                            levels[i] = "-1";
                        }
                        pendingFilter = dis.readUTF();

                        // gelesener Wert wird verworfen
                        pendingFilter = "";

                        long[] codes = new long[dis.readInt()];
                        for (int i = 0; i < codes.length; i++) {
                            codes[i] = dis.readLong();
                        }
                        pendingHash = fromCodes(codes);

                        // gelesener Wert wird verworfen
                        pendingHash = "";

                        // Lesefehler bei den Tarifstufen behalten die bisher gelesenen Daten
                        loaded = true;
                        for (int i = 0; i < primaryTags.length; i++) {
                            levels[i] = dis.readUTF();
                        }
                    }
                }
                catch (Exception e) {
                }
                finally {
                    if (dis != null) {
                        try {
                            dis.close();
                        }
                        catch (Exception e) {
                        }
                    }
                    if (bai != null) {
                        try {
                            bai.close();
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
            if (!loaded) {
                // Standardeinstellungen
                version = "2";
                // Defaults: only slot 0 is active, with level 18; the others are 0 and -1.
                primaryTags[0] = "1";
                secondaryTags[0] = "0";
                levels[0] = "18";
                for (int i = 1; i < primaryTags.length; i++) {
                    primaryTags[i] = "0";
                    secondaryTags[i] = "0";
                    levels[i] = "-1";
                }
                pendingFilter = "";
                pendingHash = "";
            }
        }
    }

    /**
     * speichert die gecachten Tarifeinstellungen im internen Speicher.
     */
    public void save() {
        ByteArrayOutputStream bao = null;
        DataOutputStream dos = null;
        synchronized (getClass()) {
            try {
                bao = new ByteArrayOutputStream();
                dos = new DataOutputStream(bao);
                dos.writeUTF(version);
                for (int i = 0; i < primaryTags.length; i++) {
                    dos.writeUTF(primaryTags[i]);
                    dos.writeUTF(secondaryTags[i]);
                }
                // Filter and hash are always saved empty, matching load, which discards both.
                dos.writeUTF("");
                long[] codes = toCodes("");
                dos.writeInt(codes.length);
                for (int i = 0; i < codes.length; i++) {
                    dos.writeLong(codes[i]);
                }
                for (int i = 0; i < levels.length; i++) {
                    dos.writeUTF(levels[i]);
                }
                byte[] data = bao.toByteArray();

                RecordStoreCache recordStore = RecordStoreCache.getInstance(context, storeName);
                recordStore.put(storeName, data);
            }
            catch (Exception e) {
            }
            finally {
                if (dos != null) {
                    try {
                        dos.close();
                    }
                    catch (Exception e) {
                    }
                }
                if (bao != null) {
                    try {
                        bao.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * liefert die Versionsnummer.
     *
     * @return Versionsnummer
     */
    public String getVersion() {
        return version;
    }

    /**
     * ändert die aktuelle Versionsnummer.
     *
     * @param version
     *            Neue Versionsnummer
     */
    public void setVersion(String version) {
        synchronized (getClass()) {
            this.version = version;
        }
    }

    /**
     * liefert den ausstehenden Filter für Tarifstufen.
     *
     * @return pendingFilter Ausstehender Filter für Tarifstufen
     */
    public String getPendingFilter() {
        return pendingFilter;
    }

    /**
     * ändert den ausstehenden Filter für Tarifstufen.
     *
     * @param pendingFilter
     *            Neuer ausstehender Filter für Tarifstufen
     */
    public void setPendingFilter(String pendingFilter) {
        synchronized (getClass()) {
            this.pendingFilter = pendingFilter;
        }
    }

    /**
     * liefert die ausstehenden Hashcodes.
     *
     * @return pendingHash Ausstehende Hashcodes
     */
    public String getPendingHash() {
        return pendingHash;
    }

    /**
     * ändert die ausstehenden Hashcodes.
     *
     * @param pendingHash
     *            Neue ausstehende Hashcodes
     */
    public void setPendingHash(String pendingHash) {
        synchronized (getClass()) {
            this.pendingHash = pendingHash;
        }
    }

    /**
     * liefert das primäre Tag.
     *
     * @param pos
     *            Tagnummer
     * @return primaryTags[pos] Primäres Tag
     */
    public String getPrimaryTag(int pos) {
        return primaryTags[pos];
    }

    /**
     * ändert das primäre Tag.
     *
     * @param pos
     *            Tagnummer
     * @param primaryTag
     *            Neues primäres Tag
     */
    public void setPrimaryTag(int pos, String primaryTag) {
        synchronized (primaryTags) {
            primaryTags[pos] = primaryTag;
        }
    }

    /**
     * liefert das sekundäre Tag.
     *
     * @param pos
     *            Tagnummer
     * @return secondaryTags[pos] Sekundäres Tag
     */
    public String getSecondaryTag(int pos) {
        return secondaryTags[pos];
    }

    /**
     * ändert das sekundäre Tag. Prüft, ob der neue Wert mit den übrigen sekundären Tags verträglich ist.
     *
     * @param pos
     *            Tagnummer
     * @param secondaryTag
     *            Neues sekundäres Tag
     * @return false Bei Regelverletzung. Sonst true.
     */
    public boolean trySetSecondaryTag(int pos, String secondaryTag) {
        synchronized (secondaryTags) {
            // Throws NumberFormatException for a non-numeric tag. 0 is always accepted.
            int n = Integer.valueOf(secondaryTag);
            if (n != 0) {
                for (int i = 0; i < 5; i++) {
                    if (i != pos) {
                        int m = Integer.valueOf(getSecondaryTag(i));
                        if (m != n) {
                            if (m != 0) {
                                // Non-zero tags must differ only within the same group, 1–2 or
                                // 3–4; any value above 4 is refused once another slot holds a
                                // different non-zero value. Example: with slot 0 at 1, setting 2
                                // is accepted and 3 is refused.
                                if (m <= 2 && n > 2 || m > 2 && n <= 2 || m > 4 || n > 4) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            // Written only after every other slot passed the check.
            secondaryTags[pos] = secondaryTag;
            return true;
        }
    }

    /**
     * wandelt einen String in eine kryptische Form für die Speicherung um
     *
     * @param input
     * String
     * @return long-Array der um ihre Position verschobenen Zeichen
     */
    private long[] toCodes(String input) {
        char[] chars = input.toCharArray();
        long[] codes = new long[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Each char is offset by its position, e.g. "ab" becomes [97, 99]; fromCodes subtracts
            // the same offsets.
            codes[i] = chars[i] + i;
        }
        return codes;
    }

    /**
     * wandelt die von toCodes erzeugte Liste um in einen übersichtlichen String.
     *
     * @param codes
     *            Kryptische Form
     * @return String
     */
    private String fromCodes(long[] codes) {
        char[] chars = new char[codes.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (codes[i] - i);
        }
        return new String(chars);
    }

}
