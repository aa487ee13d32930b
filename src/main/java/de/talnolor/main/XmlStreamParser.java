/*
 * Decodes a byte array to text and feeds it one character at a time through a hand-written state
 * machine that reports XML to a RequestHandler. The int state selects how each character is
 * treated, and buffer collects the current token. tagName and attributes hold a start tag until
 * its kind is known, and tagStack holds open element names so end tags can be matched. The handler
 * gets onBegin before the first character, request calls for tags and text, and onEnd each time
 * the tag stack empties; several kinds of malformed input raise IllegalArgumentException.
 */
package de.talnolor.main;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Handler calls take four forms. A self-closing tag gives request(name, attributes, true, null). A
 * start tag whose content begins with a child tag gives request(name, attributes, false, null)
 * when that child starts. An element holding only text gives request(name, attributes, false,
 * text) at its end tag. Each explicit end tag then gives request("/" + name, null, false, body),
 * with body non-null only when the handler returned true for that element.
 */
public class XmlStreamParser
{
    /**
     * 21 means not started. States 0 to 5 read the prolog: 0 awaits '<', 1 reads the start of
     * markup, 5 a processing instruction, 4 a comment, and 2 and 3 a DOCTYPE and its bracketed
     * part. States 15 to 20 read a start tag: 15 the name, 16 between attributes, 17 an attribute
     * name, 18 before '=', 19 before the opening quote, 20 the value. States 6 to 10 read element
     * text: 6 text, 7 after '<', 8 a comment, 9 CDATA, 10 an end tag after text. States 11 to 14
     * work between elements: 11 awaits '<', 12 after '<', 13 a comment, 14 an end tag after
     * children.
     */
    int state;
    /**
     * Holds the token being read; most states clear it once a token is complete.
     */
    private StringBuffer buffer;
    String tagName;
    Hashtable attributes;
    private String attrName;
    /**
     * Created on the first character; each start tag that is not self-closing is pushed here and
     * popped by its end tag.
     */
    private Stack tagStack;
    private String text;
    private int position = 0;
    /**
     * Decoded text of the current element, from plain text and CDATA; dropped once a child tag
     * appears.
     */
    private String bodyText = null;
    /**
     * Set when the handler asks for capture: bodyBuffer copies every character from the first
     * child tag on, and depthLevel is the stack size of the element being captured.
     */
    private int depthLevel;
    private StringBuffer bodyBuffer = null;
    private byte[] readBuffer = new byte[3];
    RequestHandler handler;

    public XmlStreamParser(RequestHandler requestHandler)
    {
        handler = requestHandler;
        // State 21 delays onBegin and the stack to the first character; the state never returns to
        // 21, so onBegin fires once per instance.
        state = 21;
        position = 0;
        buffer = new StringBuffer();
    }

    /**
     * Decodes everything first, then processes char by char; an exception stops parsing at that
     * character after the handler has already seen all earlier events.
     */
    public final void parse(byte abyte0[])
    {
        text = decodeBytes(abyte0);
        for(int i = 0; i < text.length(); i++)
            processChar(text.charAt(i));

    }

