/*
 * Converts block and vector positions that may lie on a Valkyrien Skies ship into real-world
 * coordinates, finding every ship helper by reflection so that nothing breaks when that mod is
 * absent. A lazy, one-time init() probes a list of candidate API classes for static helpers and
 * stores them in static Method fields that all the conversions share. The public conversions try
 * several routes in a fixed order: level-wide conversion, the ship found by id, the ship managing
 * the position, and the ship's shipToWorld matrix. A result is accepted only if it no longer looks
 * like a shipyard coordinate; otherwise a caller fallback or the input is returned. Reflective
 * failures are caught, only the first is logged, and the code moves on to the next route.
 */
package com.dorrevio.guidedmissiles.compat;

import com.dorrevio.guidedmissiles.GuidedMissiles;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

/**
 * Optional Valkyrien Skies integration, resolved entirely through reflection so the mod
 * works with or without Valkyrien Skies installed.
 */
public final class VsCompat {
    /**
     * Checked through Forge's ModList before any class lookup, so no API class is loaded by name
     * when the mod is absent.
     */
    private static final String VS_MOD_ID = "valkyrienskies";
    /**
     * Searched in this order inside init(); for each helper the first class that offers a match
     * wins, and later classes are not consulted for that helper.
     */
    private static final String[] VS_API_CLASSES = {
            "org.valkyrienskies.mod.api.ValkyrienSkies",
            "org.valkyrienskies.mod.common.VSGameUtilsKt",
            "org.valkyrienskies.mod.common.ValkyrienSkiesMod"
    };
    /**
     * Returned by the ship lookups here when nothing is found or a call fails, and passed in by
     * callers to skip the by-id route.
     */
    public static final long NO_SHIP = Long.MIN_VALUE;

    /**
     * Set before any probing, so init() runs its search at most once, even if it throws or finds
     * nothing; there is no later retry.
     */
    private static boolean initialized;
    /**
     * True only when at least one of the five lookup handles was found; isBlockInShipyard or
     * shipPositionToWorld alone do not enable it.
     */
    private static boolean available;
    /**
     * Shared by warn() and disable(), so after the first logged failure every later one is silent.
     */
    private static boolean warned;

    /**
     * These handles stay null until init() finds them and are reset to null by disable(); each
     * caller checks its handle before invoking it.
     */
    private static Method positionToWorld;
    private static Method getShipManagingBlock;
    private static Method getShipManagingChunk;
    private static Method getShipById;
    private static Method getShipObjectWorld;
    private static Method shipPositionToWorld;
    private static Method isBlockInShipyard;
    /**
     * Taken from the Ship API class; extractShipId searches per object when a ship is not an
     * instance of this getter's declaring class.
     */
    private static Method shipIdGetter;

    private VsCompat() {
    }

    /**
     * A null pos maps to Vec3.f_82478_; otherwise the block's m_82512_ point goes through the Vec3
     * overload.
     */
    public static Vec3 toWorld(Level level, BlockPos pos) {
        return pos == null ? Vec3.f_82478_ : toWorld(level, Vec3.m_82512_(pos));
    }

    /**
     * The order is: level-wide conversion, then the ship managing pos, then the level-wide result
     * if it is not shipyard-like, else pos unchanged. A null level returns pos as given, and
     * without the ship mod pos is returned untouched.
     */
    public static Vec3 toWorld(Level level, Vec3 pos) {
        if (level == null || pos == null) {
            return pos == null ? Vec3.f_82478_ : pos;
        }

        init();
        if (!available) {
            return pos;
        }

        Vec3 direct = transformWithLevel(level, pos);
        if (isUsableWorldResult(level, pos, direct)) {
            return direct;
        }

        Vec3 shipManaged = transformWithManagingShip(level, pos);
        if (isUsableWorldResult(level, pos, shipManaged)) {
            return shipManaged;
        }

        return direct != null && !isLikelyShipyardPosition(level, direct) ? direct : pos;
    }

