package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The wire form of the values the library exchanges.
 *
 * Hashtable (any Map) is written as {key:value,...}, ArrayList (any Collection) as [value,...],
 * String as "..." with \\, \", \n, \r, \t and \\uXXXX escapes, Integer as 12, Long as 12L,
 * Boolean as true / false and null as null. Keys and values may be any of these forms; a map entry whose
 * key or value is null is left out when read back, as a Hashtable holds no null.
 * Any other object is written as the String of its toString(), but at the top level getString gives
 * its toString() as it is (a class such as MediaFileMeta gives its own wire form). The text holds no raw
 * CR or LF.
 */
public class HttpDataWraper {

    /**
     * Returns the wire form of the given object; a String, or an object of another class, is returned as its toString().
     */
    public static String getString(Object obj) {
        if (obj instanceof String) {
            return (String) obj;
        }
        StringBuilder sb = new StringBuilder();
        write(obj, sb);
        // A String keeps its quotes only inside a map or list; at the top level its plain
        // toString() is returned, so 1.5d gives "1.5", not "\"1.5\"".
        return sb.charAt(0) == '"' ? obj.toString() : sb.toString();
    }

    /**
     * Rebuilds the object of the given wire form; null if the text is not in the wire form.
     */
    public static Object getObject(String str) {
        if (str == null) {
            return null;
        }
        try {
            int[] pos = new int[1];
            Object obj = read(str, pos);
            // The whole text must be consumed, so trailing text such as "[1,2]x" gives null, not
            // the list.
            return pos[0] == str.length() ? obj : null;
        } catch (RuntimeException ex) {
            // Running past the end of the text, a bad number or a bad escape all end here, so
            // unfinished or malformed text gives null.
            return null;
        }
    }

    private static void write(Object obj, StringBuilder sb) {
        // Integer and Boolean print bare; a Long gets an L suffix so it reads back as a Long, not
        // an Integer.
        if (obj == null || obj instanceof Integer || obj instanceof Boolean) {
            sb.append(obj);
        } else if (obj instanceof Long) {
            sb.append(obj).append('L');
        } else if (obj instanceof Map) {
            sb.append('{');
            Iterator<Map.Entry> it = ((Map) obj).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = it.next();
                write(entry.getKey(), sb);
                sb.append(':');
                write(entry.getValue(), sb);
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append('}');
        } else if (obj instanceof Collection) {
            sb.append('[');
            Iterator it = ((Collection) obj).iterator();
            while (it.hasNext()) {
                write(it.next(), sb);
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append(']');
        } else {
            String str = obj.toString();
            sb.append('"');
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }

    private static Object read(String str, int[] pos) {
        char c = str.charAt(pos[0]);
        if (c == '{') {
            Hashtable ht = new Hashtable();
            pos[0]++;
            // An empty map is checked first, as reading a key at '}' would fail.
            if (str.charAt(pos[0]) == '}') {
                pos[0]++;
                return ht;
            }
            while (true) {
                Object key = read(str, pos);
                expect(str, pos, ':');
                Object value = read(str, pos);
                // A Hashtable holds no null, so an entry whose key or value reads back as null is
                // dropped.
                if (key != null && value != null) {
                    ht.put(key, value);
                }
                // This steps past the character; if it was not the closing brace, step back so
                // expect reports its real position.
                if (str.charAt(pos[0]++) == '}') {
                    return ht;
                }
                pos[0]--;
                expect(str, pos, ',');
            }
        } else if (c == '[') {
            ArrayList list = new ArrayList();
            pos[0]++;
            if (str.charAt(pos[0]) == ']') {
                pos[0]++;
                return list;
            }
            while (true) {
                list.add(read(str, pos));
                if (str.charAt(pos[0]++) == ']') {
                    return list;
                }
                pos[0]--;
                expect(str, pos, ',');
            }
        } else if (c == '"') {
            StringBuilder sb = new StringBuilder();
            pos[0]++;
            while ((c = str.charAt(pos[0]++)) != '"') {
                if (c == '\\') {
                    c = str.charAt(pos[0]++);
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'u':
                            // Exactly four hex digits must follow; fewer or non-hex ones throw,
                            // and getObject gives null.
                            c = (char) Integer.parseInt(str.substring(pos[0], pos[0] + 4), 16);
                            pos[0] += 4;
                            break;
                        case '"': case '\\': break;
                        default: throw new IllegalArgumentException("Invalid escape " + c);
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
        for (String word : new String[]{"null", "true", "false"}) {
            if (str.startsWith(word, pos[0])) {
                pos[0] += word.length();
                return "null".equals(word) ? null : Boolean.valueOf(word);
            }
        }
        // This handles a number: an optional minus, then digits. "-" alone or "plain text" leaves
        // no digits, and valueOf throws.
        int start = pos[0];
        if (c == '-') {
            pos[0]++;
        }
        while (pos[0] < str.length() && Character.isDigit(str.charAt(pos[0]))) {
            pos[0]++;
        }
        String num = str.substring(start, pos[0]);
        // A trailing L makes a Long: "12L" gives 12L and "12" gives Integer 12. A value outside
        // the int range with no L throws.
        if (pos[0] < str.length() && str.charAt(pos[0]) == 'L') {
            pos[0]++;
            return Long.valueOf(num);
        }
        return Integer.valueOf(num);
    }

    private static void expect(String str, int[] pos, char c) {
        if (str.charAt(pos[0]++) != c) {
            throw new IllegalArgumentException("Expected " + c + " at " + (pos[0] - 1));
        }
    }
}
