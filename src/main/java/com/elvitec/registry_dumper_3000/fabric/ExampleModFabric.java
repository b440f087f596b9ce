/*
 * Fabric's main entry point, which hands all startup work to ExampleMod.init when the loader
 * initializes the mod.
 */
package com.elvitec.registry_dumper_3000.fabric;

import com.elvitec.registry_dumper_3000.ExampleMod;

import net.fabricmc.api.ModInitializer;

public final class ExampleModFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        ExampleMod.init();
    }
}