    /**
     * Returns null when the helper is absent or throws, which lets toWorld move on to the
     * managing-ship route; a null API result becomes pos through coerceVec3.
     */
    private static Vec3 transformWithLevel(Level level, Vec3 pos) {
        if (positionToWorld == null) {
            return null;
        }

        try {
            Object result = positionToWorld.invoke(null, level, pos);
            return coerceVec3(result, pos);
        } catch (Throwable error) {
            warn("Falha ao converter coordenada do Valkyrien Skies para mundo real", error);
            return null;
        }
    }

    /**
     * shipId selects a ship directly, and fallbackWorldPos is kept only when it does not itself
     * look like a shipyard position.
     */
    public static Vec3 toWorld(Level level, Vec3 pos, long shipId, Vec3 fallbackWorldPos) {
        if (level == null || pos == null) {
            // With no level or pos nothing can be converted, so the order is: fallback first, then
            // pos, then Vec3.f_82478_.
            return fallbackWorldPos == null ? (pos == null ? Vec3.f_82478_ : pos) : fallbackWorldPos;
        }

        init();
        Vec3 safeFallback = validWorldFallback(level, fallbackWorldPos);
        // A known ship id but no ship helpers means the shipyard coordinate cannot be mapped, so
        // the caller's fallback (or pos) is returned without trying the level-wide route.
        if (shipId != NO_SHIP && !available) {
            return safeFallback == null ? pos : safeFallback;
        }

        // The by-id route needs one of the two lookup handles. It tries the ship found by id, then
        // the ship managing pos, then the level-wide overload, and accepts each only through
        // isUsableWorldResult.
        if (available && shipId != NO_SHIP && (getShipById != null || getShipObjectWorld != null)) {
            Object ship = findShipById(level, shipId);
            Vec3 transformed = transformShipPosition(ship, pos);
            if (isUsableWorldResult(level, pos, transformed)) {
                return transformed;
            }

            Vec3 shipManaged = transformWithManagingShip(level, pos);
            if (isUsableWorldResult(level, pos, shipManaged)) {
                return shipManaged;
            }

            Vec3 direct = toWorld(level, pos);
            if (isUsableWorldResult(level, pos, direct)) {
                return direct;
            }
            return safeFallback == null ? pos : safeFallback;
        }

        // Reached for NO_SHIP or when no by-id lookup exists. Unlike the by-id branch, when no
        // fallback is usable this returns the converted value even though it failed the check.
        Vec3 transformed = toWorld(level, pos);
        if (isUsableWorldResult(level, pos, transformed)) {
            return transformed;
        }
        return safeFallback == null ? transformed : safeFallback;
    }

    /**
     * Converts the block's m_82512_ point with the ship-aware overload, using the same shipId and
     * fallback rules.
     */
    public static Vec3 getGlobalBlockCenter(Level level, BlockPos pos, long shipId, Vec3 fallbackWorldCenter) {
        return toWorld(level, Vec3.m_82512_(pos), shipId, fallbackWorldCenter);
    }

    public static Vec3 getGlobalPosition(Level level, BlockPos anchorPos, Vec3 localPos, long shipId, Vec3 fallbackWorldPos) {
        // The conversion uses localPos together with shipId and the fallback.
        return toWorld(level, localPos, shipId, fallbackWorldPos);
    }

    /**
     * Asks the ship mod which ship manages pos and converts through that ship. Returns null when
     * no helper exists, no ship manages pos, or a call throws.
     */
    private static Vec3 transformWithManagingShip(Level level, Vec3 pos) {
        if (getShipManagingBlock == null && getShipManagingChunk == null) {
            return null;
        }

        try {
            Object ship = invokeShipManaging(level, pos);
            return transformShipPosition(ship, pos);
        } catch (Throwable error) {
            warn("Falha ao converter coordenada usando o ship atual do Valkyrien Skies", error);
            return null;
        }
    }

    /**
     * Uses two routes: the static id lookup, then a search of the ship world object. A null result
     * or an exception from the first moves on to the second, and errors go through warn, so only
     * the first is logged.
     */
    private static Object findShipById(Level level, long shipId) {
        if (level == null || shipId == NO_SHIP) {
            return null;
        }

        if (getShipById != null) {
            try {
                Object ship = getShipById.invoke(null, level, shipId);
                if (ship != null) {
                    return ship;
                }
            } catch (Throwable error) {
                warn("Falha ao buscar ship do Valkyrien Skies por id", error);
            }
        }

        if (getShipObjectWorld != null) {
            try {
                Object shipWorld = getShipObjectWorld.invoke(null, level);
                return findShipInObject(shipWorld, shipId, 0);
            } catch (Throwable error) {
                warn("Falha ao buscar ship no ShipObjectWorld do Valkyrien Skies", error);
            }
        }

        return null;
    }

