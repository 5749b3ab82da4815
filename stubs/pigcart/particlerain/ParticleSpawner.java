/*
 * Replacement for the weather particle mod's spawner: only its count of the particles it spawned.
 */
package pigcart.particlerain;

public final class ParticleSpawner {
    public static int particleCount;
}
