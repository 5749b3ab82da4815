/*
 * Drives one ParticleEngine through its own methods and the particle_core and group-registry
 * additions, and checks the results through countParticles, extract and the shared config objects.
 * setUp gives each test a fresh level and engine, and resets the PcConfig settings and particle
 * settings that the engine reads, so switches flipped in one test do not reach the next. The
 * registered types, the render order list, the group registry and the frustum shared by every
 * engine are static and are not reset. Time moves only when tick is called. The tests expect tick
 * to advance the particles already grouped first, and only then let the queue of newly added
 * particles join their groups.
 */
package net.minecraft.client.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;

import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import pigcart.particlerain.ParticleSpawner;

class ParticleEngineTest {
    /**
     * Declared ahead of the types because static initializers run in textual order and register
     * writes providers into it.
     */
    private static final ParticleResources RESOURCES = new ParticleResources();
    private static final ParticleType PLAIN = register("plain", true);
    private static final ParticleType EXCLUDED = register("excluded", true);
    /**
     * Registered without a provider, so createParticle is expected to return null for it.
     */
    private static final ParticleType NO_PROVIDER = register("no_provider", false);
    private static final PcConfig.Impl CONFIG = PcConfig.INSTANCE.getImpl();
    private static final SodiumExtraClientMod.ParticleSettings SETTINGS = SodiumExtraClientMod.options().particleSettings;
    /**
     * Static so the static nested particle classes can compare against it; set again in every
     * setUp, since each test may run on its own thread.
     */
    private static Thread testThread;
    private ClientLevel level;
    private ParticleEngine engine;

    static {
        // Runs after the field initializers above, so EXCLUDED is already registered when it is
        // bound to the tag that the engine's filter checks.
        BuiltInRegistries.PARTICLE_TYPE.bindTag(TagKey.create(Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("particle_core", "excluded_particles")), EXCLUDED);
    }

    private static ParticleType register(final String name, final boolean withProvider) {
        ParticleType type = BuiltInRegistries.PARTICLE_TYPE.register(Identifier.fromNamespaceAndPath("test", name), new ParticleType());
        if (withProvider) {
            // The provider ignores the options and velocity and keeps the default lifetime of 20,
            // so PLAIN particles outlive every test here.
            RESOURCES.register(type, (options, level, x, y, z, xa, ya, za, random) -> new Particle(level, x, y, z));
        }
        return type;
    }

    @BeforeEach
    void setUp() {
        CONFIG.getDisableParticles().validateAndSet(false);
        CONFIG.getAsynchronousTicking().validateAndSet(false);
        // A limit of 10 is the basis for the 35% split in the async tests: a group of 4 is over
        // it, a group of 3 or 1 is not.
        CONFIG.getMaxParticlesPerSheet().validateAndSet(10);
        CONFIG.spawnChances.clear();
        CONFIG.blacklistedParticles.clear();
        SETTINGS.particles = true;
        SETTINGS.otherMap.clear();
        // Cleared so the later isEmpty checks see only what this test's ticks leave behind.
        Profiler.get().sections.clear();
        testThread = Thread.currentThread();
        this.level = new ClientLevel();
        this.engine = new ParticleEngine(this.level, RESOURCES);
        // Links the level back to its engine.
        this.level.particleEngine = this.engine;
    }

    private Particle spawn(final ParticleType type) {
        // Spawns at (1, 2, 3) with no velocity; the y of 2.0 is what the first test checks to
        // confirm the provider received the position.
        return this.engine.createParticle(type, 1.0, 2.0, 3.0, 0.0, 0.0, 0.0);
    }

    private List<ParticlesRenderState.Group> extract() {
        ParticlesRenderState state = new ParticlesRenderState();
        this.engine.extract(state, new Frustum(), new Camera(), 0.0F);
        return state.groups;
    }

    /**
     * The level is null because these particles are added directly and never go through a
     * provider. With a lifetime of 1, tick raises age to 1 and isAlive turns false on the first
     * tick.
     */
    private static Particle particle(final ParticleRenderType group, final ParticleLimit limit, final int lifetime) {
        Particle particle = new Particle(null, 0.0, 0.0, 0.0);
        particle.group = group;
        particle.limit = limit;
        particle.lifetime = lifetime;
        return particle;
    }

