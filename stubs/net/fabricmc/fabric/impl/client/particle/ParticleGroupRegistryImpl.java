/*
 * Replacement for the mod API's particle group registry: a mod registers, for its own render type,
 * the factory that builds that type's group for an engine.
 */
package net.fabricmc.fabric.impl.client.particle;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;

import org.jspecify.annotations.Nullable;

public final class ParticleGroupRegistryImpl {
    public static final ParticleGroupRegistryImpl INSTANCE = new ParticleGroupRegistryImpl();
    private final Map<ParticleRenderType, Function<ParticleEngine, ParticleGroup<?>>> factories = new IdentityHashMap<>();

    public void register(final ParticleRenderType type, final Function<ParticleEngine, ParticleGroup<?>> factory) {
        this.factories.put(type, factory);
    }

    @Nullable public Function<ParticleEngine, ParticleGroup<?>> getFactory(final ParticleRenderType type) {
        return this.factories.get(type);
    }
}
