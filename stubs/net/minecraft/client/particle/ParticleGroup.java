/*
 * Stand-in for the game client's particle group: the live particles of one render type, ticked
 * together and extracted as one render state. An error in a particle's tick is reported wrapped in
 * a ReportedException. Takes the particle_core accessor that the engine's worker tick calls.
 */
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import me.fzzyhmstrs.particle_core.mixins.ParticleGroupAccessor;

import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;

public abstract class ParticleGroup<P extends Particle> implements ParticleGroupAccessor {
    protected final ParticleEngine engine;
    private final ParticleRenderType type;
    private final Queue<P> particles = new ArrayDeque<>();

    protected ParticleGroup(final ParticleEngine engine, final ParticleRenderType type) {
        this.engine = engine;
        this.type = type;
    }

    public void add(final P particle) {
        this.particles.add(particle);
    }

    public boolean isEmpty() {
        return this.particles.isEmpty();
    }

    public int size() {
        return this.particles.size();
    }

    public Collection<P> getAll() {
        return this.particles;
    }

    /**
     * Ticks every particle, then removes the dead ones and frees their limit slots.
     */
    public void tickParticles() {
        Iterator<P> iterator = this.particles.iterator();
        while (iterator.hasNext()) {
            P particle = iterator.next();
            this.tickParticle(particle);
            if (!particle.isAlive()) {
                particle.getParticleLimit().ifPresent(limit -> this.engine.updateCount(limit, -1));
                iterator.remove();
            }
        }
    }

    protected void tickParticle(final P particle) {
        try {
            particle.tick();
        } catch (Throwable t) {
            throw new ReportedException(t);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void callTickParticle(final Particle particle) {
        this.tickParticle((P) particle);
    }

    public ParticlesRenderState.Group extractRenderState(final Frustum frustum, final Camera camera, final float partialTickTime) {
        return new ParticlesRenderState.Group(this.type, List.copyOf(this.particles));
    }
}
