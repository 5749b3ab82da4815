/*
 * Stand-in for the game client's registry holder: answers whether its value is in a tag.
 */
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder {
    boolean is(TagKey tag);
}