    @Test
    void createParticleBuildsThroughProviderAndQueuesIt() {
        Particle particle = this.spawn(PLAIN);
        assertNotNull(particle);
        assertEquals(2.0, particle.y);
        assertEquals("0", this.engine.countParticles(), "queued particles are not counted");
        this.engine.tick();
        assertEquals("1", this.engine.countParticles());
        // The first spawn of a type with no entry in otherMap adds that type's id as true.
        assertEquals(Map.of(BuiltInRegistries.PARTICLE_TYPE.getKey(PLAIN), true), SETTINGS.otherMap, "an unseen type is stored as enabled");
        assertNull(this.spawn(NO_PROVIDER));
    }

    @Test
    void createParticleDropsFilteredRequests() {
        CONFIG.getDisableParticles().validateAndSet(true);
        assertNull(this.spawn(PLAIN));
        // Disabling particles must stop the request before the per-type settings map is touched,
        // so the map stays empty.
        assertTrue(SETTINGS.otherMap.isEmpty(), "the second gate is not reached once the first cancels");
        CONFIG.getDisableParticles().validateAndSet(false);

        assertNull(this.spawn(EXCLUDED));
        // With a chance of 0, shouldSpawnParticle needs nextInt(100) < 0, which never holds, so
        // the request is always dropped.
        CONFIG.spawnChances.put(PLAIN, 0);
        assertNull(this.spawn(PLAIN));
        CONFIG.spawnChances.clear();

        SETTINGS.particles = false;
        assertNull(this.spawn(PLAIN));
        SETTINGS.particles = true;
        SETTINGS.otherMap.put(BuiltInRegistries.PARTICLE_TYPE.getKey(PLAIN), false);
        assertNull(this.spawn(PLAIN));

        // None of the rejected requests was queued, so nothing joins a group.
        this.engine.tick();
        assertEquals("0", this.engine.countParticles());
    }

    @Test
    void createParticleFlagsOnlyBlacklistedTypes() {
        assertFalse(this.spawn(PLAIN).blacklisted);
        CONFIG.blacklistedParticles.add(PLAIN);
        assertTrue(this.spawn(PLAIN).blacklisted);
    }

    @Test
    void addDropsParticlesOverTheirLimitUntilOneDies() {
        // Three adds against a limit of 2: the third is refused. The first tick moves the two
        // accepted particles into their group at age 0. The second tick raises their age to 1,
        // equal to their lifetime, so they die and release both slots. That is why the two later
        // adds both fit.
        ParticleLimit limit = new ParticleLimit(2);
        for (int i = 0; i < 3; ++i) {
            this.engine.add(particle(ParticleRenderType.SINGLE_QUADS, limit, 1));
        }
        this.engine.tick();
        assertEquals("2", this.engine.countParticles(), "queued particles already hold their slots");
        this.engine.tick();
        assertEquals("0", this.engine.countParticles());
        this.engine.add(particle(ParticleRenderType.SINGLE_QUADS, limit, 1));
        this.engine.add(particle(ParticleRenderType.SINGLE_QUADS, limit, 1));
        this.engine.tick();
        assertEquals("2", this.engine.countParticles(), "dead particles free their slots");
    }

    @Test
    void tickGroupsQueuedParticlesByRenderTypeAndRemovesDeadOnes() {
        Particle quad = particle(ParticleRenderType.SINGLE_QUADS, null, 2);
        this.engine.add(quad);
        this.engine.add(particle(ParticleRenderType.ITEM_PICKUP, null, 1));
        this.engine.add(particle(ParticleRenderType.ITEM_PICKUP, null, 1));
        this.engine.tick();
        assertEquals(0, quad.age, "a particle is first ticked on the call after it joins");
        // Groups come out in render order, SINGLE_QUADS (the one quad) before ITEM_PICKUP (two
        // pickups), not in the order the particles were added.
        assertEquals(List.of(1, 2), this.extract().stream().map(group -> group.particles().size()).toList());
        // The pickups reach age 1 of lifetime 1 and are removed. The quad is at age 1 of lifetime
        // 2 and stays.
        this.engine.tick();
        assertEquals("1", this.engine.countParticles());
        assertEquals(1, quad.age);
        assertTrue(Profiler.get().sections.isEmpty());
    }

    /**
     * Records the thread of its last tick. The field is volatile because a worker writes it and
     * the test thread reads it. A lifetime of 1 makes it die on that tick.
     */
    static class ThreadParticle extends Particle {
        volatile Thread tickedOn;

