// Stand-in for the unreachable notes server: the little JSON it reads and writes (JDK only).
// Objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double.
package com.quararex.in.maiku.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MiniJson {

    private final String text;
    private int pos;

    private MiniJson(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        MiniJson p = new MiniJson(text);
        Object value = p.value();
        p.skip();
        if (p.pos != text.length()) {
            throw new IllegalArgumentException("trailing text at " + p.pos);
        }
        return value;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private char next() {
        skip();
        if (pos >= text.length()) {
            throw new IllegalArgumentException("unexpected end");
        }
        return text.charAt(pos++);
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            skip();
            if (text.charAt(pos) == '}') {
                pos++;
                return map;
            }
            do {
                if (next() != '"') {
                    throw new IllegalArgumentException("key expected at " + pos);
                }
                String key = string();
                if (next() != ':') {
                    throw new IllegalArgumentException("':' expected at " + pos);
                }
                map.put(key, value());
                c = next();
            } while (c == ',');
            if (c != '}') {
                throw new IllegalArgumentException("'}' expected at " + pos);
            }
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            skip();
            if (text.charAt(pos) == ']') {
                pos++;
                return list;
            }
            do {
                list.add(value());
                c = next();
            } while (c == ',');
            if (c != ']') {
                throw new IllegalArgumentException("']' expected at " + pos);
            }
            return list;
        }
        if (c == '"') {
            return string();
        }
        int start = --pos;
        while (pos < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        String word = text.substring(start, pos);
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        if (word.equals("null")) {
            return null;
        }
        if (word.matches("-?\\d+")) {
            return Long.valueOf(word);
        }
        return Double.valueOf(word);
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        char c;
        while ((c = text.charAt(pos++)) != '"') {
            if (c == '\\') {
                c = text.charAt(pos++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                    pos += 4;
                } else {
                    int i = "bfnrt".indexOf(c);
                    c = i < 0 ? c : "\b\f\n\r\t".charAt(i);
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Writes maps, lists, strings, numbers, booleans and null; map keys starting with "_" stay private. */
    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    private static void write(Object value, StringBuilder sb) {
        if (value instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String key = (String) e.getKey();
                if (!key.startsWith("_")) {
                    sb.append(sep);
                    write(key, sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    sep = ",";
                }
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) value) {
                sb.append(sep);
                write(o, sb);
                sep = ",";
            }
            sb.append(']');
        } else if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(value);
        }
    }
}
