/*
 * Stand-in for the game client's tag key: a tag's identifier within one registry.
 */
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey(Identifier registry, Identifier location) {
    public static TagKey create(final Identifier registry, final Identifier location) {
        return new TagKey(registry, location);
    }
}
