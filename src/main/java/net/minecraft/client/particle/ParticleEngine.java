/*
 * Manages the client's live particles. createParticle runs two filtering handlers, makeParticle
 * looks up a provider, and add checks per-limit counts and queues the particle under a shared
 * lock; a later handler flags particles for frustum blacklisting. tick clears the per-tick light
 * cache and ticks the groups, either through a plain forEach or, when PcConfig enables
 * asynchronous ticking, by sending groups above a size threshold to worker threads. It then ticks
 * tracking emitters and drains the add queue into groups built lazily per render type. Particle
 * classes that fail off-thread are remembered in a static set and ticked on the finalizing thread.
 * extract walks RENDER_ORDER, a static list replaced with a mutable copy at class load so other
 * code can extend it.
 */
package net.minecraft.client.particle;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperationRuntime;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;
import me.fzzyhmstrs.particle_core.SynchronizedIdentityHashMap;
import me.fzzyhmstrs.particle_core.interfaces.CachedLightProvider;
import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;
import me.fzzyhmstrs.particle_core.interfaces.FrustumProvider;
import me.fzzyhmstrs.particle_core.interfaces.ParticleCreator;
import me.fzzyhmstrs.particle_core.interfaces.TickResult;
import me.fzzyhmstrs.particle_core.mixins.ParticleGroupAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Debug;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

import pigcart.particlerain.ParticleSpawner;

/**
 * Implements several accessor and provider interfaces whose methods below expose the light cache,
 * a creation path without filters, the shared frustum, the render order list and clearParticles.
 */
@Environment(EnvType.CLIENT)
@Debug(export = true)
public class ParticleEngine implements ParticleEngineAccessor, CachedLightProvider, ParticleCreator, FrustumProvider, pigcart.particlerain.mixin.access.ParticleEngineAccessor {
    /**
     * Static, so every engine instance serializes its queue adds on the same monitor; see
     * synchronizeParticleAdds.
     */
    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private static final Object lock = new Object();
    /**
     * Types handed to the render state by extract, in this order; a group whose type is missing
     * here is still ticked but not extracted. Not final, so the static initializer can swap in a
     * mutable list.
     */
    @Final
    private static List<ParticleRenderType> RENDER_ORDER = List.of(
        ParticleRenderType.SINGLE_QUADS, ParticleRenderType.ITEM_PICKUP, ParticleRenderType.ELDER_GUARDIANS
    );
    protected ClientLevel level;
    /**
     * One group per render type, created on first use in tick through computeIfAbsent. The
     * identity map is wrapped by setupSynchronizedParticleMap, and keys match by reference, not
     * equals.
     */
    @Final
    private final Map<ParticleRenderType, ParticleGroup<?>> particles = this.wrapOperation$ehd000$particle_core$setupSynchronizedParticleMap(ParticleEngine::mixinextras$bridge$newIdentityHashMap$44);
    private final Queue<TrackingEmitter> trackingEmitters = Queues.newArrayDeque();
    /**
     * Particles waiting to join a group; add only enqueues, so a particle created mid-tick is
     * placed at the end of tick and first ticked on the next call.
     */
    private final Queue<Particle> particlesToAdd = Queues.newArrayDeque();
    /**
     * Live count per ParticleLimit, incremented when a limited particle is queued and decremented
     * in finalizeParticles when such a particle dies. Missing keys read as 0.
     */
    private final Object2IntOpenHashMap<ParticleLimit> trackedParticleCounts = new Object2IntOpenHashMap<>();
    public final ParticleResources resourceManager;
    private final RandomSource random = RandomSource.create();

    /**
     * Light values cached for the current tick, replaced rather than cleared at the start of every
     * tick. Volatile, so a thread reading the field after the swap sees the new map.
     */
    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private volatile ConcurrentHashMap cachedLightMap = new ConcurrentHashMap(64, 0.75F);

    public ParticleEngine(final ClientLevel level, final ParticleResources resourceManager) {
        this.level = level;
        this.resourceManager = resourceManager;
    }

    /**
     * Emitters queued here are ticked in tick until isAlive turns false, then dropped.
     */
    public void createTrackingEmitter(final Entity entity, final ParticleOptions particle) {
        this.trackingEmitters.add(new TrackingEmitter(this.level, entity, particle));
    }