        ThreadParticle(final ParticleLimit limit) {
            super(null, 0.0, 0.0, 0.0);
            this.limit = limit;
            this.lifetime = 1;
        }

        @Override
        public void tick() {
            this.tickedOn = Thread.currentThread();
            super.tick();
        }
    }

    /** Throws what failure makes when ticked off the test thread; each subclass is a class of its own. */
    static class OffThreadFailingParticle extends ThreadParticle {
        /**
         * Built lazily so each failure carries its own stack trace.
         */
        private final Supplier<RuntimeException> failure;

        OffThreadFailingParticle(final Supplier<RuntimeException> failure) {
            super(null);
            this.failure = failure;
        }

        @Override
        public void tick() {
            // On the test thread it ticks normally, so a particle deferred back to this thread
            // still ages.
            if (Thread.currentThread() != testThread) {
                throw this.failure.get();
            }
            super.tick();
        }
    }

    /** Fails the way a random source used from the wrong thread does. */
    private static ThreadParticle unsafe() {
        return new OffThreadFailingParticle(() -> new IllegalStateException("Accessing LegacyRandomSource from multiple threads"));
    }

    /**
     * The first tick only moves the particles from the queue into their groups. The second tick is
     * the one that advances them, on workers or here.
     */
    private void addAndTickTwice(final Particle... particles) {
        for (Particle particle : particles) {
            this.engine.add(particle);
        }
        this.engine.tick();
        this.engine.tick();
    }

    @Test
    void asyncTickSendsLargeGroupsToWorkersAndFinalizesThem() {
        CONFIG.getAsynchronousTicking().validateAndSet(true);
        ParticleLimit limit = new ParticleLimit(4);
        // A SINGLE_QUADS group of 4 is 40% of the sheet limit of 10, above the 35% split.
        ThreadParticle[] large = {new ThreadParticle(limit), new ThreadParticle(limit), new ThreadParticle(limit), new ThreadParticle(limit)};
        ThreadParticle small = new ThreadParticle(null);
        // Alone in its group, 1 of 10 is 10%, so it stays on the test thread.
        small.group = ParticleRenderType.ITEM_PICKUP;
        this.engine.add(small);
        this.addAndTickTwice(large);
        for (ThreadParticle particle : large) {
            assertNotSame(testThread, particle.tickedOn, "4 particles are over 35% of 10");
        }
        assertSame(testThread, small.tickedOn);
        assertEquals("0", this.engine.countParticles());
        assertTrue(CONFIG.getAsynchronousTicking().get());
        assertTrue(Profiler.get().sections.isEmpty());
        // The limit of 4 was filled by the large group. This particle with lifetime 5 only fits if
        // finalizing released all four slots.
        this.engine.add(particle(ParticleRenderType.SINGLE_QUADS, limit, 5));
        this.engine.tick();
        assertEquals("1", this.engine.countParticles(), "finalizing freed the limit slots");
    }

    @Test
    void asyncTickKeepsLimitsWhenWorkersAndThisThreadSpawnAtOnce() {
        CONFIG.getAsynchronousTicking().validateAndSet(true);
        // 7 spawners times 150000 adds make 1,050,000 attempts against 600000 slots. The count
        // must be exactly 600000, so limit checks made at the same time from workers and from this
        // thread must not overshoot or lose a slot.
        ParticleLimit spawnLimit = new ParticleLimit(600000);
        for (int i = 0; i < 7; ++i) {
            Particle spawner = new ThreadParticle(null) {
                @Override
                public void tick() {
                    for (int j = 0; j < 150000; ++j) {
                        ParticleEngineTest.this.engine.add(particle(ParticleRenderType.NO_RENDER, spawnLimit, 5));
                    }
                    super.tick();
                }
            };
            // Four SINGLE_QUADS spawners are 40% of the limit of 10 and go to workers. Three
            // ITEM_PICKUP spawners are 30% and stay here.
            spawner.group = i < 4 ? ParticleRenderType.SINGLE_QUADS : ParticleRenderType.ITEM_PICKUP;
            this.engine.add(spawner);
        }
        this.engine.tick();
        // The spawners add during this tick. The queue then joins its groups in the same tick, so
        // the added particles are already counted. The spawners die at age 1.
        this.engine.tick();
        assertEquals("600000", this.engine.countParticles(), "4 spawners on workers, 3 on this thread");
    }

