/*
 * Holds app-wide constants: a support contact address, stored-setting key names, and the ordered
 * map of interface languages offered to the user.
 */
package com.obtedor.screenrecorder.utils;

import java.util.LinkedHashMap;

public class MyConstants {
    public static final String ATT_EMAIL = "support@mail.example";
    public interface DATA_KEY {
        String LANGUAGE_KEY = "key_language";
        String IS_RATED = "is_rated";
    }

    /**
     * A LinkedHashMap keeps insertion order, so iterating it gives Auto first and then the
     * languages in the order written here. Keys are locale codes, with region variants in
     * Android's resource-qualifier form such as pt-rBr and zh-rTW. Values are each language's own
     * name for display. The double-brace initializer creates an anonymous subclass, and because
     * the field is public static it is one map shared by all readers.
     */
    public static LinkedHashMap<String, String> languageMaps = new LinkedHashMap<String, String>() {{
        put("", "Auto");
        put("ar", "العربية");
        put("bg", "Български");
        put("cs", "Čeština");
        put("da", "Dansk");
        put("de", "Deutsch");
        put("el", "Ελληνικά");
        put("en", "English");
        put("es", "Español (España)");
        put("fr", "Français");
        put("hi", "हिन्दी");
        put("hr", "Hrvatski");
        put("hu", "Magyar");
        put("id", "Bahasa Indonesia");
        put("it", "Italiano");
        put("iw", "עברית");
        put("ja", "日本語");
        put("ko", "한국어");
        put("ms", "Bahasa Melayu");
        put("nl", "Nederlands");
        put("pl", "Polski");
        put("pt", "Português");
        put("pt-rBr", "Português (Brasil)");
        put("ro", "Română");
        put("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439");
        put("sk", "Slovenský");
        put("sl", "Slovenski");
        put("sr", "Српски");
        put("th", "ไทย");
        put("tr", "Türkçe");
        put("tl", "Pilipino");
        put("uk", "Українська");
        put("vi", "Tiếng Việt");
        put("zh", "中文 (简体)");
        put("zh-rTW", "中文 (繁體)");
    }};
}
