/*
 * Stand-in for the game client's start: plays the client's part around the particle engine. It
 * registers a few particle types with providers, creates the engine, spawns COUNT particles of TYPE,
 * ticks TICKS times, extracts and prints what the engine holds and what it handed on.
 * Arguments: TYPE COUNT TICKS, with TYPE one of flame, smoke, pickup (default: flame 10 1).
 */
package net.minecraft.client.main;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.ParticleResources;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public final class Main {
    private static final Map<String, ParticleType> TYPES = new HashMap<>();

    /**
     * Unlike the game's own entry point, which parses named launch options and opens the full
     * client, this one reads up to three positional arguments and only spawns, ticks and extracts
     * particles before printing the counts.
     */
    public static void main(final String[] args) {
        ParticleResources resources = new ParticleResources();
        register(resources, "flame", ParticleRenderType.SINGLE_QUADS, 20);
        register(resources, "smoke", ParticleRenderType.SINGLE_QUADS, 2);
        register(resources, "pickup", ParticleRenderType.ITEM_PICKUP, 3);
        ParticleType type = Objects.requireNonNull(TYPES.get(args.length > 0 ? args[0] : "flame"), "unknown particle type");
        int count = args.length > 1 ? Integer.parseInt(args[1]) : 10;
        int ticks = args.length > 2 ? Integer.parseInt(args[2]) : 1;

        ClientLevel level = new ClientLevel();
        ParticleEngine engine = new ParticleEngine(level, resources);
        level.particleEngine = engine;
        RandomSource random = RandomSource.create();
        for (int i = 0; i < count; ++i) {
            engine.createParticle(type, random.nextDouble(), random.nextDouble(), random.nextDouble(), 0.0, 0.0, 0.0);
        }
        for (int i = 0; i < ticks; ++i) {
            engine.tick();
        }
        ParticlesRenderState state = new ParticlesRenderState();
        engine.extract(state, new Frustum(), new Camera(), 0.0F);

        System.out.println("particles: " + engine.countParticles());
        for (ParticlesRenderState.Group group : state.groups) {
            System.out.println("extracted " + group.type().name() + ": " + group.particles().size());
        }
    }

    private static void register(final ParticleResources resources, final String name, final ParticleRenderType group, final int lifetime) {
        ParticleType type = BuiltInRegistries.PARTICLE_TYPE.register(Identifier.fromNamespaceAndPath("example", name), new ParticleType());
        TYPES.put(name, type);
        resources.register(type, (options, level, x, y, z, xa, ya, za, random) -> {
            Particle particle = new Particle(level, x, y, z);
            particle.group = group;
            particle.lifetime = lifetime;
            return particle;
        });
    }
}
