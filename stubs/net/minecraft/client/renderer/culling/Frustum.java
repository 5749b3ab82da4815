/*
 * Stand-in for the game client's view frustum; the engine shares it and passes it on to the groups.
 */
package net.minecraft.client.renderer.culling;

public class Frustum {
}
