// Stand-in for the mod loader, not the real one: the host launches it with its run folder, and it
// creates the entrypoints that the fabric.mod.json files on the class path name.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {

    private static FabricLoader instance;
    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader launch(Path gameDir) {
        instance = new FabricLoader(gameDir.toAbsolutePath());
        return instance;
    }

    public static FabricLoader getInstance() { return instance; }

    public Path getGameDir() { return gameDir; }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                    JsonArray list = entrypoints == null ? null : entrypoints.getAsJsonArray(key);
                    if (list == null) continue;
                    for (JsonElement name : list) {
                        // Only plain class names work here; Fabric also takes entries as objects
                        // with a value and an adapter, and Class::member references.
                        result.add(type.cast(Class.forName(name.getAsString()).getConstructor().newInstance()));
                    }
                }
            }
        } catch (Exception e) {
            // Fabric throws its own EntrypointException instead.
            throw new RuntimeException("Could not create the " + key + " entrypoints", e);
        }
        return result;
    }
}
