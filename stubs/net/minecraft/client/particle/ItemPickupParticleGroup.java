/*
 * Stand-in for the game client's group of ITEM_PICKUP particles.
 */
package net.minecraft.client.particle;

public class ItemPickupParticleGroup extends ParticleGroup<Particle> {
    public ItemPickupParticleGroup(final ParticleEngine engine) {
        super(engine, ParticleRenderType.ITEM_PICKUP);
    }
}
