/*
 * Stand-in for the game client's registry: values under identifiers, each with an int id in the
 * order registered, and tags that name sets of values.
 */
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

import org.jspecify.annotations.Nullable;

public class Registry<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();
    private final Map<TagKey, Set<T>> tags = new HashMap<>();

    public T register(final Identifier id, final T value) {
        this.ids.put(value, this.ids.size());
        this.keys.put(value, id);
        return value;
    }

    /**
     * -1 for a value that was never registered.
     */
    public int getId(final T value) {
        return this.ids.getOrDefault(value, -1);
    }

    @Nullable public Identifier getKey(final T value) {
        return this.keys.get(value);
    }

    public void bindTag(final TagKey tag, final T value) {
        this.tags.computeIfAbsent(tag, key -> new HashSet<>()).add(value);
    }

    public Holder wrapAsHolder(final T value) {
        return tag -> this.tags.getOrDefault(tag, Set.of()).contains(value);
    }
}
