/*
 * Converts between XML property list text and the data family. read parses the document with the
 * shared DOM factory, steps past the plist wrapper and walks the elements recursively through
 * parse. write appends each value's tag in the same recursive shape. Dates go through a fresh UTC
 * formatter on every call, and DateValue and DataMap reach formatDate and write directly.
 */
package plist;

import android.util.Base64;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import data.Attribute;
import data.ByteData;
import data.DataList;
import data.DataMap;
import data.DateValue;
import data.Number;
import data.StringAttribute;

/**
 * Reads and writes Apple-style XML property lists as the data family.
 */
public final class XmlCodec {
    public static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

    private XmlCodec() {}

    /** The root value of a property list document. */
    public static Attribute read(InputStream in) throws Exception {
        Document doc;
        // DocumentBuilderFactory is not thread-safe, so builders are made under a lock on the
        // shared factory.
        synchronized (documentBuilderFactory) {
            doc = documentBuilderFactory.newDocumentBuilder().parse(in);
        }
        Element root = doc.getDocumentElement();
        // The plist element wraps the real root; whitespace text before it is skipped, and an
        // empty plist gives null.
        if ("plist".equals(root.getTagName())) root = firstElement(root.getFirstChild());
        return root == null ? null : parse(root);
    }

    /**
     * Skips text and comment nodes, returning the first element at or after node, or null when
     * there is none.
     */
    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) node = node.getNextSibling();
        return (Element) node;
    }

    private static Attribute parse(Element e) {
        String tag = e.getTagName();
        String text = e.getTextContent();
        switch (tag) {
            case "dict": {
                DataMap map = new DataMap();
                // Children alternate key and value: each key's text names the parsed element after
                // it, and a key with no value after it ends the loop.
                for (Element key = firstElement(e.getFirstChild()); key != null; ) {
                    Element value = firstElement(key.getNextSibling());
                    if (value == null) break;
                    map.put(parse(value), key.getTextContent());
                    key = firstElement(value.getNextSibling());
                }
                return map;
            }
            case "array": {
                DataList list = new DataList();
                for (Element item = firstElement(e.getFirstChild()); item != null; item = firstElement(item.getNextSibling())) {
                    list.add(parse(item));
                }
                return list;
            }
            // Surrounding whitespace in numbers is trimmed; malformed text throws
            // NumberFormatException.
            case "integer": return new Number(Long.parseLong(text.trim()));
            case "real": return new Number(Double.parseDouble(text.trim()));
            case "true": return new Number(true);
            case "false": return new Number(false);
            case "date": return new DateValue(parseDate(text.trim()));
            // Base64 in a data element may be wrapped across lines, so all whitespace is removed
            // before decoding.
            case "data": return new ByteData(Base64.decode(text.replaceAll("\\s", ""), Base64.DEFAULT));
            // String elements and any unknown tag keep their full text content, untrimmed.
            default: return new StringAttribute(text);
        }
    }

    /**
     * Builds a new formatter on each call because SimpleDateFormat keeps mutable state; the zone
     * is set to UTC to match the literal Z in the pattern.
     */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static Date parseDate(String text) {
        try {
            return dateFormat().parse(text);
        } catch (java.text.ParseException e) {
            // A parse failure is rethrown unchecked, so read reports it like other malformed
            // input.
            throw new IllegalArgumentException("Bad date: " + text, e);
        }
    }

    public static String formatDate(Date date) { return dateFormat().format(date); }

    /** A whole property list document holding the value. */
    public static String write(Attribute value) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
        write(value, sb);
        return sb.append("\n</plist>\n").toString();
    }

    /**
     * Each map entry writes its escaped key and then its value, keeping the map's insertion order.
     */
    private static void write(Attribute value, StringBuilder sb) {
        if (value instanceof DataMap) {
            sb.append("<dict>");
            for (Map.Entry<String, Attribute> e : ((DataMap) value).map.entrySet()) {
                sb.append("<key>").append(escape(e.getKey())).append("</key>");
                write(e.getValue(), sb);
            }
            sb.append("</dict>");
        } else if (value instanceof DataList) {
            sb.append("<array>");
            for (Object item : ((DataList) value).items) write((Attribute) item, sb);
            sb.append("</array>");
        } else if (value instanceof Number) {
            Number n = (Number) value;
            // The type, not the value, picks the element, so real 3.0 is written as a real element
            // holding 3.0, while integer 3 is written as an integer element holding 3.
            if (n.type == Number.BOOLEAN) sb.append(n.boolValue() ? "<true/>" : "<false/>");
            else if (n.type == Number.REAL) sb.append("<real>").append(n.realValue).append("</real>");
            else sb.append("<integer>").append(n.integerValue).append("</integer>");
        } else if (value instanceof DateValue) {
            sb.append("<date>").append(formatDate(((DateValue) value).date)).append("</date>");
        } else if (value instanceof ByteData) {
            // ByteData's toString supplies the unwrapped Base64 text.
            sb.append("<data>").append(value).append("</data>");
        } else {
            // Strings, and any other value, are written as their toString text inside a string
            // element.
            sb.append("<string>").append(escape(String.valueOf(value))).append("</string>");
        }
    }

    /**
     * The ampersand is replaced first, so the entities added for angle brackets are not escaped a
     * second time.
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
