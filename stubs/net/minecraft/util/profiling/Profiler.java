/*
 * Stand-in for the game client's profiler: a stack of the named sections now open.
 */
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Profiler {
    private static final Profiler INSTANCE = new Profiler();
    public final Deque<String> sections = new ArrayDeque<>();

    public static Profiler get() {
        return INSTANCE;
    }

    public void push(final String name) {
        this.sections.push(name);
    }

    public void pop() {
        this.sections.pop();
    }
}
