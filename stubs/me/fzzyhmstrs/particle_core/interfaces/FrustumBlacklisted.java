/*
 * Replacement for the particle tuning mod's interface that marks a particle for the frustum
 * blacklist.
 */
package me.fzzyhmstrs.particle_core.interfaces;

public interface FrustumBlacklisted {
    void particle_core_setBlacklisted();
}