    public void processChar(char c)
    {
        if(state == 21)
        {
            state = 0;
            handler.onBegin();
            tagStack = new Stack();
        }
        buffer.append(c);
        if(bodyBuffer != null)
            bodyBuffer.append(c);
        // Grows a buffer in 2048-char steps once fewer than five free slots remain.
        if(buffer.capacity() - buffer.length() < 5)
            buffer = new StringBuffer(buffer.length() + 2048).append(buffer.toString());
        if(bodyBuffer != null && bodyBuffer.capacity() - bodyBuffer.length() < 5)
            bodyBuffer = new StringBuffer(bodyBuffer.length() + 2048).append(bodyBuffer.toString());
        if(state == 0)
        {
            trimBuffer(buffer);
            // Whitespace is trimmed, so only '<' or nothing may come before the first markup.
            if(equalsBuffer(buffer, "<"))
                state = 1;
            else
            if(buffer.length() != 0)
                throw new IllegalArgumentException("Expected < at beginning of XML Stream found " + buffer);
        } else
        if(state == 1)
        {
            // The growing buffer is compared with "<?", "<!--" and "<!DOCTYPE". A tag starts when
            // the second character is a cased letter (its lower and upper case differ), so a digit
            // or '_' there is not accepted, and more than 10 characters without a match throw.
            trimBuffer(buffer);
            if(equalsBuffer(buffer, "<?"))
                state = 5;
            else
            if(equalsBuffer(buffer, "<!--"))
                state = 4;
            else
            if(equalsBuffer(buffer, "<!DOCTYPE"))
                state = 2;
            else
            if(buffer.length() == 2 && Character.toLowerCase(c) != Character.toUpperCase(c))
                state = 15;
            else
            if(buffer.length() > 10)
                throw new IllegalArgumentException("Found " + buffer + " instead of tag at beginning of XML Stream");
        } else
        if(state == 5)
        {
            if(endsWith(buffer, "?>"))
            {
                state = 0;
                buffer.setLength(0);
            }
        } else
        if(state == 4)
        {
            if(endsWith(buffer, "-->"))
            {
                state = 0;
                buffer.setLength(0);
            }
        } else
        if(state == 2)
        {
            // A DOCTYPE ends at '>' unless '[' opens an internal subset, which state 3 skips up to
            // ']'.
            if(endsWith(buffer, ">"))
            {
                state = 0;
                buffer.setLength(0);
            } else
            if(endsWith(buffer, "["))
            {
                state = 3;
                buffer.setLength(0);
            }
        } else
        if(state == 3)
        {
            if(endsWith(buffer, "]"))
            {
                state = 2;
                buffer.setLength(0);
            }
        } else
        if(state == 15)
        {
            if(endsWith(buffer, "/>"))
            {
                // For "<MLc/>", characters 1 to 3 give "MLc". Such an empty tag goes to the
                // handler at once with an empty table and is never pushed; onEnd follows only if
                // no element is open.
                tagName = substringOf(buffer, 1, buffer.length() - 2);
                attributes = new Hashtable();
                handler.request(tagName, attributes, true, null);
                tagName = null;
                attributes = null;
                if(tagStack.size() == 0)
                {
                    handler.onEnd();
                    state = 11;
                } else
                {
                    state = 11;
                }
                buffer.setLength(0);
            } else
            if(c == '>')
            {
                tagName = substringOf(buffer, 1, buffer.length() - 1);
                attributes = new Hashtable();
                tagStack.push(tagName);
                state = 6;
                buffer.setLength(0);
                bodyText = "";
            } else
            if(c <= ' ')
            {
                // Whitespace ends the name, but the buffer is kept so state 16 can still see "/>".
                tagName = substringOf(buffer, 1, buffer.length() - 1);
                attributes = new Hashtable();
                state = 16;
            }
        } else
        if(state == 16)
        {
            if(endsWith(buffer, "/>"))
            {
                handler.request(tagName, attributes, true, null);
                tagName = null;
                attributes = null;
                if(tagStack.size() == 0)
                {
                    handler.onEnd();
                    state = 11;
                } else
                {
                    state = 11;
                }
                buffer.setLength(0);
            } else
            if(c == '>')
            {
                tagStack.push(tagName);
                state = 6;
                buffer.setLength(0);
                bodyText = "";
            } else
            if(Character.toLowerCase(c) != Character.toUpperCase(c))
            {
                // A cased letter starts an attribute name in a fresh buffer; other characters,
                // such as whitespace, are skipped.
                buffer.setLength(0);
                buffer.append(c);
                state = 17;
            }
        } else
        if(state == 17)
        {
            if(c == '=')
            {
                // The name is the buffer minus the '=' just added, so "n=" gives "n". Whitespace
                // instead leads to state 18, which requires '=' next.
                attrName = substringOf(buffer, 0, buffer.length() - 1);
                state = 19;
                buffer.setLength(0);
            } else
            if(c <= ' ')
            {
                attrName = substringOf(buffer, 0, buffer.length() - 1);
                state = 18;
            }
        } else
        if(state == 18)
        {
            if(c == '=')
            {
                state = 19;
                buffer.setLength(0);
            } else
            if(c > ' ')
                throw new IllegalArgumentException("Awaiting '=' in " + tagName + " " + attrName);
        } else
        if(state == 19)
        {
            // Values must be double-quoted; any other non-whitespace character throws.
            if(c == '"')
            {
                state = 20;
                buffer.setLength(0);
            } else
            if(c > ' ')
                throw new IllegalArgumentException("Awaiting '\"' in " + tagName + " " + attrName);
        } else
        if(state == 20)
        {
            if(c == '"')
            {
                // The value is unescaped before it is stored; a repeated attribute name overwrites
                // the earlier value.
                attributes.put(attrName, unescapeXml(substringOf(buffer, 0, buffer.length() - 1)));
                attrName = null;
                buffer.setLength(0);
                state = 16;
            }
        } else
        if(state == 11)
        {
            // This state also follows the outermost end tag, so more top-level elements are
            // accepted, each triggering onEnd again.
            trimBuffer(buffer);
            if(equalsBuffer(buffer, "<"))
                state = 12;
            else
            if(buffer.length() != 0)
                throw new IllegalArgumentException("Expected beginning of tag found " + buffer);
        } else
        if(state == 12)
        {
            trimBuffer(buffer);
            if(equalsBuffer(buffer, "<!--"))
                state = 13;
            else
            if(equalsBuffer(buffer, "</"))
                state = 14;
            else
            if(buffer.length() == 2 && Character.toLowerCase(c) != Character.toUpperCase(c))
                state = 15;
            else
            if(buffer.length() > 4)
                throw new IllegalArgumentException("Found " + buffer + " instead of tag");
        } else
        if(state == 13)
        {
            if(endsWith(buffer, "-->"))
            {
                state = 11;
                buffer.setLength(0);
            }
        } else
        if(state == 14)
        {
            if(c == '>')
            {
                // The trimmed name between "</" and '>' must equal the top of the stack, so "</b>"
                // while "a" is open throws.
                String s = substringOf(buffer, 2, buffer.length() - 1).trim();
                if(!s.equals((String)tagStack.peek()))
                    throw new IllegalArgumentException("End tag " + s + " != expected tag " + (String)tagStack.peek());
                String s1;
                // Capture ends at the end tag of the element that began it, found by matching
                // depthLevel before the pop. The end-tag text still in buffer is cut off, so for
                // <R><X/></R> the body sent with "/R" is "<X/>".
                if(bodyBuffer != null && depthLevel == tagStack.size())
                {
                    bodyBuffer.setLength(bodyBuffer.length() - buffer.length());
                    s1 = bodyBuffer.toString();
                    bodyBuffer = null;
                } else
                {
                    s1 = null;
                }
                tagStack.pop();
                handler.request("/" + s, null, false, s1);
                if(tagStack.size() == 0)
                {
                    handler.onEnd();
                    state = 11;
                } else
                {
                    state = 11;
                }
                buffer.setLength(0);
            }
        } else
        if(state == 6)
        {
            if(c == '<')
            {
                // Text before '<' is unescaped into bodyText, and the '<' starts a new buffer.
                // While capturing, the buffer is emptied after each text char because bodyBuffer
                // already holds it.
                bodyText += unescapeXml(substringOf(buffer, 0, buffer.length() - 1));
                buffer.setLength(0);
                buffer.append(c);
                state = 7;
            } else
            if(bodyBuffer != null)
                buffer.setLength(0);
        } else
        if(state == 7)
        {
            if(equalsBuffer(buffer, "<!--"))
                state = 8;
            else
            if(equalsBuffer(buffer, "</"))
                state = 10;
            else
            if(equalsBuffer(buffer, "<![CDATA["))
            {
                // CDATA text is later appended to bodyText without unescaping, so "&amp;" inside
                // it stays literal.
                buffer.setLength(0);
                state = 9;
            } else
            if(buffer.length() == 2 && Character.toLowerCase(c) != Character.toUpperCase(c))
            {
                // A child tag means element content: earlier text is dropped and the pending start
                // tag goes to the handler now. A true return starts capture with the two
                // characters already read.
                bodyText = null;
                if(handler.request(tagName, attributes, false, null))
                {
                    bodyBuffer = new StringBuffer(substringOf(buffer, 0, 2));
                    depthLevel = tagStack.size();
                }
                tagName = null;
                attributes = null;
                state = 15;
            } else
            if(buffer.length() > 10)
                throw new IllegalArgumentException("Found " + buffer + " instead of tag or entity in body of " + tagName);
        } else
        if(state == 10)
        {
            if(c == '>')
            {
                // An end tag right after text: the start tag and its text go out together, then
                // the "/" call. For example, <n>A&amp;B</n> gives request("n", attributes, false,
                // "A&B") and then request("/n", null, false, null).
                String s2 = substringOf(buffer, 2, buffer.length() - 1).trim();
                if(!s2.equals((String)tagStack.peek()))
                    throw new IllegalArgumentException("End tag " + s2 + " != expected tag " + (String)tagStack.peek());
                tagStack.pop();
                handler.request(tagName, attributes, false, bodyText);
                tagName = null;
                attributes = null;
                bodyText = null;
                handler.request("/" + s2, null, false, null);
                if(tagStack.size() == 0)
                {
                    handler.onEnd();
                    state = 11;
                } else
                {
                    state = 11;
                }
                buffer.setLength(0);
            }
        } else
        if(state == 8)
        {
            if(endsWith(buffer, "-->"))
            {
                state = 6;
                buffer.setLength(0);
            }
        } else
        if(state == 9)
        {
            if(endsWith(buffer, "]]>"))
            {
                bodyText += substringOf(buffer, 0, buffer.length() - 3);
                state = 6;
                buffer.setLength(0);
            }
        } else
        if(state == 22)
        {
            trimBuffer(buffer);
            if(buffer.length() != 0)
                throw new IllegalArgumentException("Found " + buffer + " after XML ends");
        }
    }

