/*
 * Replacement for the particle tuning mod's interface that builds a particle past the engine's
 * filters.
 */
package me.fzzyhmstrs.particle_core.interfaces;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;

public interface ParticleCreator {
    Particle particle_core_createSafe(ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ);
}
