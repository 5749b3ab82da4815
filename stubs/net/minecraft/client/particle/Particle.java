/*
 * Stand-in for the game client's particle: a position, an age that tick raises until the particle
 * dies at the end of its lifetime, a render type and an optional limit. It takes the frustum
 * blacklist flag that the engine's particle_core handler sets.
 */
package net.minecraft.client.particle;

import java.util.Optional;

import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleLimit;

import org.jspecify.annotations.Nullable;

public class Particle implements FrustumBlacklisted {
    protected final ClientLevel level;
    public final double x;
    public final double y;
    public final double z;
    public int age;
    public int lifetime = 20;
    public ParticleRenderType group = ParticleRenderType.SINGLE_QUADS;
    @Nullable public ParticleLimit limit;
    public boolean blacklisted;

    public Particle(final ClientLevel level, final double x, final double y, final double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() {
        ++this.age;
    }

    public boolean isAlive() {
        return this.age < this.lifetime;
    }

    public ParticleRenderType getGroup() {
        return this.group;
    }

    public Optional<ParticleLimit> getParticleLimit() {
        return Optional.ofNullable(this.limit);
    }

    @Override
    public void particle_core_setBlacklisted() {
        this.blacklisted = true;
    }
}
