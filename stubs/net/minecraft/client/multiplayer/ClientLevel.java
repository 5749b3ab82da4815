/*
 * Stand-in for the game client's level. The client sets the engine that particles spawned in this
 * level go to.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.client.particle.ParticleEngine;

public class ClientLevel {
    public ParticleEngine particleEngine;
}
