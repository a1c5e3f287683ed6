// Part of the stand-in for the publisher's content server: what that server's issue pipeline does
// with an issue PDF, done from the file itself. It reads the objects of a PDF (classic objects
// and object streams, Flate-compressed or plain), lists its pages with their sizes, writes a new
// PDF made of some of the pages (preview and page-by-page zips) and pulls the positioned words
// out of a page's text (word index, search, cover sketch). Encrypted files are not read.
package de.brimenex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

final class PdfFile {

    // ---------------------------------------------------------------- value types

    static final class Name {
        final String v;

        Name(String v) {
            this.v = v;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Name && ((Name) o).v.equals(v);
        }

        @Override
        public int hashCode() {
            return v.hashCode();
        }

        @Override
        public String toString() {
            return "/" + v;
        }
    }

    static final class Ref {
        final int num, gen;

        Ref(int num, int gen) {
            this.num = num;
            this.gen = gen;
        }
    }

    /** A content-stream operator (any bare keyword other than true/false/null). */
    static final class Op {
        final String v;

        Op(String v) {
            this.v = v;
        }
    }

    static final class Str {
        final byte[] b;
        final boolean hex;

        Str(byte[] b, boolean hex) {
            this.b = b;
            this.hex = hex;
        }

        String latin1() {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    static final class Stream {
        final Map<String, Object> dict;
        final byte[] raw;

        Stream(Map<String, Object> dict, byte[] raw) {
            this.dict = dict;
            this.raw = raw;
        }
    }

    /** One word of a page, in PDF user space (origin bottom left). */
    static final class Word {
        final String text;
        final double x1, y1, x2, y2, size;

        Word(String text, double x1, double y1, double x2, double y2, double size) {
            this.text = text;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.size = size;
        }
    }

    // ---------------------------------------------------------------- the file

    private final Map<Integer, Object> objects = new HashMap<>();
    private final Map<Integer, Integer> generations = new HashMap<>();
    private final List<Integer> pages = new ArrayList<>();
    private final Set<Integer> pageTreeNodes = new HashSet<>();

    private PdfFile() {
    }

    static PdfFile parse(byte[] data) throws IOException {
        PdfFile f = new PdfFile();
        f.readObjects(data);
        f.readObjectStreams();
        if (f.trailerHasEncrypt)
            throw new IOException("encrypted PDF");
        f.collectPages();
        if (f.pages.isEmpty())
            throw new IOException("no pages found");
        return f;
    }

    int pageCount() {
        return pages.size();
    }

    /** The page's MediaBox (x0, y0, x1, y1), inherited from the page tree when the page has none. */
    double[] mediaBox(int pageIdx) {
        Object box = inherited(pages.get(pageIdx), "MediaBox");
        List<Object> l = box instanceof List ? cast(box) : null;
        if (l == null || l.size() < 4)
            return new double[]{0, 0, 595, 842};
        double[] r = new double[4];
        for (int i = 0; i < 4; i++)
            r[i] = number(resolve(l.get(i)), 0);
        return r;
    }

    double pageWidth(int pageIdx) {
        double[] b = mediaBox(pageIdx);
        return Math.abs(b[2] - b[0]);
    }

    double pageHeight(int pageIdx) {
        double[] b = mediaBox(pageIdx);
        return Math.abs(b[3] - b[1]);
    }

    // ---------------------------------------------------------------- reading objects

    private boolean trailerHasEncrypt;

    private static final Pattern OBJ = Pattern.compile("(?<![0-9])(\\d+)\\s+(\\d+)\\s+obj\\b");
    private static final Pattern TRAILER_ENCRYPT = Pattern.compile("trailer\\s*<<(?:(?!startxref).){0,4000}?/Encrypt\\b", Pattern.DOTALL);

    private void readObjects(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        Matcher m = OBJ.matcher(text);
        int from = 0;
        while (from < text.length() && m.find(from)) {
            int num = Integer.parseInt(m.group(1));
            int gen = Integer.parseInt(m.group(2));
            Lexer lx = new Lexer(data, m.end());
            Object value;
            try {
                value = lx.value();
            } catch (RuntimeException e) {
                from = m.end();
                continue;
            }
            int after = lx.pos;
            lx.skipWs();
            if (value instanceof Map && lx.startsWith("stream")) {
                int start = lx.pos + 6;
                if (start < data.length && data[start] == '\r')
                    start++;
                if (start < data.length && data[start] == '\n')
                    start++;
                Map<String, Object> dict = cast(value);
                Object len = dict.get("Length");
                int end = -1;
                if (len instanceof Number) {
                    int l = ((Number) len).intValue();
                    if (start + l <= data.length && text.startsWith("endstream", skipWsFrom(data, start + l)))
                        end = start + l;
                }
                if (end < 0) {
                    int es = text.indexOf("endstream", start);
                    if (es < 0)
                        break;
                    end = es;
                    if (end > start && data[end - 1] == '\n')
                        end--;
                    if (end > start && data[end - 1] == '\r')
                        end--;
                }
                byte[] raw = new byte[end - start];
                System.arraycopy(data, start, raw, 0, raw.length);
                value = new Stream(dict, raw);
                int es = text.indexOf("endstream", end);
                after = es < 0 ? end : es + 9;
            }
            objects.put(num, value);
            generations.put(num, gen);
            from = Math.max(after, m.end());
        }
        trailerHasEncrypt = TRAILER_ENCRYPT.matcher(text).find();
    }

    private static int skipWsFrom(byte[] d, int p) {
        while (p < d.length && isWs(d[p]))
            p++;
        return p;
    }

    private void readObjectStreams() throws IOException {
        List<Object> values = new ArrayList<>(objects.values());
        for (Object v : values) {
            if (!(v instanceof Stream))
                continue;
            Stream s = (Stream) v;
            Object type = s.dict.get("Type");
            if (type instanceof Name && "XRef".equals(((Name) type).v) && s.dict.containsKey("Encrypt"))
                trailerHasEncrypt = true;
            if (!(type instanceof Name) || !"ObjStm".equals(((Name) type).v))
                continue;
            byte[] d = decode(s);
            if (d == null)
                continue;
            int n = (int) number(s.dict.get("N"), 0);
            int first = (int) number(s.dict.get("First"), 0);
            Lexer hdr = new Lexer(d, 0);
            for (int i = 0; i < n; i++) {
                int num = (int) number(hdr.value(), -1);
                int off = (int) number(hdr.value(), -1);
                if (num < 0 || off < 0 || first + off >= d.length)
                    continue;
                if (objects.containsKey(num))
                    continue;
                try {
                    objects.put(num, new Lexer(d, first + off).value());
                    generations.put(num, 0);
                } catch (RuntimeException ignore) {
                }
            }
        }
    }

    private void collectPages() {
        Map<String, Object> catalog = null;
        for (Object v : objects.values()) {
            Map<String, Object> d = dictOf(v);
            if (d != null && isType(d, "Catalog"))
                catalog = d;
        }
        if (catalog == null)
            return;
        Object root = catalog.get("Pages");
        if (root instanceof Ref)
            walk(((Ref) root).num, new HashSet<Integer>());
    }

    private void walk(int num, Set<Integer> seen) {
        if (!seen.add(num))
            return;
        Map<String, Object> d = dictOf(objects.get(num));
        if (d == null)
            return;
        Object kids = resolve(d.get("Kids"));
        if (kids instanceof List || isType(d, "Pages")) {
            pageTreeNodes.add(num);
            if (kids instanceof List)
                for (Object k : (List<?>) kids)
                    if (k instanceof Ref)
                        walk(((Ref) k).num, seen);
        } else {
            pages.add(num);
            pageTreeNodes.add(num);
        }
    }

    private Object inherited(int pageNum, String key) {
        Set<Integer> seen = new HashSet<>();
        Integer num = pageNum;
        while (num != null && seen.add(num)) {
            Map<String, Object> d = dictOf(objects.get(num));
            if (d == null)
                return null;
            if (d.containsKey(key))
                return resolve(d.get(key));
            Object parent = d.get("Parent");
            num = parent instanceof Ref ? ((Ref) parent).num : null;
        }
        return null;
    }

    private Object resolve(Object v) {
        int guard = 0;
        while (v instanceof Ref && guard++ < 32)
            v = objects.get(((Ref) v).num);
        return v;
    }

    private static Map<String, Object> dictOf(Object v) {
        if (v instanceof Stream)
            return ((Stream) v).dict;
        return v instanceof Map ? cast(v) : null;
    }

    private static boolean isType(Map<String, Object> d, String type) {
        Object t = d.get("Type");
        return t instanceof Name && type.equals(((Name) t).v);
    }

    private static double number(Object v, double def) {
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    /** The decoded data of a stream, or null for filters other than Flate. */
    private byte[] decode(Stream s) throws IOException {
        Object filter = resolve(s.dict.get("Filter"));
        List<Object> filters = new ArrayList<>();
        if (filter instanceof Name)
            filters.add(filter);
        else if (filter instanceof List)
            filters.addAll(cast(filter));
        byte[] d = s.raw;
        for (Object f : filters) {
            String name = f instanceof Name ? ((Name) f).v : "";
            if (!"FlateDecode".equals(name) && !"Fl".equals(name))
                return null;
            Object parms = resolve(s.dict.get("DecodeParms"));
            if (parms instanceof Map && number(((Map<?, ?>) parms).get("Predictor"), 1) > 1)
                return null;
            d = inflate(d);
        }
        return d;
    }

    private static byte[] inflate(byte[] in) throws IOException {
        Inflater inf = new Inflater();
        inf.setInput(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 3 + 64);
        byte[] buf = new byte[8192];
        try {
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
                    break;
                out.write(buf, 0, n);
            }
        } catch (java.util.zip.DataFormatException e) {
            throw new IOException("bad Flate data", e);
        } finally {
            inf.end();
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- writing a page subset

    /**
     * A complete PDF holding the given pages (0-based, in the given order) and every object they
     * need. Links to pages that are not part of it are dropped.
     */
    byte[] subset(List<Integer> pageIdxs) {
        int max = 0;
        for (int n : objects.keySet())
            max = Math.max(max, n);
        int pagesNum = max + 1;
        int catalogNum = max + 2;

        Set<Integer> kept = new HashSet<>();
        for (int idx : pageIdxs)
            kept.add(pages.get(idx));

        TreeMap<Integer, Object> out = new TreeMap<>();
        Deque<Integer> todo = new ArrayDeque<>();
        List<Object> kids = new ArrayList<>();
        for (int idx : pageIdxs) {
            int num = pages.get(idx);
            Map<String, Object> d = new LinkedHashMap<>(dictOf(objects.get(num)));
            for (String key : new String[]{"Resources", "MediaBox", "CropBox", "Rotate"}) {
                if (!d.containsKey(key)) {
                    Object v = inherited(num, key);
                    if (v != null)
                        d.put(key, v);
                }
            }
            d.put("Parent", new Ref(pagesNum, 0));
            d.remove("Annots");
            d.remove("B");
            d.remove("StructParents");
            out.put(num, copy(d, kept, todo));
            kids.add(new Ref(num, generation(num)));
        }
        while (!todo.isEmpty()) {
            int num = todo.poll();
            if (out.containsKey(num) || !objects.containsKey(num))
                continue;
            out.put(num, copy(objects.get(num), kept, todo));
        }
        Map<String, Object> pagesDict = new LinkedHashMap<>();
        pagesDict.put("Type", new Name("Pages"));
        pagesDict.put("Kids", kids);
        pagesDict.put("Count", (long) kids.size());
        out.put(pagesNum, pagesDict);
        Map<String, Object> catalog = new LinkedHashMap<>();
        catalog.put("Type", new Name("Catalog"));
        catalog.put("Pages", new Ref(pagesNum, 0));
        out.put(catalogNum, catalog);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Writer w = new Writer(bos);
        w.ascii("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        long[] offsets = new long[catalogNum + 1];
        for (Map.Entry<Integer, Object> e : out.entrySet()) {
            int num = e.getKey();
            int gen = num >= pagesNum ? 0 : generation(num);
            offsets[num] = bos.size();
            w.ascii(num + " " + gen + " obj\n");
            w.value(e.getValue());
            w.ascii("\nendobj\n");
        }
        long xref = bos.size();
        StringBuilder x = new StringBuilder();
        x.append("xref\n0 ").append(catalogNum + 1).append('\n');
        x.append("0000000000 65535 f \n");
        for (int n = 1; n <= catalogNum; n++) {
            if (out.containsKey(n))
                x.append(String.format("%010d %05d n \n", offsets[n], n >= pagesNum ? 0 : generation(n)));
            else
                x.append("0000000000 00001 f \n");
        }
        x.append("trailer\n<< /Size ").append(catalogNum + 1).append(" /Root ").append(catalogNum)
                .append(" 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        w.ascii(x.toString());
        return bos.toByteArray();
    }

    private int generation(int num) {
        Integer g = generations.get(num);
        return g == null ? 0 : g;
    }

    /** A deep copy that queues the objects it refers to and drops links to other pages. */
    private Object copy(Object v, Set<Integer> keptPages, Deque<Integer> todo) {
        if (v instanceof Ref) {
            int num = ((Ref) v).num;
            if (pageTreeNodes.contains(num) && !keptPages.contains(num))
                return null;
            if (!keptPages.contains(num))
                todo.add(num);
            return v;
        }
        if (v instanceof Stream) {
            Stream s = (Stream) v;
            Map<String, Object> d = cast(copy(s.dict, keptPages, todo));
            d.put("Length", (long) s.raw.length);
            return new Stream(d, s.raw);
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : PdfFile.<Map<String, Object>>cast(v).entrySet()) {
                Object c = copy(e.getValue(), keptPages, todo);
                if (c != null)
                    m.put(e.getKey(), c);
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v)
                l.add(copy(o, keptPages, todo));
            return l;
        }
        return v;
    }

    private static final class Writer {
        final ByteArrayOutputStream out;

        Writer(ByteArrayOutputStream out) {
            this.out = out;
        }

        void ascii(String s) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
        }

        void value(Object v) {
            if (v == null) {
                ascii("null");
            } else if (v instanceof Name) {
                StringBuilder sb = new StringBuilder("/");
                for (char c : ((Name) v).v.toCharArray()) {
                    if (c <= ' ' || c > '~' || "()<>[]{}/%#".indexOf(c) >= 0)
                        sb.append(String.format("#%02X", (int) c & 0xFF));
                    else
                        sb.append(c);
                }
                ascii(sb.toString());
            } else if (v instanceof Ref) {
                ascii(((Ref) v).num + " " + ((Ref) v).gen + " R");
            } else if (v instanceof Str) {
                StringBuilder sb = new StringBuilder("<");
                for (byte b : ((Str) v).b)
                    sb.append(String.format("%02X", b & 0xFF));
                ascii(sb.append('>').toString());
            } else if (v instanceof Double) {
                ascii(new java.math.BigDecimal((Double) v).setScale(6, java.math.RoundingMode.HALF_UP)
                        .stripTrailingZeros().toPlainString());
            } else if (v instanceof Number || v instanceof Boolean) {
                ascii(v.toString());
            } else if (v instanceof Stream) {
                Stream s = (Stream) v;
                value(s.dict);
                ascii("\nstream\n");
                out.write(s.raw, 0, s.raw.length);
                ascii("\nendstream");
            } else if (v instanceof Map) {
                ascii("<<");
                for (Map.Entry<String, Object> e : PdfFile.<Map<String, Object>>cast(v).entrySet()) {
                    ascii(" ");
                    value(new Name(e.getKey()));
                    ascii(" ");
                    value(e.getValue());
                }
                ascii(" >>");
            } else if (v instanceof List) {
                ascii("[");
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first)
                        ascii(" ");
                    first = false;
                    value(o);
                }
                ascii("]");
            } else if (v instanceof Op) {
                ascii(((Op) v).v);
            }
        }
    }

    // ---------------------------------------------------------------- text of a page

    /**
     * The words a page shows, with their boxes estimated from font size and character count
     * (glyph widths are not read). Strings are taken as single-byte text (WinAnsi / Latin-1).
     */
    List<Word> words(int pageIdx) {
        List<Word> words = new ArrayList<>();
        byte[] content;
        try {
            content = contentOf(pages.get(pageIdx));
        } catch (IOException e) {
            return words;
        }
        if (content == null)
            return words;

        double[] tm = {1, 0, 0, 1, 0, 0};
        double[] tlm = tm.clone();
        double size = 12, leading = 0;
        List<Object> operands = new ArrayList<>();
        Lexer lx = new Lexer(content, 0);
        while (true) {
            Object t;
            try {
                lx.skipWs();
                if (lx.pos >= content.length)
                    break;
                t = lx.value();
            } catch (RuntimeException e) {
                break;
            }
            if (!(t instanceof Op)) {
                operands.add(t);
                continue;
            }
            String op = ((Op) t).v;
            switch (op) {
                case "BT":
                    tm = new double[]{1, 0, 0, 1, 0, 0};
                    tlm = tm.clone();
                    break;
                case "Tf":
                    if (operands.size() >= 2)
                        size = number(operands.get(1), size);
                    break;
                case "TL":
                    if (operands.size() >= 1)
                        leading = number(operands.get(0), leading);
                    break;
                case "Td":
                case "TD":
                    if (operands.size() >= 2) {
                        double tx = number(operands.get(0), 0), ty = number(operands.get(1), 0);
                        if (op.equals("TD"))
                            leading = -ty;
                        tlm = translate(tlm, tx, ty);
                        tm = tlm.clone();
                    }
                    break;
                case "Tm":
                    if (operands.size() >= 6) {
                        for (int i = 0; i < 6; i++)
                            tlm[i] = number(operands.get(i), 0);
                        tm = tlm.clone();
                    }
                    break;
                case "T*":
                    tlm = translate(tlm, 0, -leading);
                    tm = tlm.clone();
                    break;
                case "Tj":
                case "'":
                case "\"":
                    if (!op.equals("Tj")) {
                        tlm = translate(tlm, 0, -leading);
                        tm = tlm.clone();
                    }
                    if (!operands.isEmpty() && operands.get(operands.size() - 1) instanceof Str)
                        show(((Str) operands.get(operands.size() - 1)).latin1(), tm, size, words);
                    break;
                case "TJ":
                    if (!operands.isEmpty() && operands.get(0) instanceof List) {
                        for (Object o : (List<?>) operands.get(0)) {
                            if (o instanceof Str)
                                show(((Str) o).latin1(), tm, size, words);
                            else if (o instanceof Number)
                                tm[4] -= ((Number) o).doubleValue() / 1000.0 * size * tm[0];
                        }
                    }
                    break;
                case "ID":
                    lx.skipInlineImage();
                    break;
                default:
                    break;
            }
            operands.clear();
        }
        return words;
    }

    private static double[] translate(double[] m, double tx, double ty) {
        return new double[]{m[0], m[1], m[2], m[3], m[4] + tx * m[0] + ty * m[2], m[5] + tx * m[1] + ty * m[3]};
    }

    private static void show(String s, double[] tm, double size, List<Word> words) {
        double scale = Math.sqrt(tm[2] * tm[2] + tm[3] * tm[3]);
        double eff = size * (scale == 0 ? 1 : scale);
        StringBuilder cur = new StringBuilder();
        double start = tm[4];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            double w = (c == ' ' ? 0.28 : charWidth(c)) * size;
            if (Character.isWhitespace(c)) {
                flush(cur, start, tm[4], tm[5], eff, words);
                tm[4] += w * tm[0];
                start = tm[4];
            } else {
                if (cur.length() == 0)
                    start = tm[4];
                cur.append(c);
                tm[4] += w * tm[0];
            }
        }
        flush(cur, start, tm[4], tm[5], eff, words);
    }

