// Stand-in for Fabric Loader's main entrypoint type, not Fabric's own.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
