// Stand-in of the Minecraft host: the NBT codec of its files and item bytes (own code).
package net.beltaza.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Named binary tags as plain Java values: compounds are {@code LinkedHashMap<String, Object>},
 * lists are {@link ListTag}, and the rest are Byte, Short, Integer, Long, Float, Double, String,
 * byte[], int[] and long[]. Also reads the "id[component=snbt]" text of item strings.
 */
public final class Nbt {

    /** The data version this stand-in writes (a 1.21.x value). */
    public static final int DATA_VERSION = 4440;

    private Nbt() {}

    /** A list tag that remembers its element type, even when empty. */
    public static final class ListTag extends ArrayList<Object> {
        public byte type;

        public ListTag() {}

        public ListTag(byte type) { this.type = type; }
    }

    public static Map<String, Object> compound() { return new LinkedHashMap<>(); }

    public static Map<String, Object> readGzip(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            byte type = in.readByte();
            if (type != 10) throw new IOException("root tag is not a compound");
            in.readUTF();
            return readCompound(in);
        }
    }

    public static byte[] writeGzip(Map<String, Object> root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeByte(10);
            out.writeUTF("");
            writeCompound(out, root);
        }
        return bytes.toByteArray();
    }

    /** The uncompressed bytes of a compound: equal values give equal bytes. */
    public static byte[] bytes(Map<String, Object> compound) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            writeCompound(out, compound);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Nesting has no depth limit here, whereas Minecraft's NBT reader throws once compounds and
     * lists nest deeper than 512.
     */
    private static Map<String, Object> readCompound(DataInput in) throws IOException {
        Map<String, Object> map = compound();
        for (byte type; (type = in.readByte()) != 0; ) {
            String name = in.readUTF();
            map.put(name, read(in, type));
        }
        return map;
    }

    private static Object read(DataInput in, byte type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: { byte[] b = new byte[in.readInt()]; in.readFully(b); return b; }
            case 8: return in.readUTF();
            case 9: {
                ListTag list = new ListTag(in.readByte());
                for (int i = in.readInt(); i > 0; i--) list.add(read(in, list.type));
                return list;
            }
            case 10: return readCompound(in);
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            default: throw new IOException("unknown tag type " + type);
        }
    }

    public static byte typeOf(Object v) {
        if (v instanceof Byte) return 1;
        if (v instanceof Short) return 2;
        if (v instanceof Integer) return 3;
        if (v instanceof Long) return 4;
        if (v instanceof Float) return 5;
        if (v instanceof Double) return 6;
        if (v instanceof byte[]) return 7;
        if (v instanceof String) return 8;
        if (v instanceof List) return 9;
        if (v instanceof Map) return 10;
        if (v instanceof int[]) return 11;
        if (v instanceof long[]) return 12;
        throw new IllegalArgumentException("not an NBT value: " + v);
    }

    @SuppressWarnings("unchecked")
    private static void writeCompound(DataOutput out, Map<String, Object> map) throws IOException {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            byte type = typeOf(e.getValue());
            out.writeByte(type);
            out.writeUTF(e.getKey());
            write(out, type, e.getValue());
        }
        out.writeByte(0);
    }

    @SuppressWarnings("unchecked")
    private static void write(DataOutput out, byte type, Object v) throws IOException {
        switch (type) {
            case 1 -> out.writeByte((Byte) v);
            case 2 -> out.writeShort((Short) v);
            case 3 -> out.writeInt((Integer) v);
            case 4 -> out.writeLong((Long) v);
            case 5 -> out.writeFloat((Float) v);
            case 6 -> out.writeDouble((Double) v);
            case 7 -> { out.writeInt(((byte[]) v).length); out.write((byte[]) v); }
            case 8 -> out.writeUTF((String) v);
            case 9 -> {
                List<Object> list = (List<Object>) v;
                byte elem = list instanceof ListTag t && list.isEmpty() ? t.type : list.isEmpty() ? 0 : typeOf(list.get(0));
                out.writeByte(elem);
                out.writeInt(list.size());
                for (Object o : list) write(out, elem, o);
            }
            case 10 -> writeCompound(out, (Map<String, Object>) v);
            case 11 -> { out.writeInt(((int[]) v).length); for (int i : (int[]) v) out.writeInt(i); }
            case 12 -> { out.writeInt(((long[]) v).length); for (long l : (long[]) v) out.writeLong(l); }
            default -> throw new IOException("unknown tag type " + type);
        }
    }

    // ---- SNBT (the text form inside item strings) -------------------------------------------

    /** Reads the "namespace:id[comp=value,!comp]" item string: index 0 the id, index 1 the components. */
    public static Object[] parseItemString(String input) {
        // The id and the component names are kept exactly as written, with no "minecraft:"
        // namespace added and no check against a registry. Minecraft's item parser resolves both
        // and rejects unknown ones, so here "stone" and "minecraft:stone" come out as different
        // ids.
        int bracket = input.indexOf('[');
        String id = (bracket < 0 ? input : input.substring(0, bracket)).trim();
        Map<String, Object> components = compound();
        if (bracket >= 0) {
            Snbt p = new Snbt(input);
            p.i = bracket + 1;
            p.skip();
            while (p.peek() != ']') {
                boolean removed = p.peek() == '!';
                if (removed) p.i++;
                String key = p.word();
                if (removed) {
                    components.put("!" + key, compound());
                } else {
                    p.expect('=');
                    components.put(key, p.value());
                }
                p.skip();
                if (p.peek() == ',') p.i++;
                p.skip();
            }
        }
        return new Object[] {id, components};
    }

    private static final class Snbt {
        final String s;
        int i;

        Snbt(String s) { this.s = s; }

        void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        char peek() {
            skip();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end of " + s);
            return s.charAt(i);
        }

        void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("expected '" + c + "' at " + i + " in " + s);
            i++;
        }

        String word() {
            skip();
            if (peek() == '"' || peek() == '\'') return quoted();
            int start = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.+:".indexOf(s.charAt(i)) >= 0)) i++;
            if (start == i) throw new IllegalArgumentException("expected a name at " + i + " in " + s);
            return s.substring(start, i);
        }

        String quoted() {
            char q = s.charAt(i++);
            StringBuilder sb = new StringBuilder();
            while (s.charAt(i) != q) {
                char c = s.charAt(i++);
                sb.append(c == '\\' ? s.charAt(i++) : c);
            }
            i++;
            return sb.toString();
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                i++;
                Map<String, Object> map = compound();
                while (peek() != '}') {
                    String key = word();
                    expect(':');
                    map.put(key, value());
                    if (peek() == ',') i++;
                }
                i++;
                return map;
            }
            if (c == '[') {
                i++;
                char kind = i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0 ? s.charAt(i) : ' ';
                if (kind != ' ') i += 2;
                ListTag list = new ListTag();
                while (peek() != ']') {
                    list.add(value());
                    if (peek() == ',') i++;
                }
                i++;
                if (kind == 'B') { byte[] a = new byte[list.size()]; for (int k = 0; k < a.length; k++) a[k] = ((Number) list.get(k)).byteValue(); return a; }
                if (kind == 'I') { int[] a = new int[list.size()]; for (int k = 0; k < a.length; k++) a[k] = ((Number) list.get(k)).intValue(); return a; }
                if (kind == 'L') { long[] a = new long[list.size()]; for (int k = 0; k < a.length; k++) a[k] = ((Number) list.get(k)).longValue(); return a; }
                if (!list.isEmpty()) list.type = typeOf(list.get(0));
                return list;
            }
            if (c == '"' || c == '\'') return quoted();
            return scalar(word());
        }

        static Object scalar(String w) {
            if (w.equals("true")) return (byte) 1;
            if (w.equals("false")) return (byte) 0;
            try {
                char last = Character.toLowerCase(w.charAt(w.length() - 1));
                String n = w.substring(0, w.length() - 1);
                switch (last) {
                    case 'b': return Byte.parseByte(n);
                    case 's': return Short.parseShort(n);
                    case 'l': return Long.parseLong(n);
                    case 'f': return Float.parseFloat(n);
                    case 'd': return Double.parseDouble(n);
                    default:
                        if (w.matches("[-+]?\\d+")) return Integer.parseInt(w);
                        if (w.matches("[-+]?\\d*\\.\\d+([eE][-+]?\\d+)?")) return Double.parseDouble(w);
                        return w;
                }
            } catch (NumberFormatException e) {
                return w;
            }
        }
    }
}
