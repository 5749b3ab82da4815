/*
 * Stand-in for the game client's group of quad particles, made for any render type without a
 * group of its own.
 */
package net.minecraft.client.particle;

public class QuadParticleGroup extends ParticleGroup<Particle> {
    public QuadParticleGroup(final ParticleEngine engine, final ParticleRenderType type) {
        super(engine, type);
    }
}
