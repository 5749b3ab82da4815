/*
 * Stand-in for the game client's particle type. A type without options of its own is its own
 * options.
 */
package net.minecraft.core.particles;

public class ParticleType implements ParticleOptions {
    @Override
    public ParticleType getType() {
        return this;
    }
}
