// Stand-in for the Paper server (Paper is not served by any registry here): turns what a player is shown into the plain text a console line or a test reads.
package standin.paper;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

final class Text {
    private Text() {
    }

    static String plain(String legacy) {
        return legacy == null ? "" : legacy.replaceAll("§[0-9a-fk-orA-FK-ORxX]", "");
    }

    static String plain(Component component) {
        return component == null ? "" : plain(LegacyComponentSerializer.legacySection().serialize(component));
    }
}
