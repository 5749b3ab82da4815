/*
 * Replacement for the particle tuning mod's config: settings that can be changed at run time, read
 * by the engine's handlers from any thread, and the mod's logger.
 */
package me.fzzyhmstrs.particle_core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PcConfig {
    public static final PcConfig INSTANCE = new PcConfig();
    private final Impl impl = new Impl();
    private final Logger logger = LoggerFactory.getLogger("particle_core");

    public Impl getImpl() {
        return this.impl;
    }

    public Logger getLogger() {
        return this.logger;
    }

    public static final class Setting<T> {
        private volatile T value;

        Setting(final T value) {
            this.value = value;
        }

        public T get() {
            return this.value;
        }

        public void validateAndSet(final T value) {
            this.value = value;
        }
    }

    public static final class Impl {
        private final Setting<Boolean> disableParticles = new Setting<>(false);
        private final Setting<Boolean> asynchronousTicking = new Setting<>(false);
        private final Setting<Integer> maxParticlesPerSheet = new Setting<>(16384);
        public final Setting<Integer> particleViewDistance = new Setting<>(64);
        /**
         * Spawn chance in percent by type; a type not listed always spawns.
         */
        public final Map<ParticleType, Integer> spawnChances = new ConcurrentHashMap<>();
        public final Set<ParticleType> blacklistedParticles = ConcurrentHashMap.newKeySet();
        /**
         * The square of the view distance, as set up for the frame being extracted.
         */
        public volatile double particleViewDistanceSquared;

        public Setting<Boolean> getDisableParticles() {
            return this.disableParticles;
        }

        public Setting<Boolean> getAsynchronousTicking() {
            return this.asynchronousTicking;
        }

        public Setting<Integer> getMaxParticlesPerSheet() {
            return this.maxParticlesPerSheet;
        }

        public boolean shouldSpawnParticle(final ParticleType type) {
            int chance = this.spawnChances.getOrDefault(type, 100);
            return chance >= 100 || ThreadLocalRandom.current().nextInt(100) < chance;
        }

        public boolean shouldBlacklistParticle(final ParticleType type) {
            return this.blacklistedParticles.contains(type);
        }

        public void setupParticleViewDistance() {
            double distance = this.particleViewDistance.get();
            this.particleViewDistanceSquared = distance * distance;
        }
    }
}