    // Walks ship containers (maps, iterables, known getters) up to a fixed depth looking for the ship id.
    private static Object findShipInObject(Object source, long shipId, int depth) throws ReflectiveOperationException {
        // Depth 0 is the ship world itself, so at most four levels (0 to 3) are explored before a
        // branch is abandoned.
        if (source == null || depth > 3) {
            return null;
        }

        // The source may itself be the ship. Objects without a readable numeric getId yield
        // NO_SHIP and never match, because shipId is never NO_SHIP on this path.
        if (extractShipIdSafely(source) == shipId) {
            return source;
        }

        // Exceptions from the by-id call are not caught here; they end the whole search in
        // findShipById's catch.
        Object byId = invokeById(source, shipId);
        if (byId != null) {
            return byId;
        }

        // invokeById cannot reach Map.get(Object), because its parameter test accepts only long or
        // Long. Maps are therefore queried directly with the boxed id, and a hit must also report
        // the same id.
        if (source instanceof Map<?, ?> map) {
            Object direct = map.get(shipId);
            if (direct == null) {
                direct = map.get((Object) shipId);
            }
            if (direct != null && extractShipIdSafely(direct) == shipId) {
                return direct;
            }
            // Values are searched one level deeper in the map's iteration order, and the first
            // match wins.
            for (Object value : map.values()) {
                Object found = findShipInObject(value, shipId, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }

        if (source instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                Object found = findShipInObject(value, shipId, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }

        // These getter names are tried on any object, including maps and iterables already
        // scanned. A missing method gives a null child, which returns null at once; exceptions
        // from the getters propagate.
        for (String methodName : new String[]{"getLoadedShips", "getAllShips", "getShips", "getShipData", "getLoadedShipData"}) {
            Object child = invokeNoArg(source, methodName);
            Object found = findShipInObject(child, shipId, depth + 1);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Calls each public one-argument method with one of these names whose parameter is long or
     * Long, returning the first non-null result. The order follows getMethods, which the JDK
     * leaves unspecified.
     */
    private static Object invokeById(Object target, long shipId) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }

        String[] names = {"getById", "get", "getShipById", "getLoadedShipById"};
        for (Method method : target.getClass().getMethods()) {
            // matchesParameter against long.class compares wrapper classes, so a get(Object)
            // overload is skipped while get(long) or get(Long) is taken.
            if (!matchesAnyName(method.getName(), names) || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameter = method.getParameterTypes()[0];
            if (matchesParameter(parameter, long.class)) {
                method.setAccessible(true);
                Object result = method.invoke(target, shipId);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    private static boolean matchesAnyName(String actual, String[] names) {
        for (String name : names) {
            if (name.equals(actual)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure, including an object without getId, collapses to NO_SHIP so the search can
     * compare ids without aborting.
     */
    private static long extractShipIdSafely(Object ship) {
        try {
            return extractShipId(ship);
        } catch (Throwable ignored) {
            return NO_SHIP;
        }
    }

    /**
     * Combines the mod's own shipyard test with the coordinate heuristic by OR, so the heuristic
     * alone can flag a position the mod says is outside. Without the mod or its helper, only the
     * heuristic is used.
     */
    public static boolean isLikelyShipyardPosition(Level level, Vec3 pos) {
        if (pos == null) {
            return false;
        }

        init();
        // Computed before the checks because the shipyard helper takes a BlockPos, produced from
        // the vector through m_274446_.
        BlockPos blockPos = BlockPos.m_274446_(pos);
        boolean heuristicShipyard = isShipyardCoordinateHeuristic(pos);

        if (level == null || !available || isBlockInShipyard == null) {
            return heuristicShipyard;
        }

        try {
            Object result = isBlockInShipyard.invoke(null, level, blockPos);
            // A non-Boolean result, null included, leaves the decision to the heuristic.
            if (!(result instanceof Boolean value)) {
                return heuristicShipyard;
            }
            return value || heuristicShipyard;
        } catch (Throwable error) {
            warn("Falha ao consultar shipyard do Valkyrien Skies", error);
            return heuristicShipyard;
        }
    }

    // Ship blocks live far out in the shipyard, beyond any normally reachable X/Z coordinate.
    private static boolean isShipyardCoordinateHeuristic(Vec3 pos) {
        // Example: f_82479_ = 12,000,000 gives true, while f_82479_ = 100 with f_82481_ = -200
        // gives false. Exactly 8,000,000 is still false because the test is strict, and the middle
        // coordinate is never checked.
        return pos != null && (Math.abs(pos.f_82479_) > 8_000_000.0D || Math.abs(pos.f_82481_) > 8_000_000.0D);
    }

    /**
     * Null when the caller gave no fallback or the fallback is itself shipyard-like, so later code
     * only has to test for null.
     */
    private static Vec3 validWorldFallback(Level level, Vec3 fallbackWorldPos) {
        return fallbackWorldPos == null || isLikelyShipyardPosition(level, fallbackWorldPos) ? null : fallbackWorldPos;
    }

    /**
     * Accepts a converted position only if it exists and is not shipyard-like. An unmoved result
     * (m_82557_ to source at most 1.0E-6) is also rejected when the source itself was
     * shipyard-like.
     */
    private static boolean isUsableWorldResult(Level level, Vec3 source, Vec3 transformed) {
        if (transformed == null) {
            return false;
        }
        if (isLikelyShipyardPosition(level, transformed)) {
            return false;
        }
        return source == null || transformed.m_82557_(source) > 1.0E-6D || !isLikelyShipyardPosition(level, source);
    }

    /**
     * The API's static ship conversion is preferred; the shipToWorld matrix route is used only
     * when that yields null.
     */
    private static Vec3 transformShipPosition(Object ship, Vec3 pos) {
        if (ship == null || pos == null) {
            return null;
        }

        Vec3 extensionResult = transformShipPositionWithApi(ship, pos);
        if (extensionResult != null) {
            return extensionResult;
        }

        return transformShipPositionWithMatrix(ship, pos);
    }

    private static Vec3 transformShipPositionWithApi(Object ship, Vec3 pos) {
        if (shipPositionToWorld == null) {
            return null;
        }

        try {
            Object result = shipPositionToWorld.invoke(null, ship, pos);
            // The null fallback means a null result also gives null here. A result with neither
            // x/y/z fields nor accessors throws and is logged.
            return coerceVec3(result, null);
        } catch (Throwable error) {
            warn("Falha ao converter coordenada por Ship.positionToWorld", error);
            return null;
        }
    }

    /**
     * Any reflective or cast failure, including JOML missing from the classpath, is logged once
     * and returns null.
     */
    private static Vec3 transformShipPositionWithMatrix(Object ship, Vec3 pos) {
        try {
            Object matrix = shipToWorldMatrix(ship);
            return matrix == null ? null : transformMatrixPosition(matrix, pos);
        } catch (Throwable error) {
            warn("Falha ao converter coordenada pela matriz shipToWorld", error);
            return null;
        }
    }

    /**
     * Looks for a shipToWorld matrix on the ship itself, then on its transform object. Returns
     * null if neither getter exists or both return null.
     */
    private static Object shipToWorldMatrix(Object ship) throws ReflectiveOperationException {
        Object directMatrix = invokeNoArg(ship, "getShipToWorld");
        if (directMatrix != null) {
            return directMatrix;
        }

        Object transform = invokeNoArg(ship, "getTransform");
        if (transform == null) {
            return null;
        }

        return invokeNoArg(transform, "getShipToWorld");
    }

    // Tries the JOML transformPosition overloads in turn: (x, y, z, dest), (src, dest), then in-place.
    private static Vec3 transformMatrixPosition(Object matrix, Vec3 pos) throws ReflectiveOperationException {
        // Loaded by name because JOML is reached only through reflection; dest is a fresh vector
        // that the destination-taking overloads write into.
        Class<?> vector3dClass = Class.forName("org.joml.Vector3d");
        Object dest = vector3dClass.getConstructor().newInstance();

        Method doublesMethod = findMethod(matrix.getClass(), "transformPosition", double.class, double.class, double.class, vector3dClass);
        if (doublesMethod != null) {
            Object result = doublesMethod.invoke(matrix, pos.f_82479_, pos.f_82480_, pos.f_82481_, dest);
            // A null return from the call means the result went into dest, so dest is read
            // instead.
            return vectorToVec3(result == null ? dest : result);
        }

        // source is a separate vector needed by the two remaining overloads; the in-place one
        // overwrites it with the result.
        Object source = vector3dClass.getConstructor(double.class, double.class, double.class).newInstance(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        Class<?> vector3dcClass = Class.forName("org.joml.Vector3dc");
        Method vectorMethod = findMethod(matrix.getClass(), "transformPosition", vector3dcClass, vector3dClass);
        if (vectorMethod != null) {
            Object result = vectorMethod.invoke(matrix, source, dest);
            return vectorToVec3(result == null ? dest : result);
        }

        Method mutatingMethod = findMethod(matrix.getClass(), "transformPosition", vector3dClass);
        if (mutatingMethod != null) {
            Object result = mutatingMethod.invoke(matrix, source);
            return vectorToVec3(result == null ? source : result);
        }

        // No supported overload was found, so the matrix route reports no result.
        return null;
    }

    /**
     * Reads public x, y, z fields first and switches to x(), y(), z() accessors only when a field
     * is missing. A non-numeric value fails with ClassCastException.
     */
    private static Vec3 vectorToVec3(Object vector) throws ReflectiveOperationException {
        if (vector == null) {
            return null;
        }

        try {
            return new Vec3(
                    ((Number) vector.getClass().getField("x").get(vector)).doubleValue(),
                    ((Number) vector.getClass().getField("y").get(vector)).doubleValue(),
                    ((Number) vector.getClass().getField("z").get(vector)).doubleValue()
            );
        } catch (NoSuchFieldException ignored) {
            Method x = vector.getClass().getMethod("x");
            Method y = vector.getClass().getMethod("y");
            Method z = vector.getClass().getMethod("z");
            return new Vec3(
                    ((Number) x.invoke(vector)).doubleValue(),
                    ((Number) y.invoke(vector)).doubleValue(),
                    ((Number) z.invoke(vector)).doubleValue()
            );
        }
    }

    /**
     * Returns null both for a null target and for a class without a public no-argument method of
     * that name; exceptions thrown by the call itself propagate.
     */
    private static Object invokeNoArg(Object target, String methodName) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }

        Method method = findMethod(target.getClass(), methodName);
        return method == null ? null : method.invoke(target);
    }

    /**
     * The chunk-coordinate form is preferred over the block form. Each is skipped when its first
     * parameter type does not accept this level object, such as a ServerLevel-only helper given
     * another Level.
     */
    private static Object invokeShipManaging(Level level, Vec3 pos) throws ReflectiveOperationException {
        if (getShipManagingBlock == null && getShipManagingChunk == null) {
            return null;
        }

        if (getShipManagingChunk != null && canInvokeWithLevel(getShipManagingChunk, level)) {
            // Chunk indices come from floor then a right shift by 4. For example, 37.9 gives 37
            // and then 2, and -0.5 gives -1 and then -1, so negative positions land in the lower
            // chunk.
            return getShipManagingChunk.invoke(null, level, ((int) Math.floor(pos.f_82479_)) >> 4, ((int) Math.floor(pos.f_82481_)) >> 4);
        }

        if (getShipManagingBlock != null && canInvokeWithLevel(getShipManagingBlock, level)) {
            Class<?>[] parameters = getShipManagingBlock.getParameterTypes();
            // init() allows the block helper to take either a Vec3 or a BlockPos, so the argument
            // is shaped to match its second parameter.
            Object positionArgument = parameters.length >= 2 && Vec3.class.isAssignableFrom(parameters[1])
                    ? pos
                    : BlockPos.m_274446_(pos);
            return getShipManagingBlock.invoke(null, level, positionArgument);
        }

        return null;
    }

    /**
     * Returns the first public method, inherited ones included, with this name and arity whose
     * parameters pass matchesParameter; returns null if none does.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] actual = method.getParameterTypes();
            if (actual.length != parameterTypes.length) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < actual.length; i++) {
                if (!matchesParameter(actual[i], parameterTypes[i])) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    public static BlockPos toWorldBlockPos(Level level, BlockPos pos) {
        // Converts the block's m_82512_ point and turns the result back into a block with
        // m_274446_.
        return BlockPos.m_274446_(toWorld(level, pos));
    }

    /**
     * Returns the id of the ship managing pos, or NO_SHIP when none is found, the mod or its
     * helpers are missing, or a call throws.
     */
    public static long shipIdAt(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return NO_SHIP;
        }

        init();
        if (!available || (getShipManagingBlock == null && getShipManagingChunk == null)) {
            return NO_SHIP;
        }

        try {
            Object ship = invokeShipManaging(level, Vec3.m_82512_(pos));
            return extractShipId(ship);
        } catch (Throwable error) {
            warn("Falha ao consultar ship do Valkyrien Skies", error);
            return NO_SHIP;
        }
    }

    public static Vec3 localUpToWorldDirection(Level level, BlockPos pos) {
        return localDirectionToWorldDirection(level, pos, Direction.UP);
    }

    public static Vec3 localDirectionToWorldDirection(Level level, BlockPos pos, Direction facing) {
        return localDirectionToWorldDirection(level, pos, facing, NO_SHIP, null);
    }

    /**
     * Converts a block-local direction by converting two points and deriving the direction between
     * them. Returns (0, 1, 0) for a null level or pos, and a null facing defaults to UP.
     */
    public static Vec3 localDirectionToWorldDirection(Level level, BlockPos pos, Direction facing, long shipId, Vec3 fallbackWorldDirection) {
        if (level == null || pos == null) {
            return new Vec3(0.0D, 1.0D, 0.0D);
        }

        Direction localFacing = facing == null ? Direction.UP : facing;
        // base is built from the block coordinates plus 0.5 each, and top from base and
        // localFacing's three component getters.
        Vec3 base = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        Vec3 top = base.m_82520_(localFacing.m_122429_(), localFacing.m_122430_(), localFacing.m_122431_());
        // If the caller's direction is non-null with m_82556_ above 1.0E-6, it is used through
        // m_82541_; otherwise the facing's own components are.
        Vec3 fallback = fallbackWorldDirection == null || fallbackWorldDirection.m_82556_() <= 1.0E-6D
                ? new Vec3(localFacing.m_122429_(), localFacing.m_122430_(), localFacing.m_122431_())
                : fallbackWorldDirection.m_82541_();
        // With a ship id, each point is passed as its own fallback, so in the by-id path a point
        // that no route can map is returned as itself.
        Vec3 worldBase = shipId == NO_SHIP ? toWorld(level, base) : toWorld(level, base, shipId, base);
        Vec3 worldTop = shipId == NO_SHIP ? toWorld(level, top) : toWorld(level, top, shipId, top);
        // Neither point moved, so the ship transform was not applied; trust the caller's direction instead.
        if (shipId != NO_SHIP && fallbackWorldDirection != null && worldBase.m_82557_(base) < 1.0E-6D && worldTop.m_82557_(top) < 1.0E-6D) {
            return fallback;
        }
        Vec3 worldDirection = worldTop.m_82546_(worldBase);
        // A degenerate result (m_82556_ below 1.0E-6), as when both points convert to the same
        // place, uses fallback instead.
        return worldDirection.m_82556_() < 1.0E-6D ? fallback : worldDirection.m_82541_();
    }

    /**
     * Synchronized so that concurrent first callers run the probe only once; the public methods
     * call it directly or through another overload before reading the handles.
     */
    private static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Without the mod loaded, available stays false and all handles stay null.
        if (!ModList.get().isLoaded(VS_MOD_ID)) {
            return;
        }

        try {
            // Either Ship API class may be present. It is needed to match shipPositionToWorld's
            // first parameter and to cache getId.
            Class<?> shipClass = findClass("org.valkyrienskies.core.api.ships.Ship", "org.valkyrienskies.core.api.ships.LoadedShip");
            for (String className : VS_API_CLASSES) {
                Class<?> apiClass = tryClass(className);
                if (apiClass == null) {
                    continue;
                }

                // Each handle is probed with a predicate on name, arity and parameter types, and
                // the first parameter must be exactly Level or ServerLevel.
                if (positionToWorld == null) {
                    positionToWorld = findStaticMethod(apiClass, method -> matchesAnyName(method.getName(), new String[]{"positionToWorld", "toWorldCoordinates", "toWorldCoordinatesNullable"})
                            && method.getParameterCount() == 2
                            && isServerSafeLevelParameter(method.getParameterTypes()[0])
                            && Vec3.class.isAssignableFrom(method.getParameterTypes()[1]));
                }

                if (getShipManagingBlock == null) {
                    // Some of these names also match the three-argument chunk helper, so the
                    // parameter count separates the two handles.
                    getShipManagingBlock = findStaticMethod(apiClass, method -> matchesAnyName(method.getName(), new String[]{"getLoadedShipManagingPos", "getShipManagingBlock", "getShipObjectManagingPos", "getShipManagingPos", "getShipManagingBlockPos"})
                            && method.getParameterCount() == 2
                            && isServerSafeLevelParameter(method.getParameterTypes()[0])
                            && (BlockPos.class.isAssignableFrom(method.getParameterTypes()[1]) || Vec3.class.isAssignableFrom(method.getParameterTypes()[1])));
                }

                if (getShipManagingChunk == null) {
                    getShipManagingChunk = findStaticMethod(apiClass, method -> matchesAnyName(method.getName(), new String[]{"getLoadedShipManagingPos", "getShipObjectManagingPos", "getShipManagingPos"})
                            && method.getParameterCount() == 3
                            && isServerSafeLevelParameter(method.getParameterTypes()[0])
                            && matchesParameter(method.getParameterTypes()[1], int.class)
                            && matchesParameter(method.getParameterTypes()[2], int.class));
                }

                if (getShipById == null) {
                    getShipById = findStaticMethod(apiClass, method -> matchesAnyName(method.getName(), new String[]{"getShipById", "getLoadedShipById", "getShipObjectById"})
                            && method.getParameterCount() == 2
                            && isServerSafeLevelParameter(method.getParameterTypes()[0])
                            && matchesParameter(method.getParameterTypes()[1], long.class));
                }

                if (getShipObjectWorld == null) {
                    getShipObjectWorld = findStaticMethod(apiClass, method -> matchesAnyName(method.getName(), new String[]{"getShipObjectWorld", "getShipWorld"})
                            && method.getParameterCount() == 1
                            && isServerSafeLevelParameter(method.getParameterTypes()[0]));
                }

                if (isBlockInShipyard == null) {
                    isBlockInShipyard = findStaticMethod(apiClass, method -> method.getName().equals("isBlockInShipyard")
                            && method.getParameterCount() == 2
                            && isServerSafeLevelParameter(method.getParameterTypes()[0])
                            && BlockPos.class.isAssignableFrom(method.getParameterTypes()[1]));
                }

                if (shipPositionToWorld == null && shipClass != null) {
                    shipPositionToWorld = findStaticMethod(apiClass, method -> matchesAnyName(method.getName(), new String[]{"positionToWorld", "toWorldCoordinates", "toWorldCoordinatesNullable"})
                            && method.getParameterCount() == 2
                            && matchesParameter(method.getParameterTypes()[0], shipClass)
                            && Vec3.class.isAssignableFrom(method.getParameterTypes()[1]));
                }
            }

            if (shipClass != null) {
                // getMethod throws if getId is missing, which lands in the catch and disables all
                // compatibility.
                shipIdGetter = shipClass.getMethod("getId");
                shipIdGetter.setAccessible(true);
            }

            // Set only after every candidate class has been probed.
            available = positionToWorld != null
                    || getShipManagingBlock != null
                    || getShipManagingChunk != null
                    || getShipById != null
                    || getShipObjectWorld != null;
            if (!available) {
                GuidedMissiles.LOGGER.warn("Valkyrien Skies detectado, mas nenhum helper conhecido de coordenadas/ships foi encontrado. Compatibilidade com ships desativada.");
            }
        } catch (Throwable error) {
            // Any failure during probing clears every handle found so far; initialized stays true,
            // so there is no retry.
            disable("Falha ao inicializar compatibilidade com Valkyrien Skies", error);
        }
    }

    /**
     * Name-and-signature variant of the predicate search: the arity must match, and each parameter
     * must pass matchesParameter.
     */
    private static Method findStaticMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        return findStaticMethod(type, method -> {
            if (!method.getName().equals(name)) {
                return false;
            }
            Class<?>[] actual = method.getParameterTypes();
            if (actual.length != parameterTypes.length) {
                return false;
            }
            for (int i = 0; i < actual.length; i++) {
                if (!matchesParameter(actual[i], parameterTypes[i])) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Considers only public static methods from getMethods; the first match in that order is made
     * accessible and returned.
     */
    private static Method findStaticMethod(Class<?> type, Predicate<Method> matcher) {
        for (Method method : type.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && matcher.test(method)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static Class<?> findClass(String... names) {
        for (String name : names) {
            Class<?> type = tryClass(name);
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    /**
     * Only ClassNotFoundException is absorbed; other loading errors propagate to the catch in
     * init().
     */
    private static Class<?> tryClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Vec3 results pass through unchanged, other objects are read as vectors, and a null value
     * becomes the fallback.
     */
    private static Vec3 coerceVec3(Object value, Vec3 fallback) throws ReflectiveOperationException {
        if (value instanceof Vec3 vec3) {
            return vec3;
        }

        Vec3 converted = vectorToVec3(value);
        return converted == null ? fallback : converted;
    }

    /**
     * Primitives compare by wrapper, so long matches Long, and int matches Integer but not Long.
     * Reference types match when either is assignable to the other, so an Object parameter matches
     * any expected reference type.
     */
    private static boolean matchesParameter(Class<?> actual, Class<?> expected) {
        if (actual.isPrimitive() || expected.isPrimitive()) {
            return primitiveWrapper(actual) == primitiveWrapper(expected);
        }

        return actual.isAssignableFrom(expected) || expected.isAssignableFrom(actual);
    }

    private static boolean isServerSafeLevelParameter(Class<?> type) {
        // An exact comparison, so other Level subclasses are rejected.
        return type == Level.class || type == ServerLevel.class;
    }

    private static boolean canInvokeWithLevel(Method method, Level level) {
        // Checks only the first parameter against the runtime level object.
        return method != null && level != null && method.getParameterTypes()[0].isInstance(level);
    }

    /**
     * Maps each primitive to its wrapper; only void reaches Void.class.
     */
    private static Class<?> primitiveWrapper(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return Void.class;
    }

    /**
     * Uses the cached getId when the ship is an instance of its declaring class, and otherwise
     * searches the ship's own class. A null ship, no getter, or a non-numeric id gives NO_SHIP.
     */
    private static long extractShipId(Object ship) throws ReflectiveOperationException {
        if (ship == null) {
            return NO_SHIP;
        }

        Method getter = shipIdGetter;
        if (getter == null || !getter.getDeclaringClass().isInstance(ship)) {
            getter = findMethod(ship.getClass(), "getId");
        }

        if (getter == null) {
            return NO_SHIP;
        }

        Object value = getter.invoke(ship);
        return value instanceof Number number ? number.longValue() : NO_SHIP;
    }

    /**
     * Resets all handles so every route sees them as missing, and logs only if nothing has been
     * logged yet.
     */
    private static void disable(String message, Throwable error) {
        available = false;
        positionToWorld = null;
        getShipManagingBlock = null;
        getShipManagingChunk = null;
        getShipById = null;
        getShipObjectWorld = null;
        shipPositionToWorld = null;
        isBlockInShipyard = null;
        shipIdGetter = null;
        if (!warned) {
            warned = true;
            GuidedMissiles.LOGGER.warn(message, error);
        }
    }

    // Logs only the first failure to avoid flooding the log every tick.
    private static void warn(String message, Throwable error) {
        if (!warned) {
            warned = true;
            GuidedMissiles.LOGGER.warn(message, error);
        }
    }
}
