/*
 * Replacement for the mod API's accessor to the engine's render order: the live list, so a mod can
 * append its render type and have it extracted.
 */
package net.fabricmc.fabric.mixin.client.particle;

import java.util.List;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;

public interface ParticleEngineAccessor {
    @SuppressWarnings("unchecked")
    static List<ParticleRenderType> getParticleRenderTypes() {
        return ParticleEngine.getParticleRenderTypes$fabric_particles_v1_$md$d020b7$0();
    }
}
