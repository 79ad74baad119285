// Stand-in for the mod loader's API, not the real one: the "main" entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
