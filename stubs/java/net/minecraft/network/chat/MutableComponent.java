// Stand-in for Minecraft 1.20.1's MutableComponent: only what cinematic_subtitles calls.
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    /**
     * Only the s and %% conversions match, so others such as %d stay as plain text. The real
     * component rejects the whole template for them.
     */
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    private final String literal;
    private final String key;
    private final Object[] args;
    private Style style = Style.f_131099_;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** Sets the style; returns this component. */
    public MutableComponent m_130948_(Style style) {
        this.style = style;
        return this;
    }

    public Style style() {
        return style;
    }

    @Override
    public String getString() {
        return key == null ? literal : format(Language.m_128107_().m_6834_(key), args);
    }

    @Override
    public String toString() {
        return getString();
    }

    /** Fills %s (next argument), %N$s (argument N) and %% into a translation. */
    private static String format(String template, Object[] args) {
        StringBuilder out = new StringBuilder();
        Matcher matcher = ARGUMENT.matcher(template);
        int next = 0;
        int last = 0;
        while (matcher.find()) {
            out.append(template, last, matcher.start());
            last = matcher.end();
            if ("%".equals(matcher.group(2))) {
                out.append('%');
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            } else {
                // An out-of-range placeholder stays as written. In the real component, it makes
                // the whole translation show unfilled.
                out.append(matcher.group());
            }
        }
        return out.append(template.substring(last)).toString();
    }
}