    /**
     * Copies the text between '&' characters and decodes amp, lt, gt, apos, quot, nbsp (as
     * U+00A0), and decimal or hex references up to the next ';'; any other '&' is kept. Example:
     * "a&lt;b&#x41;" gives "a<bA", and "" gives "".
     */
    public static String unescapeXml(String s)
    {
        int i = 0;
        StringBuffer stringbuffer = new StringBuffer();
        do
        {
            int j = s.indexOf('&', i);
            if(j < 0)
                j = s.length();
            stringbuffer.append(s.substring(i, j));
            if(s.startsWith("&amp;", j))
            {
                stringbuffer.append('&');
                i = j + 5;
            } else
            if(s.startsWith("&lt;", j))
            {
                stringbuffer.append('<');
                i = j + 4;
            } else
            if(s.startsWith("&gt;", j))
            {
                stringbuffer.append('>');
                i = j + 4;
            } else
            if(s.startsWith("&apos;", j))
            {
                stringbuffer.append("'");
                i = j + 6;
            } else
            if(s.startsWith("&quot;", j))
            {
                stringbuffer.append("\"");
                i = j + 6;
            } else
            if(s.startsWith("&#8211;", j))
            {
                // Matched before the generic decimal case, this reference becomes an ASCII hyphen.
                stringbuffer.append("-");
                i = j + 7;
            } else
            if(s.startsWith("&nbsp;", j))
            {
                stringbuffer.append('\u00a0');
                i = j + 6;
            } else
            if(s.startsWith("&#x", j) && s.indexOf(';', j) >= 0)
            {
                int k = s.indexOf(';', j);
                int l = j + 3;
                int i1 = -1;
                try
                {
                    i1 = Integer.parseInt(s.substring(l, k), 16);
                }
                catch(Exception exception) { }
                // An unparsable number appends nothing, yet i still skips past the ';', so the
                // whole reference vanishes.
                if(i1 != -1)
                    stringbuffer.append((char)i1);
                i = k + 1;
            } else
            if(s.startsWith("&#", j) && s.indexOf(';', j) >= 0)
            {
                int l1 = s.indexOf(';', j);
                int j2 = j + 2;
                int j1 = -1;
                try
                {
                    j1 = Integer.parseInt(s.substring(j2, l1));
                }
                catch(Exception exception1) { }
                if(j1 != -1)
                    stringbuffer.append((char)j1);
                i = l1 + 1;
            } else
            if(s.startsWith("&", j))
            {
                stringbuffer.append("&");
                i = j + 1;
            } else
            {
                i = j;
            }
        } while(i < s.length());
        return stringbuffer.toString();
    }

