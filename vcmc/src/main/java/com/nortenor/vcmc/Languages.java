package com.nortenor.vcmc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The languages a player can choose for the VCMC app and menus, in menu order. */
public final class Languages {

    /**
     * Order sets the menu order, and a chosen language is identified by its index here. Index 0
     * must stay English because indexOf falls back to 0.
     */
    public static final String[] codes = {
            "en", "id", "ms", "vi", "ko", "ar", "tr", "ru", "uk", "es", "pt", "fr", "de", "th", "tl"
    };

    /** Native names, parallel to {@link #codes}. */
    public static final List<String> labels = Collections.unmodifiableList(Arrays.asList(
            "English", "Bahasa Indonesia", "Bahasa Melayu", "Tiếng Việt", "한국어", "العربية", "Türkçe",
            "Русский", "Українська", "Español", "Português", "Français", "Deutsch", "ไทย", "Filipino"));

    private Languages() {}

    /** Index of a language code; unknown codes map to English (index 0), the fallback language. */
    public static int indexOf(String code) {
        for (int i = 0; i < codes.length; i++) {
            // Matching ignores case. A null code matches nothing and so ends in the fallback.
            if (codes[i].equalsIgnoreCase(code)) return i;
        }
        return 0;
    }

    /** The native name of a language code, or the code itself when it is not in the list. */
    public static String displayName(String code) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equalsIgnoreCase(code)) return labels.get(i);
        }
        return code;
    }
}
