/*
 * Stand-in for the game client's tracking emitter: for each tick of its life it spawns particles
 * of its options around the entity, wherever the entity now is, through the level's engine.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class TrackingEmitter extends Particle {
    public static final int PARTICLES_PER_TICK = 16;
    private final Entity entity;
    private final ParticleOptions options;
    private final RandomSource random = RandomSource.create();

    public TrackingEmitter(final ClientLevel level, final Entity entity, final ParticleOptions options) {
        this(level, entity, options, 3);
    }

    public TrackingEmitter(final ClientLevel level, final Entity entity, final ParticleOptions options, final int lifeTime) {
        super(level, entity.x, entity.y, entity.z);
        this.entity = entity;
        this.options = options;
        this.lifetime = lifeTime;
    }

    @Override
    public void tick() {
        for (int i = 0; i < PARTICLES_PER_TICK; ++i) {
            double xa = this.random.nextDouble() * 2.0 - 1.0;
            double ya = this.random.nextDouble() * 2.0 - 1.0;
            double za = this.random.nextDouble() * 2.0 - 1.0;
            this.level.particleEngine.createParticle(this.options, this.entity.x + xa, this.entity.y + ya, this.entity.z + za, xa, ya + 0.2, za);
        }
        super.tick();
    }
}