    /**
     * Compares from the last character backwards; returns false when s is longer than the buffer.
     */
    private static boolean endsWith(StringBuffer buffer, String s)
    {
        boolean flag = false;
        int i = s.length();
        int j = buffer.length();
        if(i > j)
            return false;
        for(int k = 0; k < i; k++)
            if(s.charAt(i - k - 1) != buffer.charAt(j - k - 1))
                return false;

        flag = true;
        return flag;
    }

    private static boolean equalsBuffer(StringBuffer buffer, String s)
    {
        boolean flag = false;
        int i = s.length();
        if(i != buffer.length())
            return false;
        for(int j = 0; j < i; j++)
            if(s.charAt(j) != buffer.charAt(j))
                return false;

        flag = true;
        return flag;
    }

    /**
     * Deletes characters up to ' ' (spaces and control characters) from both ends, in place.
     */
    private static void trimBuffer(StringBuffer buffer)
    {
        for(; buffer.length() != 0 && buffer.charAt(0) <= ' '; buffer.deleteCharAt(0));
        for(; buffer.length() != 0 && buffer.charAt(buffer.length() - 1) <= ' '; buffer.deleteCharAt(buffer.length() - 1));
    }

    private static String substringOf(StringBuffer buffer, int i, int j)
    {
        char ac[] = new char[j - i];
        buffer.getChars(i, j, ac, 0);
        return new String(ac);
    }

    /**
     * Decodes with TalnolorUtils, falling back to bytesToLatin1 if bytesToString throws. If an XML
     * declaration names an encoding, taken from between the first two double quotes after
     * "encoding", the bytes are decoded again with it, so encoding="ISO-8859-1" uses that charset;
     * an unknown charset keeps the first result.
     */
    public static String decodeBytes(byte[] data)
    {
        String s = null;
        try {
            s = TalnolorUtils.bytesToString(data);
        } catch(Exception _ex) {
            s = TalnolorUtils.bytesToLatin1(data);
        }

        int i = s.indexOf("<?");
        int j = s.indexOf("?>") + 2;
        if(i > -1 && j > i)
        {
            String s1 = s.substring(i, j);
            int k = s1.indexOf("encoding");
            String s2 = null;
            if(k > 0)
            {
                int l = s1.indexOf("\"", k);
                int i1 = s1.indexOf("\"", l + 1);
                if(l > -1 && i1 > l)
                    s2 = s1.substring(l + 1, i1);
            }
            if(s2 != null)
                try
                {
                    s = new String(data, s2);
                }
                catch(Exception _ex) { }
        }
        return s;
    }

}
