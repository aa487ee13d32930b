/*
 * Assembles request URLs from a protocol, an optional host, a path and an ordered set of query
 * parameters, and offers static helpers for percent-encoding, decoding and placeholder
 * substitution. Callers create an instance, add parameters (addDefaults adds the version and
 * client parameters), then call build or buildEncoded. The result is usually passed through
 * applyLanguage before it is fetched. Parameters keep insertion order, so the query lists them in
 * the order they were first added.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.Texts;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class ConfigResolver {
    private String host;
    private String path;
    private String proto;
    private boolean flagged;
    /**
     * Keeps insertion order; putting an existing key replaces its value but keeps the key's
     * original place in the query.
     */
    private LinkedHashMap<String, String> params;

    /**
     * The protocol defaults to "http". A null host means only the protocol separator and the path
     * are written.
     */
    public ConfigResolver(String host, String path) {
        this.proto = "http";
        this.flagged = false;
        this.params = new LinkedHashMap<>();
        this.host = host;
        this.path = path;
    }

    public ConfigResolver(String proto, String host, String path) {
        this(host, path);
        this.proto = proto;
    }

    public final void addParam(String key, String val) {
        this.params.put(key, val);
    }

    public final void removeParam(String key) {
        this.params.remove(key);
    }

    public final String buildEncoded(boolean z) {
        StringBuffer sb = new StringBuffer(this.proto);
        sb.append("://");
        String str;
        if (this.host != null) {
            sb.append(this.host);
            str = this.path;
            // The path must be non-empty here because its first character is read. A slash is
            // inserted only when the path does not already start with one.
            if (str.charAt(0) != '/') {
                sb.append("/");
            }
        }
        sb.append(this.path);
        Iterator<String> it = this.params.keySet().iterator();
        if (this.params.size() > 0) {
            sb.append('?');
        }
        while (it.hasNext()) {
            String str2 = it.next();
            str = this.params.get(str2);
            sb.append(encodeComponent(str2, z));
            // Values must be non-null, since length() is called on each one.
            if (str.length() > 0) {
                sb.append('=');
                sb.append(encodeComponent(str, z));
            }
            sb.append('&');
        }
        return sb.toString();
    }

    public final String build() {
        return buildEncoded(false);
    }

    /**
     * Each placeholder is replaced at its first occurrence only, and only when it starts after
     * index 0, because the test is indexOf > 0. A Texts.getText result equal to the key itself
     * counts as undefined; a fixed fallback is then used and a notice is printed. Null input is
     * returned unchanged; any other text goes on to OnlineConfig.resolveTemplate after
     * substitution.
     */
    public static String applyLanguage(AppContext appContext, String result) {
        if (result != null) {
            String replacement;
            StringBuilder sb;
            if (result.indexOf("<LANG>") > 0) {
                replacement = Texts.getText("CNF_LANG_KEY");
                if (replacement.equals("CNF_LANG_KEY")) {
                    replacement = "e";
                    System.out.println("Kein " + "CNF_LANG_KEY" + " definiert!");
                }
                sb = new StringBuilder();
                sb.append(result.substring(0, result.indexOf("<LANG>")));
                sb.append(replacement);
                sb.append(result.substring(result.indexOf("<LANG>") + 6));
                result = sb.toString();
            }
            if (result.indexOf("<LANG2>") > 0) {
                replacement = Texts.getText("CNF_LANG_KEY2");
                if (replacement.equals("CNF_LANG_KEY2")) {
                    replacement = "en";
                    System.out.println("Kein " + "CNF_LANG_KEY2" + " definiert!");
                }
                sb = new StringBuilder();
                sb.append(result.substring(0, result.indexOf("<LANG2>")));
                sb.append(replacement);
                sb.append(result.substring(result.indexOf("<LANG2>") + 7));
                result = sb.toString();
            }
            // Repeats the LANG2 substitution for the form that encodeComponent produces, in which
            // '<' and '>' become %3c and %3e.
            if (result.indexOf("%3cLANG2%3e") > 0) {
                replacement = Texts.getText("CNF_LANG_KEY2");
                if (replacement.equals("CNF_LANG_KEY2")) {
                    replacement = "en";
                    System.out.println("Kein " + "CNF_LANG_KEY2" + " definiert!");
                }
                sb = new StringBuilder();
                sb.append(result.substring(0, result.indexOf("%3cLANG2%3e")));
                sb.append(replacement);
                sb.append(result.substring(result.indexOf("%3cLANG2%3e") + 11));
                result = sb.toString();
            }
            if (result.indexOf("<LANG3>") > 0) {
                replacement = Texts.getText("CNF_LANG_KEY3");
                if (replacement.equals("CNF_LANG_KEY3")) {
                    replacement = "eng";
                    System.out.println("Kein " + "CNF_LANG_KEY3" + " definiert!");
                }
                sb = new StringBuilder();
                sb.append(result.substring(0, result.indexOf("<LANG3>")));
                sb.append(replacement);
                sb.append(result.substring(result.indexOf("<LANG3>") + 7));
                result = sb.toString();
            }
            return OnlineConfig.getInstance(appContext).resolveTemplate(result);
        }
        return result;
    }

    /**
     * Uses the TalnolorUtils byte conversion, not UTF-8.
     */
    public static final String encode(String s) {
        return encodeComponent(s, false);
    }

    /**
     * When z is true the bytes come from UTF-8; otherwise TalnolorUtils.toBytes supplies them.
     * Letters, digits and a few marks pass through unchanged. Control bytes, space, '#' to '&',
     * '`', '/', ':' to '@', '[' to '^', and everything from '{' upward, including non-ASCII bytes,
     * become lowercase %xx. For example, "a é" with z gives "a%20%c3%a9".
     */
    public static final String encodeComponent(String str, boolean z) {
        StringBuffer buffer = new StringBuffer();
        byte[] bytes = null;
        if (z) {
            try {
                bytes = str.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                bytes = TalnolorUtils.toBytes(str);
            }
        } else {
            bytes = TalnolorUtils.toBytes(str);
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps the signed byte to 0..255, so non-ASCII bytes compare above '{' and are
            // escaped.
            char c = (char) (bytes[i] & 255);
            // Values below 16 give only one hex digit, so a zero is added to keep two; a tab, for
            // example, becomes %09.
            if (c < 16) {
                buffer.append("%0").append(Integer.toHexString(c));
            } else if (c <= ' ' || ((c >= '#' && c <= '&') || c == '`' || c == '/' || ((c >= ':' && c <= '@') || ((c >= '[' && c <= '^') || (c >= '{' && c <= 255))))) {
                buffer.append("%").append(Integer.toHexString(c));
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Each '%' consumes the next two characters as hex, so a '%' within the last two characters
     * reads past the end and throws, and a non-hex pair throws NumberFormatException. Other
     * characters below 256 map to their low byte and higher ones to '?'; '+' stays '+'. For
     * example, "a%20b" yields the bytes 0x61 0x20 0x62 before bytesToString runs.
     */
    public static final String decode(String str) {
        byte[] bytes = new byte[str.length()];
        int i = 0;
        int i2 = 0;
        while (i < bytes.length) {
            if (str.charAt(i) == '%') {
                int i3 = i + 1;
                int i4 = i3 + 1;
                bytes[i2] = (byte) Integer.parseInt(new StringBuilder().append(str.charAt(i3)).append(str.charAt(i4)).toString(), 16);
                i = i4;
            } else if (str.charAt(i) < 256) {
                bytes[i2] = (byte) (str.charAt(i) & 255);
            } else {
                bytes[i2] = (byte) 63;
            }
            i2++;
            i++;
        }
        // The buffer was sized at one byte per character, so it is trimmed to the count actually
        // written.
        byte[] result = new byte[i2];
        for (i = 0; i < i2; i++) {
            result[i] = bytes[i];
        }
        return TalnolorUtils.bytesToString(result);
    }

    public void setFlagged(boolean z) {
        this.flagged = z;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    /**
     * The version parameter is added before the client parameters, so it comes first in the query.
     */
    public void addDefaults(AppContext appContext) {
        addParam("androidversion", AppHelper.getAppVersion(appContext));
        AppHelper.addClientParams(appContext, this);
    }
}
