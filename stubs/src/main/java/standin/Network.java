// The host's in-process network: delivers SimpleChannel messages and menu openings between the server and the local client.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class Network {
    /** The player of this JVM's client (the host sets it when the player joins; null when none). */
    public static ServerPlayer localPlayer;

    /**
     * Set by the client while one is attached (cleared when it stops): vanilla packets sent to the local player.
     * A client counts as attached while this is non-null: mod messages and menu openings for the local player then
     * also go to its queue, run by pumpClient().
     */
    public static Consumer<Object> clientVanillaSink;

    /** Set by the client: opens the client side of a menu the server opened for the local player. */
    public static MenuOpener clientMenuOpener;

    /** The client's side of NetworkHooks.openScreen. */
    @FunctionalInterface
    public interface MenuOpener {
        void open(MenuType<?> type, int containerId, Component title, FriendlyByteBuf extraData);
    }

    private static final Queue<Runnable> TO_SERVER = new ArrayDeque<>();
    private static final Queue<Runnable> TO_CLIENT = new ArrayDeque<>();
    private static final List<Class<?>> MESSAGES = new ArrayList<>();
    private static final Map<ServerPlayer, AbstractContainerMenu> LAST_MENU = new IdentityHashMap<>();
    private static int containerCounter;

    private Network() {}

    /** Runs the server-bound messages sent since the last call (the start of a server tick). */
    public static void pumpServer() { drain(TO_SERVER); }

    /** Runs the client-bound messages and menu openings queued for the local client (the start of a client tick). */
    public static void pumpClient() { drain(TO_CLIENT); }

    private static void drain(Queue<Runnable> queue) {
        for (int n = queue.size(); n > 0; n--) {
            Runnable task = queue.poll();
            if (task == null) break;
            task.run();
        }
    }

    /** The message classes registered on SimpleChannels, in registration order. */
    public static List<Class<?>> registeredMessages() { return Collections.unmodifiableList(MESSAGES); }

    /** The menu last opened for that player through NetworkHooks.openScreen (null if none). */
    public static AbstractContainerMenu lastMenu(ServerPlayer player) { return LAST_MENU.get(player); }

    /** Forgets everything tied to a world (queues, local player, menus, container ids); call when a server starts or stops. */
    public static void hostReset() {
        TO_SERVER.clear();
        TO_CLIENT.clear();
        LAST_MENU.clear();
        containerCounter = 0;
        localPlayer = null;
    }

    /** Whether a client is attached for the local player. */
    public static boolean clientAttached() { return clientVanillaSink != null; }

    /** Host (SimpleChannel): a message class registered. */
    public static void hostMessageRegistered(Class<?> type) { MESSAGES.add(type); }

    /** Host (SimpleChannel): runs at the start of the next server tick. */
    public static void hostQueueToServer(Runnable task) { TO_SERVER.add(task); }

    /** Host (SimpleChannel, NetworkHooks): runs at the local client's next tick; dropped when no client is attached. */
    public static void hostQueueToClient(Runnable task) {
        if (clientAttached()) TO_CLIENT.add(task);
    }

    /** Host (NetworkHooks): the next container id, 1..100 like vanilla's per-player counter. */
    public static int hostNextContainerId() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /** Host (NetworkHooks): records the menu opened for a player. */
    public static void hostMenuOpened(ServerPlayer player, AbstractContainerMenu menu) { LAST_MENU.put(player, menu); }
}
