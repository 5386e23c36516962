package com.nortenor.vcmc;

import java.text.Bidi;

/**
 * Bedrock draws text left to right only, so Arabic text is sent in visual order.
 * Each line is reordered with the Unicode bidi algorithm. Section-sign colour codes are
 * left out of the reordering and written again wherever the active format changes.
 */
final class ArabicText {

    private ArabicText() {}

    static String reorder(String text) {
        // A limit of -1 keeps trailing empty lines, so the line count is preserved.
        if (text == null || text.isEmpty()) return text;
        String[] lines = text.split("\n", -1);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            out.append(reorderLine(lines[i]));
        }
        return out.toString();
    }

    private static String reorderLine(String line) {
        // Split the line into its plain text and the format active at each plain char.
        StringBuilder plain = new StringBuilder(line.length());
        // Indexed by plain-character position. Each entry holds the format codes in effect for
        // that character.
        String[] formats = new String[line.length() + 1];
        String active = "";
        String tail = "";
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A '§' at the very end has no code after it and is kept as plain text.
            if (c == '§' && i + 1 < line.length()) {
                char code = Character.toLowerCase(line.charAt(++i));
                boolean style = code >= 'k' && code <= 'o';
                // Style codes k-o add to the current format. A colour or reset code replaces it.
                active = style ? active + "§" + code : "§" + code;
                // Codes after the last plain character collect here and are appended at the end.
                tail += "§" + code;
                continue;
            }
            formats[plain.length()] = active;
            plain.append(c);
            tail = "";
        }
        char[] chars = plain.toString().toCharArray();
        // If no right-to-left text is present, the line is returned unchanged, codes included.
        if (!Bidi.requiresBidi(chars, 0, chars.length)) return line;

        Bidi bidi = new Bidi(plain.toString(), Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
        int runCount = bidi.getRunCount();
        byte[] levels = new byte[runCount];
        Integer[] order = new Integer[runCount];
        for (int i = 0; i < runCount; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            order[i] = i;
        }
        // Turns the logical run indices into left-to-right display order.
        Bidi.reorderVisually(levels, 0, order, 0, runCount);

        StringBuilder out = new StringBuilder(line.length() + 8);
        String written = "";
        for (int run : order) {
            int start = bidi.getRunStart(run);
            int limit = bidi.getRunLimit(run);
            boolean rtl = (bidi.getRunLevel(run) & 1) == 1;
            // Right-to-left runs are walked backward one code point at a time, so surrogate pairs
            // stay intact.
            int index = rtl ? limit : start;
            while (rtl ? index > start : index < limit) {
                int cp = rtl ? Character.codePointBefore(chars, index) : Character.codePointAt(chars, index);
                int at = rtl ? index - Character.charCount(cp) : index;
                if (!formats[at].equals(written)) {
                    // A format that does not start with a colour or reset gets "§r" first, which
                    // clears earlier styles. For example, "§l" is written as "§r§l".
                    out.append(formats[at].matches("§[0-9a-fr].*") ? formats[at] : "§r" + formats[at]);
                    written = formats[at];
                }
                out.appendCodePoint(rtl ? mirror(cp) : cp);
                index = rtl ? at : index + Character.charCount(cp);
            }
        }
        return out.append(tail).toString();
    }

    // Paired brackets swap sides in right-to-left text.
    private static int mirror(int cp) {
        int i = "()[]{}<>".indexOf(cp);
        return i < 0 ? cp : ")(][}{><".charAt(i);
    }
}
