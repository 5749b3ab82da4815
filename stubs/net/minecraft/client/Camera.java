/*
 * Stand-in for the game client's camera; the engine only passes it on to the groups.
 */
package net.minecraft.client;

public class Camera {
}
