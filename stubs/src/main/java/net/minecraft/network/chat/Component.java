// Stand-in for the game, not the real one: chat and screen text. Translation keys resolve from the
// assets/<namespace>/lang/en_us.json files in the class path's folders (the key when missing).
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class Component {

    private static Map<String, String> language;
    private final StringBuilder text;

    private Component(String text) {
        this.text = new StringBuilder(text);
    }

    public static Component literal(String text) { return new Component(text); }
    public static Component empty() { return new Component(""); }

    /**
     * The text is resolved once, at creation, from en_us files alone, whereas the game's
     * translatable text is resolved against the current language when it is shown.
     */
    public static Component translatable(String key) {
        return new Component(language().getOrDefault(key, key));
    }

    public Component append(String more) {
        text.append(more);
        return this;
    }

    public String getString() { return text.toString(); }

    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        language = new HashMap<>();
        try {
            for (URL url : Collections.list(Component.class.getClassLoader().getResources("assets"))) {
                if (!url.getProtocol().equals("file")) continue;
                try (Stream<Path> namespaces = Files.list(Path.of(url.toURI()))) {
                    for (Path lang : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::exists).toList()) {
                        language.putAll(new Gson().<Map<String, String>>fromJson(Files.readString(lang),
                                new TypeToken<Map<String, String>>() {}.getType()));
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Could not load the language files: " + e);
        }
        return language;
    }
}
