/*
 * Stand-in for the game client's particle render state: collects, in the order added, what each
 * particle group hands to the renderer.
 */
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;

public class ParticlesRenderState {
    public final List<Group> groups = new ArrayList<>();

    public void add(final Group group) {
        this.groups.add(group);
    }

    /**
     * The particles of one group, as they stood when it was extracted.
     */
    public record Group(ParticleRenderType type, List<Particle> particles) {
    }
}
