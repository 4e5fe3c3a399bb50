// Stand-in for Forge's net.minecraftforge.fml.DistExecutor, written from the mod's calls.
package net.minecraftforge.fml;

import java.util.function.Supplier;
import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private DistExecutor() {}

    /** unsafeRunWhenOn(dist, toRun): runs only on that physical side (the stand-in is a client). */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == Dist.CLIENT) toRun.get().run();
    }
}