    @Test
    void asyncTickDefersThreadUnsafeParticlesToTheFinalizingThread() {
        CONFIG.getAsynchronousTicking().validateAndSet(true);
        ThreadParticle unsafe = unsafe();
        // Fails with a plain exception whose top stack frame is a ThreadingDetector check, the
        // second kind of failure that the engine is expected to recognise and defer.
        ThreadParticle checked = new OffThreadFailingParticle(() -> {
            RuntimeException e = new RuntimeException();
            e.setStackTrace(new StackTraceElement[]{new StackTraceElement("util.ThreadingDetector", "check", null, 1)});
            return e;
        }) { };
        // A group of 6 goes to workers. 2 of the 6 fail off-thread, one third, which stays below
        // the two-thirds cutoff.
        this.addAndTickTwice(unsafe, checked, new ThreadParticle(null), new ThreadParticle(null), new ThreadParticle(null), new ThreadParticle(null));
        assertSame(testThread, unsafe.tickedOn);
        assertSame(testThread, checked.tickedOn);
        assertEquals("0", this.engine.countParticles());
        assertTrue(CONFIG.getAsynchronousTicking().get(), "2 of 6 deferred is within 2/3");
    }

    @Test
    void asyncTickTurnsItselfOffWhenOverTwoThirdsAreDeferred() {
        CONFIG.getAsynchronousTicking().validateAndSet(true);
        // All 4 fail on workers and are deferred, 4/4 is above two thirds, so the engine switches
        // the async setting off itself.
        ThreadParticle[] unsafe = {unsafe(), unsafe(), unsafe(), unsafe()};
        this.addAndTickTwice(unsafe);
        assertFalse(CONFIG.getAsynchronousTicking().get(), "4 of 4 deferred is over 2/3");
        for (ThreadParticle particle : unsafe) {
            assertEquals(1, particle.age, "this tick's deferred particles are still ticked");
        }
    }

    @Test
    void asyncTickTurnsItselfOffOnAnUnexpectedError() {
        CONFIG.getAsynchronousTicking().validateAndSet(true);
        Particle[] broken = new Particle[4];
        for (int i = 0; i < broken.length; ++i) {
            // An IllegalStateException with a message that matches neither deferrable failure.
            broken[i] = new OffThreadFailingParticle(() -> new IllegalStateException("broken")) { };
        }
        this.addAndTickTwice(broken);
        assertFalse(CONFIG.getAsynchronousTicking().get());
        // With async off, this tick runs on the test thread. The particles tick without throwing,
        // reach age 1 and die.
        this.engine.tick();
        assertEquals("0", this.engine.countParticles(), "the plain path ticks them from then on");
    }

    @Test
    void trackingEmittersSpawnAroundTheirEntityUntilTheyDie() {
        Entity entity = new Entity(0.0, 0.0, 0.0);
        // One emitter lives 2 ticks and the other uses the default of 3. Together they emit on 5
        // ticks, which gives the expected total of 5 × PARTICLES_PER_TICK.
        this.engine.createTrackingEmitter(entity, PLAIN, 2);
        this.engine.createTrackingEmitter(entity, PLAIN);
        // Moved before any tick, so every spawned particle must sit within 1.0 of x = 100, the
        // entity's current position, not where it was created.
        entity.x = 100.0;
        for (int i = 0; i < 4; ++i) {
            this.engine.tick();
        }
        String spawned = String.valueOf(5 * TrackingEmitter.PARTICLES_PER_TICK);
        assertEquals(spawned, this.engine.countParticles(), "2 ticks of life, then the default 3");
        this.engine.tick();
        assertEquals(spawned, this.engine.countParticles(), "dead emitters are dropped");
        assertTrue(this.extract().get(0).particles().stream().allMatch(particle -> Math.abs(particle.x - 100.0) <= 1.0));
    }

    @Test
    void extractFollowsRenderOrderAndSkipsWhenNoGroupExists() {
        CONFIG.particleViewDistance.validateAndSet(8);
        // Cleared so the test can tell whether extract ran setupParticleViewDistance.
        CONFIG.particleViewDistanceSquared = 0.0;
        assertTrue(this.extract().isEmpty());
        assertEquals(0.0, CONFIG.particleViewDistanceSquared, "skipped before the view distance is set up");

        // Added in reverse of render order. The NO_RENDER group is expected to be left out of the
        // extracted groups.
        this.engine.add(particle(ParticleRenderType.NO_RENDER, null, 5));
        this.engine.add(particle(ParticleRenderType.ITEM_PICKUP, null, 5));
        this.engine.add(particle(ParticleRenderType.SINGLE_QUADS, null, 5));
        this.engine.tick();
        List<ParticleRenderType> types = this.extract().stream().map(ParticlesRenderState.Group::type).toList();
        assertEquals(List.of(ParticleRenderType.SINGLE_QUADS, ParticleRenderType.ITEM_PICKUP), types);
        // Once a group exists, extract sets up the view distance: 8 × 8 = 64.
        assertEquals(64.0, CONFIG.particleViewDistanceSquared);
    }