    /**
     * Same as the overload above, but the emitter receives an explicit lifeTime.
     */
    public void createTrackingEmitter(final Entity entity, final ParticleOptions particle, final int lifeTime) {
        this.trackingEmitters.add(new TrackingEmitter(this.level, entity, particle, lifeTime));
    }

    /**
     * Returns null when a handler drops the request or no provider exists. A non-null particle is
     * returned even when add rejects it because its limit is full.
     */
    @Nullable public Particle createParticle(final ParticleOptions options, final double x, final double y, final double z, final double xa, final double ya, final double za) {
        CallbackInfoReturnable info = new CallbackInfoReturnable("createParticle", true);
        // Setting a return value on a cancellable CallbackInfoReturnable cancels it, so a null set
        // here ends creation before any provider runs.
        this.handler$ehh000$particle_core$excludeAndChanceParticles(options, x, y, z, xa, ya, za, info);
        if (info.isCancelled()) {
            return (Particle) info.getReturnValue();
        } else {
            info = new CallbackInfoReturnable("createParticle", true);
            // Second gate, driven by the client particle settings; reached only if the first
            // handler let the options through.
            this.handler$fbl000$sodium_extra$addParticle(options, x, y, z, xa, ya, za, info);
            if (info.isCancelled()) {
                return (Particle) info.getReturnValue();
            } else {
                Particle particle = this.makeParticle(options, x, y, z, xa, ya, za);
                if (particle != null) {
                    this.add(particle);
                    // Not cancellable; it only carries the new particle so the handler can read
                    // it.
                    CallbackInfoReturnable info2 = new CallbackInfoReturnable("createParticle", false, particle);
                    // Blacklisting runs after add, so the particle is flagged before tick moves it
                    // into a group.
                    this.handler$ehf000$particle_core$setupBlacklistForParticle(options, x, y, z, xa, ya, za, info2);
                    return particle;
                } else {
                    info = null;
                    // The null return value carried here makes the blacklist handler return
                    // without acting.
                    info = new CallbackInfoReturnable("createParticle", false, info);
                    this.handler$ehf000$particle_core$setupBlacklistForParticle(options, x, y, z, xa, ya, za, info);
                    return null;
                }
            }
        }
    }

    @Nullable private <T extends ParticleOptions> Particle makeParticle(final T options, final double x, final double y, final double z, final double xa, final double ya, final double za) {
        // Providers are keyed by the numeric registry id of the particle type, not by the type
        // object.
        ParticleProvider<T> provider = (ParticleProvider<T>)this.resourceManager.getProviders().get(BuiltInRegistries.PARTICLE_TYPE.getId(options.getType()));
        // A type with no registered provider yields null rather than an error.
        return provider == null ? null : provider.createParticle(options, this.level, x, y, z, xa, ya, za, this.random);
    }

    public synchronized void add(final Particle p) {
        Optional<ParticleLimit> limit = p.getParticleLimit();
        // A limited particle is queued only while its limit has room; with a limit of 2 and a
        // count of 2 it is dropped and the count stays 2. Unlimited particles are always queued.
        if (limit.isPresent()) {
            if (this.hasSpaceInParticleLimit(limit.get())) {
                // Both queue paths go through the lock-holding wrapper, and the bridge performs
                // the actual Queue.add.
                this.wrapOperation$ehd000$particle_core$synchronizeParticleAdds(this.particlesToAdd, p, ParticleEngine::mixinextras$bridge$add$45);
                // Counted at queue time, so particles still waiting in particlesToAdd already
                // occupy their limit.
                this.updateCount(limit.get(), 1);
            }
        } else {
            this.wrapOperation$ehd000$particle_core$synchronizeParticleAdds(this.particlesToAdd, p, ParticleEngine::mixinextras$bridge$add$46);
        }
    }

