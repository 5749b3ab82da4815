/*
 * Stand-in for the game client's group of ELDER_GUARDIANS particles.
 */
package net.minecraft.client.particle;

public class ElderGuardianParticleGroup extends ParticleGroup<Particle> {
    public ElderGuardianParticleGroup(final ParticleEngine engine) {
        super(engine, ParticleRenderType.ELDER_GUARDIANS);
    }
}