    private static double charWidth(char c) {
        if ("il.,:;'!|".indexOf(c) >= 0)
            return 0.28;
        if ("mwMW".indexOf(c) >= 0)
            return 0.85;
        if (Character.isUpperCase(c))
            return 0.67;
        return 0.52;
    }

    private static void flush(StringBuilder cur, double x1, double x2, double y, double size, List<Word> words) {
        if (cur.length() == 0)
            return;
        words.add(new Word(cur.toString(), x1, y - 0.22 * size, x2, y + 0.78 * size, size));
        cur.setLength(0);
    }

    private byte[] contentOf(int pageNum) throws IOException {
        Object c = dictOf(objects.get(pageNum)).get("Contents");
        List<Object> parts = new ArrayList<>();
        Object rc = resolve(c);
        if (rc instanceof List) {
            for (Object o : (List<?>) rc)
                parts.add(resolve(o));
        } else if (rc != null) {
            parts.add(rc);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (!(p instanceof Stream))
                continue;
            byte[] d = decode((Stream) p);
            if (d == null)
                return null;
            out.write(d, 0, d.length);
            out.write('\n');
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- lexer

    static boolean isWs(byte b) {
        return b == ' ' || b == '\n' || b == '\r' || b == '\t' || b == '\f' || b == 0;
    }

    static boolean isDelim(byte b) {
        return "()<>[]{}/%".indexOf((char) (b & 0xFF)) >= 0;
    }

    private static final class Lexer {
        final byte[] d;
        int pos;

        Lexer(byte[] d, int pos) {
            this.d = d;
            this.pos = pos;
        }

        boolean startsWith(String s) {
            if (pos + s.length() > d.length)
                return false;
            for (int i = 0; i < s.length(); i++)
                if (d[pos + i] != s.charAt(i))
                    return false;
            return true;
        }

        void skipWs() {
            while (pos < d.length) {
                if (isWs(d[pos])) {
                    pos++;
                } else if (d[pos] == '%') {
                    while (pos < d.length && d[pos] != '\n' && d[pos] != '\r')
                        pos++;
                } else {
                    break;
                }
            }
        }

        void skipInlineImage() {
            while (pos + 2 < d.length) {
                if (d[pos] == 'E' && d[pos + 1] == 'I' && (pos == 0 || isWs(d[pos - 1]))
                        && (pos + 2 >= d.length || isWs(d[pos + 2]))) {
                    pos += 2;
                    return;
                }
                pos++;
            }
            pos = d.length;
        }

        Object value() {
            skipWs();
            if (pos >= d.length)
                throw new IllegalStateException("end of data");
            byte b = d[pos];
            if (b == '<' && pos + 1 < d.length && d[pos + 1] == '<')
                return dict();
            if (b == '<')
                return hexString();
            if (b == '[')
                return array();
            if (b == '(')
                return literalString();
            if (b == '/')
                return name();
            if (b == '+' || b == '-' || b == '.' || (b >= '0' && b <= '9'))
                return numberOrRef();
            if (b == ']' || b == '>' || b == ')' || b == '{' || b == '}') {
                pos++;
                return new Op(String.valueOf((char) b));
            }
            String w = regular();
            switch (w) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return new Op(w);
            }
        }

        private String regular() {
            int s = pos;
            while (pos < d.length && !isWs(d[pos]) && !isDelim(d[pos]))
                pos++;
            if (pos == s)
                pos++;
            return new String(d, s, pos - s, StandardCharsets.ISO_8859_1);
        }

        private Map<String, Object> dict() {
            pos += 2;
            Map<String, Object> m = new LinkedHashMap<>();
            while (true) {
                skipWs();
                if (pos >= d.length)
                    throw new IllegalStateException("unterminated dictionary");
                if (d[pos] == '>' && pos + 1 < d.length && d[pos + 1] == '>') {
                    pos += 2;
                    return m;
                }
                Object k = value();
                if (!(k instanceof Name))
                    throw new IllegalStateException("name expected in dictionary");
                Object v = value();
                if (v instanceof Op)
                    throw new IllegalStateException("value expected in dictionary");
                m.put(((Name) k).v, v);
            }
        }

        private List<Object> array() {
            pos++;
            List<Object> l = new ArrayList<>();
            while (true) {
                skipWs();
                if (pos >= d.length)
                    throw new IllegalStateException("unterminated array");
                if (d[pos] == ']') {
                    pos++;
                    return l;
                }
                l.add(value());
            }
        }

        private Name name() {
            pos++;
            StringBuilder sb = new StringBuilder();
            while (pos < d.length && !isWs(d[pos]) && !isDelim(d[pos])) {
                char c = (char) (d[pos] & 0xFF);
                if (c == '#' && pos + 2 < d.length) {
                    try {
                        sb.append((char) Integer.parseInt(new String(d, pos + 1, 2, StandardCharsets.ISO_8859_1), 16));
                        pos += 3;
                        continue;
                    } catch (NumberFormatException ignore) {
                    }
                }
                sb.append(c);
                pos++;
            }
            return new Name(sb.toString());
        }

        private Str hexString() {
            pos++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int hi = -1;
            while (pos < d.length && d[pos] != '>') {
                int v = Character.digit((char) d[pos++], 16);
                if (v < 0)
                    continue;
                if (hi < 0) {
                    hi = v;
                } else {
                    out.write(hi * 16 + v);
                    hi = -1;
                }
            }
            if (hi >= 0)
                out.write(hi * 16);
            pos++;
            return new Str(out.toByteArray(), true);
        }

        private Str literalString() {
            pos++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int depth = 1;
            while (pos < d.length) {
                byte b = d[pos++];
                if (b == '(') {
                    depth++;
                } else if (b == ')') {
                    if (--depth == 0)
                        break;
                } else if (b == '\\' && pos < d.length) {
                    byte e = d[pos++];
                    switch (e) {
                        case 'n': out.write('\n'); continue;
                        case 'r': out.write('\r'); continue;
                        case 't': out.write('\t'); continue;
                        case 'b': out.write('\b'); continue;
                        case 'f': out.write('\f'); continue;
                        case '\r':
                            if (pos < d.length && d[pos] == '\n')
                                pos++;
                            continue;
                        case '\n':
                            continue;
                        default:
                            if (e >= '0' && e <= '7') {
                                int v = e - '0';
                                for (int i = 0; i < 2 && pos < d.length && d[pos] >= '0' && d[pos] <= '7'; i++)
                                    v = v * 8 + (d[pos++] - '0');
                                out.write(v & 0xFF);
                            } else {
                                out.write(e);
                            }
                            continue;
                    }
                }
                out.write(b);
            }
            return new Str(out.toByteArray(), false);
        }

        private Object numberOrRef() {
            Object n = number();
            if (n instanceof Long) {
                int save = pos;
                skipWs();
                if (pos < d.length && d[pos] >= '0' && d[pos] <= '9') {
                    Object g = number();
                    skipWs();
                    if (g instanceof Long && pos < d.length && d[pos] == 'R'
                            && (pos + 1 >= d.length || isWs(d[pos + 1]) || isDelim(d[pos + 1]))) {
                        pos++;
                        return new Ref(((Long) n).intValue(), ((Long) g).intValue());
                    }
                }
                pos = save;
            }
            return n;
        }

        private Object number() {
            int s = pos;
            if (d[pos] == '+' || d[pos] == '-')
                pos++;
            boolean real = false;
            while (pos < d.length && ((d[pos] >= '0' && d[pos] <= '9') || d[pos] == '.')) {
                if (d[pos] == '.')
                    real = true;
                pos++;
            }
            String t = new String(d, s, pos - s, StandardCharsets.ISO_8859_1);
            try {
                if (!real)
                    return Long.parseLong(t);
                return Double.parseDouble(t);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
    }
}