    public void tick() {
        // Runs first, so light values cached during the previous tick are not reused.
        this.handler$ehe000$particle_core$clearCache(null);
        // Used only when the forEach below runs in its plain form; each group gets a profiler
        // section named after its render type.
        BiConsumer<ParticleRenderType, ParticleGroup<?>> tickGroup = (type, group) -> {
            Profiler.get().push(type.name());
            group.tickParticles();
            Profiler.get().pop();
        };
        // The wrapper picks between a plain forEach over the group map and the split parallel
        // tick, based on the asynchronous ticking setting.
        this.wrapOperation$ehd000$particle_core$asyncParticleTicking(this.particles, tickGroup, ParticleEngine::mixinextras$bridge$forEach$47);
        if (!this.trackingEmitters.isEmpty()) {
            // Dead emitters are collected and removed after the loop, because removing from the
            // ArrayDeque while iterating it would make the iterator throw
            // ConcurrentModificationException.
            List<TrackingEmitter> removed = Lists.newArrayList();

            for (TrackingEmitter emitter : this.trackingEmitters) {
                emitter.tick();
                if (!emitter.isAlive()) {
                    removed.add(emitter);
                }
            }

            this.trackingEmitters.removeAll(removed);
        }

        if (!this.particlesToAdd.isEmpty()) {
            Particle particle;
            // Draining happens after ticking, so a particle added during this tick joins its group
            // without being ticked until the next call. The group for a render type is built on
            // its first particle.
            while((particle = this.particlesToAdd.poll()) != null) {
                ((ParticleGroup)this.particles.computeIfAbsent(particle.getGroup(), this::createParticleGroup)).add(particle);
            }
        }

    }

    /**
     * Item pickup, elder guardian and no-render types get dedicated groups. Any other type,
     * SINGLE_QUADS included, first asks a registered factory and otherwise falls back to a
     * QuadParticleGroup.
     */
    private ParticleGroup<?> createParticleGroup(final ParticleRenderType type) {
        if (type == ParticleRenderType.ITEM_PICKUP) {
            return new ItemPickupParticleGroup(this);
        } else if (type == ParticleRenderType.ELDER_GUARDIANS) {
            return new ElderGuardianParticleGroup(this);
        } else if (type == ParticleRenderType.NO_RENDER) {
            return new NoRenderParticleGroup(this);
        } else {
            CallbackInfoReturnable info = new CallbackInfoReturnable("createParticleGroup", true);
            // Cancels with the factory's group only when a factory is registered for this type.
            this.handler$caf000$fabric_particles_v1$createParticleGroup(type, info);
            if (info.isCancelled()) {
                return (ParticleGroup)info.getReturnValue();
            } else {
                return new QuadParticleGroup(this, type);
            }
        }
    }

    protected synchronized void updateCount(final ParticleLimit limit, final int change) {
        // addTo adds the change to the stored count, starting from 0 for a new key; a negative
        // change decrements.
        this.trackedParticleCounts.addTo(limit, change);
    }

    public void extract(final ParticlesRenderState particlesRenderState, final Frustum frustum, final Camera camera, final float partialTickTime) {
        CallbackInfo callbackInfo = new CallbackInfo("extract", true);
        this.handler$zce000$badoptimizations$onRender(callbackInfo);
        if (callbackInfo.isCancelled()) {
            return;
        }
        // Applies the configured particle view distance before any group builds its render state.
        this.handler$ehg000$particle_core$setupViewDistance(particlesRenderState, frustum, camera, partialTickTime, null);

        for(ParticleRenderType particleType : RENDER_ORDER) {
            ParticleGroup<?> particles = this.particles.get(particleType);
            // Absent or empty groups add nothing to the render state.
            if (particles != null && !particles.isEmpty()) {
                particlesRenderState.add(particles.extractRenderState(frustum, camera, partialTickTime));
            }
        }

    }

    /**
     * Switching levels drops every grouped particle, queued particle and emitter and resets the
     * limit counts, so nothing from the old level survives.
     */
    public void setLevel(@Nullable final ClientLevel level) {
        this.level = level;
        this.clearParticles();
        this.trackingEmitters.clear();
    }

    /**
     * Counts only particles already in groups; those still in particlesToAdd are left out.
     */
    public String countParticles() {
        return String.valueOf(this.particles.values().stream().mapToInt(ParticleGroup::size).sum());
    }

    private boolean hasSpaceInParticleLimit(final ParticleLimit limit) {
        // A limit of 3 allows adds while the count is 0, 1 or 2.
        return this.trackedParticleCounts.getInt(limit) < limit.limit();
    }

