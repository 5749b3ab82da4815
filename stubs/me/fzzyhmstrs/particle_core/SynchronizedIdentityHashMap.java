/*
 * Replacement for the particle tuning mod's synchronized identity map: an IdentityHashMap whose
 * operations lock on the map itself, the monitor that the engine's split tick also holds.
 */
package me.fzzyhmstrs.particle_core;

import java.util.IdentityHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class SynchronizedIdentityHashMap<K, V> extends IdentityHashMap<K, V> {
    public SynchronizedIdentityHashMap(final IdentityHashMap<K, V> map) {
        super(map);
    }

    @Override
    public synchronized V get(final Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V computeIfAbsent(final K key, final Function<? super K, ? extends V> mappingFunction) {
        return super.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public synchronized void forEach(final BiConsumer<? super K, ? super V> action) {
        super.forEach(action);
    }
}
