/*
 * Replacement for the mod loader's side marker (mod loader API, not served).
 */
package net.fabricmc.api;

public enum EnvType {
    CLIENT
}
