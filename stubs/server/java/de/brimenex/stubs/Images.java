// Part of the stand-in for the publisher's content server: the covers, page thumbnails and audio
// files that server renders, made here without any imaging library. Covers and thumbnails are
// PNG sketches of the page (a title band with name and date, grey bars where the page's words
// stand); audio is silent PCM WAV of the item's length.
package de.brimenex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Images {

    private Images() {
    }

    /** A box on the page, as fractions of the page size, origin top left. */
    static final class Box {
        final double x1, y1, x2, y2;
        final boolean strong;
        /** The word, drawn as text where the box is tall enough; else a bar stands for it. */
        final String text;

        Box(double x1, double y1, double x2, double y2, boolean strong, String text) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.strong = strong;
            this.text = text;
        }
    }

    /**
     * A page sketch: white page, a band in the accent colour carrying the title, the date line
     * under it and the given word boxes (or plain text columns when there are none).
     */
    static byte[] page(int w, int h, int accent, String title, String subtitle, List<Box> boxes, boolean grey) {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, 0xFFFFFF);
        int band = Math.max(12, h / 8);
        fill(px, w, h, 0, 0, w, band, grey ? toGrey(accent) : accent);
        int scale = Math.max(1, Math.min(band * 6 / 10 / 7, (w - 8) / Math.max(1, 6 * Math.max(1, text(title).length()))));
        drawText(px, w, h, text(title), (w - textWidth(text(title), scale)) / 2, (band - 7 * scale) / 2, scale, 0xFFFFFF);
        int sub = Math.max(1, scale / 2);
        drawText(px, w, h, text(subtitle), (w - textWidth(text(subtitle), sub)) / 2, band + 3 * sub, sub, 0x333333);
        int top = band + 14 * sub;
        fill(px, w, h, 4, top - 3 * sub, w - 4, top - 3 * sub + Math.max(1, sub), 0x999999);
        if (boxes != null && !boxes.isEmpty()) {
            for (Box b : boxes) {
                int x1 = (int) Math.round(b.x1 * w), x2 = (int) Math.round(b.x2 * w);
                int y1 = top + (int) Math.round(b.y1 * (h - top)), y2 = top + (int) Math.round(b.y2 * (h - top));
                if (y2 - y1 < 1)
                    y2 = y1 + 1;
                int ws = (y2 - y1) * 7 / 10 / 7;
                if (b.text != null && ws >= 1)
                    drawText(px, w, h, text(b.text), x1, y2 - 8 * ws, ws, b.strong ? 0x222222 : 0x555555);
                else
                    fill(px, w, h, x1, y1, Math.max(x1 + 1, x2), y2, b.strong ? 0x444444 : 0xB0B0B0);
            }
        } else {
            int cols = w > 200 ? 3 : 2;
            int gap = Math.max(4, w / 40);
            int colW = (w - gap * (cols + 1)) / cols;
            int line = Math.max(2, h / 90);
            for (int c = 0; c < cols; c++) {
                int x = gap + c * (colW + gap);
                for (int y = top + gap, i = 0; y + line < h - gap; y += line * 2, i++) {
                    int len = (i % 7 == 6) ? colW * 2 / 3 : colW;
                    fill(px, w, h, x, y, x + len, y + line, 0xC8C8C8);
                }
            }
        }
        return png(w, h, px);
    }

    static int accentFor(int groupId) {
        int[] palette = {0x0B4F8A, 0x8A1C1C, 0x1E6B3A, 0x6B3FA0, 0xB0640B, 0x0F6E73};
        return palette[Math.floorMod(groupId, palette.length)];
    }

    private static int toGrey(int rgb) {
        int g = (((rgb >> 16) & 0xFF) * 30 + ((rgb >> 8) & 0xFF) * 59 + (rgb & 0xFF) * 11) / 100;
        return (g << 16) | (g << 8) | g;
    }

    private static void fill(int[] px, int w, int h, int x1, int y1, int x2, int y2, int rgb) {
        for (int y = Math.max(0, y1); y < Math.min(h, y2); y++)
            for (int x = Math.max(0, x1); x < Math.min(w, x2); x++)
                px[y * w + x] = rgb;
    }

    // ---------------------------------------------------------------- 5x7 text

    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.-:/";
    private static final String GLYPHS =
            "0E11131519110E" + "040C040404040E" + "0E11010204081F" + "1F02040201110E" + "02060A121F0202"
            + "1F101E0101110E" + "0608101E11110E" + "1F010204080808" + "0E11110E11110E" + "0E11110F01020C"
            + "0E1111111F1111" + "1E11111E11111E" + "0E11101010110E" + "1C12111111121C" + "1F10101E10101F"
            + "1F10101E101010" + "0E11101711110F" + "1111111F111111" + "0E04040404040E" + "0702020202120C"
            + "11121418141211" + "1010101010101F" + "111B1515111111" + "11111915131111" + "0E11111111110E"
            + "1E11111E101010" + "0E11111115120D" + "1E11111E141211" + "0F10100E01011E" + "1F040404040404"
            + "1111111111110E" + "11111111110A04" + "1111111515150A" + "11110A040A1111" + "1111110A040404"
            + "1F01020408101F" + "00000000000C0C" + "0000001F000000" + "000C0C000C0C00" + "00010204081000";

    private static String text(String s) {
        if (s == null)
            return "";
        String n = Normalizer.normalize(s.replace("\u00df", "SS"), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (char c : n.toCharArray())
            sb.append(CHARS.indexOf(c) >= 0 ? c : ' ');
        return sb.toString();
    }

    private static int textWidth(String s, int scale) {
        return s.isEmpty() ? 0 : (s.length() * 6 - 1) * scale;
    }

    private static void drawText(int[] px, int w, int h, String s, int x, int y, int scale, int rgb) {
        for (int i = 0; i < s.length(); i++) {
            int g = CHARS.indexOf(s.charAt(i));
            if (g >= 0) {
                for (int row = 0; row < 7; row++) {
                    int bits = Integer.parseInt(GLYPHS.substring(g * 14 + row * 2, g * 14 + row * 2 + 2), 16);
                    for (int col = 0; col < 5; col++)
                        if ((bits & (0x10 >> col)) != 0)
                            fill(px, w, h, x + col * scale, y + row * scale, x + (col + 1) * scale, y + (row + 1) * scale, rgb);
                }
            }
            x += 6 * scale;
        }
    }

    // ---------------------------------------------------------------- PNG

    static byte[] png(int w, int h, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream(h * (w * 3 + 1));
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    int p = rgb[y * w + x];
                    raw.write((p >> 16) & 0xFF);
                    raw.write((p >> 8) & 0xFF);
                    raw.write(p & 0xFF);
                }
            }
            Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
            def.setInput(raw.toByteArray());
            def.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!def.finished())
                z.write(buf, 0, def.deflate(buf));
            def.end();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- WAV

    /** Silent 8 kHz 8-bit mono PCM of the given length (at most ten minutes). */
    static byte[] silentWav(long seconds) {
        int n = (int) Math.max(1, Math.min(600, seconds)) * 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
        try {
            DataOutputStream d = new DataOutputStream(out);
            d.writeBytes("RIFF");
            d.writeInt(Integer.reverseBytes(36 + n));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeInt(Integer.reverseBytes(8000));
            d.writeInt(Integer.reverseBytes(8000));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 8));
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(n));
            byte[] silence = new byte[n];
            java.util.Arrays.fill(silence, (byte) 128);
            d.write(silence);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
