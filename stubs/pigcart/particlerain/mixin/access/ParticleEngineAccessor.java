/*
 * Replacement for the weather particle mod's accessor: a public way to clear the engine.
 */
package pigcart.particlerain.mixin.access;

public interface ParticleEngineAccessor {
    void callClearParticles();
}
