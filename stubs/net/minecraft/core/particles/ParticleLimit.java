/*
 * Stand-in for the game client's particle limit: at most limit live particles share it.
 */
package net.minecraft.core.particles;

public record ParticleLimit(int limit) {
}