    @Test
    void clearingEmptiesEverythingAndResetsTheRainCounter() {
        ParticleLimit limit = new ParticleLimit(1);
        this.spawn(PLAIN);
        this.engine.tick();
        // Takes the only slot of a limit of 1 and stays alive with lifetime 5. Clearing must
        // release that slot for the add below to fit.
        this.engine.add(particle(ParticleRenderType.SINGLE_QUADS, limit, 5));
        this.engine.createTrackingEmitter(new Entity(0.0, 0.0, 0.0), PLAIN);
        // The rain mod's counter. Clearing and setLevel are both expected to set it back to 0.
        ParticleSpawner.particleCount = 7;
        this.engine.callClearParticles();
        assertEquals(0, ParticleSpawner.particleCount);
        this.engine.tick();
        assertEquals("0", this.engine.countParticles(), "queue and emitters are gone");
        this.engine.add(particle(ParticleRenderType.SINGLE_QUADS, limit, 5));
        this.engine.tick();
        assertEquals("1", this.engine.countParticles(), "limit counts are reset");

        ClientLevel next = new ClientLevel();
        ParticleSpawner.particleCount = 7;
        // Changing level clears the engine in the same way callClearParticles does.
        this.engine.setLevel(next);
        assertSame(next, this.engine.level);
        assertEquals("0", this.engine.countParticles());
        assertEquals(0, ParticleSpawner.particleCount);
    }

    @Test
    void lightCacheIsReplacedEveryTick() {
        Map<Object, Object> cache = this.engine.particle_core_getCache();
        // The key and value are arbitrary. The check is that the next tick swaps in a new, empty
        // map rather than reusing this one.
        cache.put(1L, 15);
        this.engine.tick();
        assertNotSame(cache, this.engine.particle_core_getCache());
        assertTrue(this.engine.particle_core_getCache().isEmpty());
    }

    @Test
    void createSafeSkipsFiltersAndAdd() {
        CONFIG.getDisableParticles().validateAndSet(true);
        // Returns a particle even with particles disabled, because createSafe bypasses the
        // filters. It does not queue the particle, so the count stays 0 after the tick.
        assertNotNull(this.engine.particle_core_createSafe(PLAIN, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
        assertNull(this.engine.particle_core_makeParticle(NO_PROVIDER, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
        this.engine.tick();
        assertEquals("0", this.engine.countParticles());
    }

    @Test
    void frustumIsSharedByEveryEngine() {
        Frustum frustum = new Frustum();
        this.engine.particle_core_setFrustum(frustum);
        // A second engine sees the frustum set on the first, so the frustum is shared state and
        // not per engine.
        assertSame(frustum, new ParticleEngine(this.level, RESOURCES).particle_core_getFrustum());
    }

    @Test
    void customRenderTypeUsesItsFactoryAndIsExtractedLast() {
        ParticleRenderType custom = new ParticleRenderType("CUSTOM");
        AtomicInteger made = new AtomicInteger();
        // Counts calls to the factory, to check that the engine uses the registered factory for a
        // render type it does not know.
        ParticleGroupRegistryImpl.INSTANCE.register(custom, engine -> {
            made.incrementAndGet();
            return new QuadParticleGroup(engine, custom);
        });
        // Appends to the live static render order, so the custom type stays there for later tests
        // in the same run.
        ParticleEngineAccessor.getParticleRenderTypes().add(custom);
        // Setting the group after spawning works because spawning only queues the particle. The
        // group is chosen when the tick moves it out of the queue.
        this.spawn(PLAIN).group = custom;
        this.spawn(PLAIN);
        this.engine.tick();
        // Two particles, but only one joins the custom group, so the factory runs once.
        assertEquals(1, made.get());
        assertEquals(List.of(ParticleRenderType.SINGLE_QUADS, custom), this.extract().stream().map(ParticlesRenderState.Group::type).toList());
    }
}
