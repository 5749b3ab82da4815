/*
 * Replacement for the extra video settings mod's options: the particle settings that the engine's
 * handler reads, a global switch and one switch per particle type.
 */
package me.flashyreese.mods.sodiumextra.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class SodiumExtraClientMod {
    private static final Options OPTIONS = new Options();

    public static Options options() {
        return OPTIONS;
    }

    public static final class Options {
        public final ParticleSettings particleSettings = new ParticleSettings();
    }

    public static final class ParticleSettings {
        public boolean particles = true;
        public final Map<Identifier, Boolean> otherMap = new HashMap<>();
    }
}
