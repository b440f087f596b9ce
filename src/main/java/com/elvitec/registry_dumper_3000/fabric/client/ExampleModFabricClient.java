/*
 * Client-side Fabric entry point; its onInitializeClient method runs no code.
 */
package com.elvitec.registry_dumper_3000.fabric.client;

import net.fabricmc.api.ClientModInitializer;

public final class ExampleModFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
    	
    }
}
