/*
 * Replacement for the mixin library's MixinMerged marker. The served one has no sessionId and may
 * not be written in source, only added by the mixin transformer; this one takes the engine's
 * merged-method annotations as they stand. It comes before the library's on the class path.
 */
package org.spongepowered.asm.mixin.transformer.meta;

public @interface MixinMerged {
    String mixin();

    int priority();

    String sessionId();
}