    public void clearParticles() {
        // Resets ParticleSpawner.particleCount to 0 alongside the engine's own clearing.
        this.handler$eid000$particlerain$clearParticles(null);
        this.particles.clear();
        this.particlesToAdd.clear();
        this.trackingEmitters.clear();
        this.trackedParticleCounts.clear();
    }

    // Replaces the immutable render order with a mutable copy
    static {
        // Runs once at class load, before any engine reads RENDER_ORDER.
        handler$caf000$fabric_particles_v1$classInit(null);
    }

    @MixinMerged(mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private static void handler$caf000$fabric_particles_v1$classInit(CallbackInfo ci) {
        // Copying into an ArrayList lets code that holds the list returned by the accessor add
        // further render types to the extraction order.
        RENDER_ORDER = new ArrayList<>(RENDER_ORDER);
    }

    @MixinMerged(mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private void handler$caf000$fabric_particles_v1$createParticleGroup(final ParticleRenderType type, final CallbackInfoReturnable<ParticleGroup<?>> callbackInfo) {
        // Looks up a factory for this exact render type. A null factory leaves the callback
        // untouched, so the default group is built.
        Function factory = ParticleGroupRegistryImpl.INSTANCE.getFactory(type);
        if (factory != null) {
            callbackInfo.setReturnValue((ParticleGroup) factory.apply(this));
        }

    }

    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    public ConcurrentHashMap particle_core_getCache() {
        // Hands out the current map; after the next tick's clearCache the field points at a new
        // map, and this reference is no longer the one in use.
        return this.cachedLightMap;
    }

    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private void handler$ehe000$particle_core$clearCache(final CallbackInfo ci) {
        int size = this.cachedLightMap.size();
        // The previous size becomes the new initial capacity; 100 entries cached last tick give a
        // map sized for about 100 this tick, which avoids regrowth when the load is steady.
        this.cachedLightMap = new ConcurrentHashMap(size, 0.75F);
    }

    /**
     * Builds a particle without the filtering handlers, without add and without limit counting;
     * the caller must add the result itself if it should appear.
     */
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCreatorMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    public Particle particle_core_createSafe(final ParticleOptions parameters, final double x, final double y, final double z, final double velocityX, final double velocityY, final double velocityZ) {
        return this.particle_core_makeParticle(parameters, x, y, z, velocityX, velocityY, velocityZ);
    }

    /**
     * Exposes the private makeParticle, which returns null when the type has no provider.
     */
    @Invoker("makeParticle")
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCreatorMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    public Particle particle_core_makeParticle(ParticleOptions options, double x, double y, double z, double xa, double ya, double za) {
        return this.makeParticle(options, x, y, z, xa, ya, za);
    }

    /**
     * Static, so one frustum is shared by every engine instance; null until
     * particle_core_setFrustum is first called.
     */
    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private static Frustum cachedFrustum;

    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    public void particle_core_setFrustum(final Frustum frustum) {
        cachedFrustum = frustum;
    }

    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    public Frustum particle_core_getFrustum() {
        return cachedFrustum;
    }

    /**
     * Checks the particle's type against the blacklist setting and marks the particle if it is
     * listed. The cast requires every Particle to implement FrustumBlacklisted.
     */
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private void handler$ehf000$particle_core$setupBlacklistForParticle(final ParticleOptions parameters, final double x, final double y, final double z, final double velocityX, final double velocityY, final double velocityZ, final CallbackInfoReturnable<Particle> cir) {
        Particle particle = cir.getReturnValue();
        if (particle != null) {
            if (PcConfig.INSTANCE.getImpl().shouldBlacklistParticle(parameters.getType())) {
                ((FrustumBlacklisted)particle).particle_core_setBlacklisted();
            }

        }
    }

    /**
     * Particle types in the particle_core:excluded_particles tag are always dropped by
     * excludeAndChanceParticles.
     */
    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineTypeMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private final TagKey tag = TagKey.create(Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("particle_core", "excluded_particles"));

    /**
     * Three independent checks, any of which sets null and so cancels creation: a global disable
     * setting, membership in the exclusion tag, and a per-type spawn decision from PcConfig.
     */
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineTypeMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private void handler$ehh000$particle_core$excludeAndChanceParticles(final ParticleOptions parameters, final double x, final double y, final double z, final double velocityX, final double velocityY, final double velocityZ, final CallbackInfoReturnable<Particle> cir) {
        if (PcConfig.INSTANCE.getImpl().getDisableParticles().get()) {
            cir.setReturnValue(null);
        }

        if (BuiltInRegistries.PARTICLE_TYPE.wrapAsHolder(parameters.getType()).is(this.tag)) {
            cir.setReturnValue(null);
        }

        if (!PcConfig.INSTANCE.getImpl().shouldSpawnParticle(parameters.getType())) {
            cir.setReturnValue(null);
        }

    }

    /**
     * Keeps ParticleSpawner.particleCount at 0 whenever the engine empties, so that counter
     * matches the cleared engine.
     */
    @MixinMerged(mixin = "pigcart.particlerain.mixin.render.ParticleEngineMixin", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    public void handler$eid000$particlerain$clearParticles(final CallbackInfo ci) {
        ParticleSpawner.particleCount = 0;
    }

    /**
     * With particles switched off globally every creation is cancelled; otherwise the type is
     * checked in a per-type map.
     */
    @MixinMerged(mixin = "me.flashyreese.mods.sodiumextra.mixin.particle.MixinParticleEngine", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    public void handler$fbl000$sodium_extra$addParticle(final ParticleOptions particleOptions, final double x, final double y, final double z, final double xa, final double ya, final double za, final CallbackInfoReturnable<Particle> cir) {
        if (SodiumExtraClientMod.options().particleSettings.particles) {
            Identifier particleTypeId = BuiltInRegistries.PARTICLE_TYPE.getKey(particleOptions.getType());
            // A type not yet in the map is stored as enabled, so an unseen type spawns by default
            // and appears in the map afterwards.
            if (!SodiumExtraClientMod.options().particleSettings.otherMap.computeIfAbsent(particleTypeId, (k) -> {
                return true;
            })) {
                cir.setReturnValue(null);
            }
        } else {
            cir.setReturnValue(null);
        }

    }

    /**
     * Cancels its callback when no group has been created yet; a map that holds only empty groups
     * does not count as empty.
     */
    @MixinMerged(mixin = "me.thosea.badoptimizations.mixin.MixinParticleManager", priority = 1200, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private void handler$zce000$badoptimizations$onRender(final CallbackInfo ci) {
        if (this.particles.isEmpty()) {
            ci.cancel();
        }

    }

    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private IdentityHashMap wrapOperation$ehd000$particle_core$setupSynchronizedParticleMap(final Operation<IdentityHashMap<?, ?>> original) {
        // The plain identity map from the bridge is wrapped in SynchronizedIdentityHashMap; the
        // split tick also locks on this map through synchronized(this.particles).
        return new SynchronizedIdentityHashMap(original.call());
    }

    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private boolean wrapOperation$ehd000$particle_core$synchronizeParticleAdds(final Queue instance, final Object e, final Operation<Boolean> original) {
        // Holding the static lock while adding keeps adds from different threads from interleaving
        // inside the ArrayDeque.
        synchronized(lock) {
            return original.call(instance, e);
        }
    }

    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private void wrapOperation$ehd000$particle_core$asyncParticleTicking(final Map instance, final BiConsumer tickGroup, final Operation<Void> original) {
        // With asynchronous ticking off, this is exactly the forEach with tickGroup.
        if (!PcConfig.INSTANCE.getImpl().getAsynchronousTicking().get()) {
            original.call(instance, tickGroup);
        } else {
            try {
                Set<Map.Entry<ParticleRenderType, ParticleGroup<?>>> entries = this.particles.entrySet();

                // Holds the group map's monitor for the whole split tick.
                synchronized(this.particles) {
                    List<CompletableFuture<TickResult.Results>> futures = new ArrayList(entries.size());
                    // Groups larger than 35% of the per-sheet maximum go to workers. With a
                    // maximum of 10000 the threshold is 3500, so a group of 4000 is ticked on a
                    // worker and one of 3000 on this thread.
                    float threshold = PcConfig.INSTANCE.getImpl().getMaxParticlesPerSheet().get() * 0.35F;
                    Iterator iterator = entries.iterator();

                    // Large groups are ticked in parallel, the rest on this thread
                    while(iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        // A profiler section is pushed for every group here and popped after that
                        // group's synchronous tick or after its results are finalized.
                        Profiler.get().push(((ParticleRenderType)entry.getKey()).toString());
                        if (!((ParticleGroup)entry.getValue()).isEmpty() && threshold < ((ParticleGroup)entry.getValue()).size()) {
                            // supplyAsync without an executor runs on the common ForkJoinPool; the
                            // lambda captures this entry to reach its group.
                            futures.add(CompletableFuture.supplyAsync(() -> {
                                return this.asyncTickParticles((ParticleGroup)entry.getValue());
                            }));
                        }
                    }

                    iterator = entries.iterator();

                    while(iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        // The exact complement of the first loop's condition, so each group is
                        // ticked by one of the two paths.
                        if (((ParticleGroup)entry.getValue()).isEmpty() || threshold >= ((ParticleGroup)entry.getValue()).size()) {
                            this.syncTickParticles((ParticleGroup)entry.getValue());
                            Profiler.get().pop();
                        }
                    }

                    // Waits for every worker group before finalizing. If any worker threw, join
                    // throws, and the catch below turns asynchronous ticking off.
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                    iterator = futures.iterator();

                    while(iterator.hasNext()) {
                        CompletableFuture<TickResult.Results> future = (CompletableFuture)iterator.next();
                        // Finalization runs on this thread, so deferred particles are ticked here
                        // and dead particles are removed.
                        this.finalizeParticles(future.join());
                        Profiler.get().pop();
                    }

                }
            } catch (Exception e) {
                PcConfig.INSTANCE.getLogger().error("Asynchronous particle ticking may have encountered a concurrency problem; disabling", e);
                // With the setting false, every later tick takes the plain forEach path.
                PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet(false);
            }

        }
    }

    /**
     * Ticks a small or empty group on the calling thread through the group's own tickParticles.
     */
    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private void syncTickParticles(final ParticleGroup particles) {
        particles.tickParticles();
    }

    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private TickResult.Results asyncTickParticles(final ParticleGroup particleCollection) {
        // Uses the group's per-particle tick instead of its tickParticles loop, so dead particles
        // are removed later by finalizeParticles rather than here.
        Consumer<Particle> tick = ((ParticleGroupAccessor)particleCollection)::callTickParticle;
        // Particles are ticked in a parallel stream inside the worker task; toList keeps one
        // result per particle in encounter order.
        List<TickResult> results = particleCollection.getAll().parallelStream().map((p) -> {
            return this.tickParticleSafe(tick, (Particle) p);
        }).toList();
        // Carries the group along, so finalizeParticles can tick deferred particles and prune the
        // same collection.
        return new TickResult.Results(results, particleCollection);
    }

    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private TickResult tickParticleSafe(final Consumer tick, final Particle particle) {
        try {
            // A class that already failed off-thread is not ticked here; returning failure defers
            // the particle to finalizeParticles.
            if (unsafeParticles.contains(particle.getClass())) {
                return new TickResult(true, particle);
            }

            tick.accept(particle);
        } catch (ReportedException e) {
            // Particle classes that are not thread-safe are remembered and ticked on the main thread later
            if (e.getCause() != null) {
                String msg = e.getCause().getMessage();
                // These two messages mark a random source used from the wrong thread; the class is
                // recorded so later ticks skip it at once.
                if (msg != null && (Objects.equals(msg, "Accessing LegacyRandomSource from multiple threads") || msg.contains("ThreadLocalRandom accessed from a different thread"))) {
                    unsafeParticles.add(particle.getClass());
                    return new TickResult(true, particle);
                }

                // Otherwise the innermost stack frame of the cause decides whether the error came
                // from a threading check.
                if (this.checkStackTrace(e.getCause())) {
                    unsafeParticles.add(particle.getClass());
                    return new TickResult(true, particle);
                }
            }

            // Any other error propagates out of the parallel stream, fails the future and reaches
            // the catch in asyncParticleTicking.
            throw e;
        }

        // false means the particle was ticked on the worker without error.
        return new TickResult(false, particle);
    }

    /**
     * Shared by all engines and threads. Nothing here removes entries, so a recorded class is
     * ticked off the worker for the rest of the process.
     */
    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private static final Set<Class<? extends Particle>> unsafeParticles = ConcurrentHashMap.newKeySet();

    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private boolean checkStackTrace(final Throwable e) {
        // Only the innermost frame is examined; an empty trace gives false.
        StackTraceElement[] elements = e.getStackTrace();
        if (elements.length == 0) {
            return false;
        } else {
            String clazz = elements[0].getClassName();
            return clazz.contains("ThreadingDetector") || clazz.contains("CheckedThreadLocalRandom");
        }
    }

    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private void finalizeParticles(final TickResult.Results result) {
        // Counts particles that were deferred instead of ticked on a worker.
        int deferred = 0;

        for(TickResult tr : result.results()) {
            // Deferred particles are ticked now, on the thread running finalization, through the
            // same per-particle tick.
            if (tr.failure()) {
                ++deferred;
                ((ParticleGroupAccessor)result.originalCollection()).callTickParticle(tr.particle());
            }
        }

        // Integer arithmetic: with 300 particles the bound is 200, so 201 deferrals turn
        // asynchronous ticking off for later ticks, and this tick's results are still finalized.
        if (deferred > result.originalCollection().getAll().size() * 2 / 3) {
            PcConfig.INSTANCE.getLogger().error("Asynchronous particle ticking encountered issues with over 2/3 of particles; disabling");
            PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet(false);
        }

        // Scans the whole group after ticking, so particles that died in this tick on either
        // thread are pruned.
        Iterator iterator = result.originalCollection().getAll().iterator();

        while(iterator.hasNext()) {
            Particle particle = (Particle)iterator.next();
            if (!particle.isAlive()) {
                // Limited particles release their slot, matching the increment made in add.
                particle.getParticleLimit().ifPresent((limit) -> {
                    this.updateCount(limit, -1);
                });
                iterator.remove();
            }
        }

    }

    /**
     * All parameters are ignored; only PcConfig's view-distance setup runs.
     */
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineRenderDistanceMixin", priority = 100000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    private void handler$ehg000$particle_core$setupViewDistance(final ParticlesRenderState batch, final Frustum frustum, final Camera camera, final float tickProgress, final CallbackInfo ci) {
        PcConfig.INSTANCE.getImpl().setupParticleViewDistance();
    }

    /**
     * Returns the live list, not a copy, so additions made through it change what extract draws
     * and in what order.
     */
    @Accessor("RENDER_ORDER")
    @MixinMerged(mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    public static List getParticleRenderTypes$fabric_particles_v1_$md$d020b7$0() {
        return RENDER_ORDER;
    }

    /**
     * Public entry to clearParticles, including its counter reset.
     */
    @Invoker("clearParticles")
    @MixinMerged(mixin = "pigcart.particlerain.mixin.access.ParticleEngineAccessor", priority = 1000, sessionId = "0914e8bc-a36a-4892-bf59-907e59d020b7")
    public void callClearParticles() {
        this.clearParticles();
    }

    // Adapters that let the wrapped operations be invoked through Operation
    private static IdentityHashMap mixinextras$bridge$newIdentityHashMap$44(Object[] os) {
        // Checks that no arguments were passed, then creates the identity map that
        // setupSynchronizedParticleMap wraps.
        WrapOperationRuntime.checkArgumentCount(os, 0, "[]");
        return Maps.newIdentityHashMap();
    }

    /**
     * Same body as the next bridge; each one is bound to one of the two Queue.add call sites in
     * add.
     */
    private static Boolean mixinextras$bridge$add$45(Object[] os) {
        WrapOperationRuntime.checkArgumentCount(os, 2, "[java.util.Queue, java.lang.Object]");
        return ((Queue) os[0]).add(os[1]);
    }

    private static Boolean mixinextras$bridge$add$46(Object[] os) {
        WrapOperationRuntime.checkArgumentCount(os, 2, "[java.util.Queue, java.lang.Object]");
        return ((Queue) os[0]).add(os[1]);
    }

    /**
     * Returns null because Void has no instance; the plain forEach path ends here.
     */
    private static Void mixinextras$bridge$forEach$47(Object[] os) {
        WrapOperationRuntime.checkArgumentCount(os, 2, "[java.util.Map, java.util.function.BiConsumer]");
        ((Map) os[0]).forEach((BiConsumer) os[1]);
        return null;
    }
}
