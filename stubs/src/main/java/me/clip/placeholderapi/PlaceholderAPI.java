// Stand-in for PlaceholderAPI (me.clip:placeholderapi): not served by any registry here. Only what VCMC
// calls and what resolving a placeholder needs; the stand-in PlaceholderAPI plug-in (standin.papi) keeps the expansions.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import standin.papi.PlaceholderApiStandIn;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

    private PlaceholderAPI() {
    }

    /** Replaces each %identifier_params% that a registered expansion answers; others stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderApiStandIn papi = PlaceholderApiStandIn.current();
        if (papi == null || text == null) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = papi.expansion(m.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
