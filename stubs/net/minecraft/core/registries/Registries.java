/*
 * Stand-in for the game client's registry names, which tags are made against.
 */
package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;

public final class Registries {
    public static final Identifier PARTICLE_TYPE = Identifier.fromNamespaceAndPath("registry", "particle_type");
}
