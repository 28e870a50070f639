package syvinor.cinematic_subtitles.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SfstBlocks {

    private static final String TIME_TOKEN =
            "(?:\\d{1,3}:\\d{1,2}(?::\\d{1,2})?(?:[.,]\\d{1,3})?|\\d+(?:[.,]\\d+)?)";

    private static final Pattern RANGE = Pattern.compile(
            "^\\s*\\[?(" + TIME_TOKEN + ")\\]?\\s*(?:-->|->|~|–|—|,|-|至|到)\\s*"
                    + "(?:\\[?(" + TIME_TOKEN + ")\\]?|-|\\?)?\\s*$"
    );

    private static final Pattern TYPE_PREFIX =
            Pattern.compile("^(?i:type)\\s*[:=]\\s*(.*)$");

    public static final class Block {
        public final String type;
        public final double startSeconds;
        public final double endSeconds;
        public final String text;
        /** Animation name; null when blank. */
        public final String animation;
        /**
         * Distinct, trimmed screen ids to bind; null when none were given.
         */
        public final java.util.List<String> screens;
        /** Font effect scheme name; null when blank. */
        public final String fontFx;
        public final boolean fxOnly;
        /**
         * Per-block position as an {x, y} pair; null when absent.
         */
        public final int[] pos;

        public Block(String type, double startSeconds, double endSeconds, String text) {
            this(type, startSeconds, endSeconds, text, null);
        }

        public Block(String type, double startSeconds, double endSeconds, String text, String animation) {
            this(type, startSeconds, endSeconds, text, animation, null, null);
        }

        public Block(String type, double startSeconds, double endSeconds, String text,
                     String animation, java.util.List<String> screens, String fontFx) {
            this(type, startSeconds, endSeconds, text, animation, screens, fontFx, false, null);
        }

        public Block(String type, double startSeconds, double endSeconds, String text,
                     String animation, java.util.List<String> screens, String fontFx, boolean fxOnly, int[] pos) {
            this.type = type;
            this.startSeconds = startSeconds;
            this.endSeconds = endSeconds;
            this.text = text == null ? "" : text;
            this.animation = animation == null || animation.isBlank() ? null : animation.trim();
            if (screens == null || screens.isEmpty()) {
                this.screens = null;
            } else {
                java.util.List<String> cleaned = new java.util.ArrayList<>();
                for (String s : screens) {
                    if (s != null && !s.isBlank() && !cleaned.contains(s.trim())) {
                        cleaned.add(s.trim());
                    }
                }
                this.screens = cleaned.isEmpty() ? null : java.util.List.copyOf(cleaned);
            }
            this.fontFx = fontFx == null || fontFx.isBlank() ? null : fontFx.trim();
            this.fxOnly = fxOnly;
            this.pos = pos == null || pos.length != 2 ? null : new int[]{pos[0], pos[1]};
        }
    }

    private SfstBlocks() {
    }

    public static List<Block> parse(String content) {
        List<Block> objs = parseObjects(content);
        return objs.isEmpty() ? parseLegacy(content) : objs;
    }

    /** Parse `{ ... }` field blocks; empty result means not the new format and fallback to legacy parsing. */
    private static List<Block> parseObjects(String content) {
        List<Block> out = new ArrayList<>();
        if (content == null || content.isEmpty()) {
            return out;
        }
        String text = content.startsWith("\uFEFF") ? content.substring(1) : content;
        String[] lines = text.split("\\r?\\n", -1);

        int i = 0;
        while (i < lines.length) {
            String s = lines[i].trim();
            if (!s.startsWith("{")) {
                i++;
                continue;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            // A field may follow the opening brace on the same line.
            String rest = s.substring(1).trim();
            if (!rest.isEmpty() && !rest.equals("}")) {
                processField(rest, fields);
                i++;
                while (i < lines.length) {
                    s = lines[i].trim();
                    if (s.startsWith("}")) {
                        i++;
                        break;
                    }
                    consumeFieldLine(lines[i], fields);
                    i++;
                }
            } else {
                i++;
                while (i < lines.length) {
                    s = lines[i].trim();
                    if (s.startsWith("}")) {
                        i++;
                        break;
                    }
                    consumeFieldLine(lines[i], fields);
                    i++;
                }
            }
            Block b = buildFromFields(fields);
            if (b != null) {
                out.add(b);
            }
        }
        return out;
    }

    private static void consumeFieldLine(String line, Map<String, String> fields) {
        String s = line == null ? "" : line.trim();
        if (s.isEmpty() || isComment(s) || s.equals("}")) {
            return;
        }
        processField(s, fields);
    }

    private static void processField(String s, Map<String, String> fields) {
        int sep = firstSeparator(s);
        if (sep <= 0) {
            return;
        }
        String key = s.substring(0, sep).trim().toLowerCase(Locale.ROOT);
        String val = s.substring(sep + 1).trim();
        if (key.isEmpty() || val.isEmpty()) {
            return;
        }
        if (key.equals("style") || key.equals("type")) {
            fields.put("style", unquote(val));
        } else if (key.equals("animation") || key.equals("anim")) {
            fields.put("animation", unquote(val));
        } else if (key.equals("timeline") || key.equals("time") || key.equals("range")) {
            fields.put("timeline", stripBrackets(val));
        } else if (key.equals("text") || key.equals("content")) {
            fields.put("text", unquote(val));
        } else if (key.equals("screen") || key.equals("screens") || key.equals("screen_bind")
                || key.equals("camera")) {
            fields.put("screens", stripBrackets(val));
        } else if (key.equals("fx") || key.equals("font_fx") || key.equals("fontfx") || key.equals("fx_effect")) {
            fields.put("fontfx", unquote(val));
        } else if (key.equals("fx_font") || key.equals("fxfont") || key.equals("fx_only")) {
            String fv = unquote(val).trim().toLowerCase(Locale.ROOT);
            fields.put("fx_font", Boolean.toString(fv.equals("true") || fv.equals("1")
                    || fv.equals("yes") || fv.equals("on")));
        } else if (key.equals("pos") || key.equals("position") || key.equals("pos_xy")) {
            fields.put("pos", stripBrackets(val));
        }
    }

    private static int firstSeparator(String s) {
        int c1 = s.indexOf(':');
        int c2 = s.indexOf('>');
        int c3 = s.indexOf('=');
        int best = -1;
        for (int cand : new int[]{c1, c2, c3}) {
            if (cand < 0) continue;
            if (best < 0 || cand < best) {
                best = cand;
            }
        }
        return best;
    }

    /** Strips surrounding double quotes and unescapes \" and \\ inside them; other values are only trimmed. */
    private static String unquote(String v) {
        String s = v == null ? "" : v.trim();
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            String inner = s.substring(1, s.length() - 1);
            return inner.replace("\\\\", "\u0000").replace("\\\"", "\"").replace("\u0000", "\\");
        }
        return s;
    }

    private static String stripBrackets(String v) {
        String s = v == null ? "" : v.trim();
        if (s.length() >= 2 && s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']') {
            return s.substring(1, s.length() - 1).trim();
        }
        return s;
    }

    private static Block buildFromFields(Map<String, String> fields) {
        String text = fields.get("text");
        if (text == null || text.isEmpty()) {
            return null;
        }
        String rawRange = fields.get("timeline");
        double start = -1.0D;
        double end = -1.0D;
        if (rawRange != null && !rawRange.isEmpty()) {
            Matcher m = RANGE.matcher(rawRange);
            if (m.matches()) {
                start = parseTime(m.group(1));
                end = m.group(2) == null ? -1.0D : parseTime(m.group(2));
            } else {
                start = parseTime(rawRange);
            }
        }
        if (start < 0.0D) {
            return null;
        }
        String style = fields.get("style");
        String anim = fields.get("animation");
        // screens: split on commas or semicolons (ASCII or full-width).
        String screensRaw = fields.get("screens");
        java.util.List<String> screens = null;
        if (screensRaw != null && !screensRaw.isBlank()) {
            screens = new java.util.ArrayList<>();
            for (String token : screensRaw.split("[,;，；]")) {
                if (!token.isBlank()) {
                    screens.add(unquote(token.trim()));
                }
            }
        }
        String fontFx = fields.get("fontfx");
        boolean fxOnly = Boolean.parseBoolean(fields.get("fx_font"));
        int[] pos = parsePos(fields.get("pos"));
        return new Block(style, start, end, text, anim, screens, fontFx, fxOnly, pos);
    }

    private static int[] parsePos(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String[] parts = raw.trim().split("[,;，；]");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new int[]{(int) Math.round(Double.parseDouble(parts[0].trim())),
                    (int) Math.round(Double.parseDouble(parts[1].trim()))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<Block> parseLegacy(String content) {
        List<Block> out = new ArrayList<>();
        if (content == null || content.isEmpty()) {
            return out;
        }
        String text = content.startsWith("\uFEFF") ? content.substring(1) : content;
        String[] lines = text.split("\\r?\\n", -1);

        List<Integer> anchors = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (isRangeLine(lines[i])) {
                anchors.add(i);
            }
        }
        if (anchors.isEmpty()) {
            return out;
        }

        for (int k = 0; k < anchors.size(); k++) {
            int anchor = anchors.get(k);
            Matcher m = range(lines[anchor]);
            if (!m.matches()) {
                continue;
            }
            double start = parseTime(m.group(1));
            double end = m.group(2) == null ? -1.0D : parseTime(m.group(2));
            if (start < 0.0D) {
                continue;
            }

            String type = null;
            int typeIndex = anchor - 1;
            if (typeIndex >= 0) {
                String candidate = lines[typeIndex].trim();
                if (!candidate.isEmpty() && !isComment(candidate) && !isRangeLine(lines[typeIndex])) {
                    type = stripTypePrefix(candidate);
                }
            }

            int contentStart = anchor + 1;
            int contentEnd = k + 1 < anchors.size() ? anchors.get(k + 1) - 2 : lines.length - 1;
            if (contentEnd < contentStart) {
                contentEnd = contentStart - 1;
            }

            List<String> body = new ArrayList<>();
            for (int j = contentStart; j <= contentEnd; j++) {
                if (isComment(lines[j].trim())) {
                    continue;
                }
                body.add(lines[j]);
            }

            int from = 0;
            int to = body.size();
            while (from < to && body.get(from).trim().isEmpty()) {
                from++;
            }
            while (to > from && body.get(to - 1).trim().isEmpty()) {
                to--;
            }

            String blockText = String.join("\n", body.subList(from, to));
            if (blockText.isEmpty()) {
                continue;
            }
            out.add(new Block(type, start, end, blockText));
        }
        return out;
    }

    private static boolean isComment(String trimmed) {
        return trimmed.startsWith("#") || trimmed.startsWith("//");
    }

    private static String stripTypePrefix(String s) {
        Matcher m = TYPE_PREFIX.matcher(s);
        String t = m.matches() ? m.group(1) : s;
        t = t.trim();
        if (t.isEmpty() || isComment(t) || isRangeLine(t)) {
            return null;
        }
        return t;
    }

    private static boolean isRangeLine(String line) {
        return line != null && range(line).matches();
    }

    private static Matcher range(String line) {
        return RANGE.matcher(line == null ? "" : line.trim());
    }

    public static double parseTime(String raw) {
        if (raw == null) return -1.0D;
        String s = raw.trim().replace(',', '.').replace("[", "").replace("]", "").trim();
        if (s.isEmpty() || s.equals("-") || s.equals("?")) return -1.0D;
        try {
            String[] parts = s.split(":");
            if (parts.length == 3) {
                return Long.parseLong(parts[0]) * 3600.0D + Long.parseLong(parts[1]) * 60.0D
                        + Double.parseDouble(parts[2]);
            }
            if (parts.length == 2) {
                return Long.parseLong(parts[0]) * 60.0D + Double.parseDouble(parts[1]);
            }
            if (parts.length == 1) {
                return Double.parseDouble(s);
            }
            return -1.0D;
        } catch (NumberFormatException e) {
            return -1.0D;
        }
    }
}
