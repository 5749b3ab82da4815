/*
 * Replacement for the particle tuning mod's accessor to a group's per-particle tick.
 */
package me.fzzyhmstrs.particle_core.mixins;

import net.minecraft.client.particle.Particle;

public interface ParticleGroupAccessor {
    void callTickParticle(Particle particle);
}
