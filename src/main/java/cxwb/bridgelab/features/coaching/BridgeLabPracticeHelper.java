/*
 * Runs singleplayer practice-world chores for a bridging trainer by sending server commands and
 * editing the integrated server's world directly, then reports each outcome as a Result that is
 * shown in the action bar and in chat. Nearly every action first calls syncWorldContext, so the
 * config's world key matches the loaded save before marked-start data is read or written. The
 * marked start point lives in BridgeLabConfig. Marking, resetting and auto-return teleport the
 * player there and rewrite the spawnpoint, while the detection engine supplies the tracked block
 * positions to remove and is told when its drill state must change.
 */
package cxwb.bridgelab.features.coaching;

import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;
import cxwb.bridgelab.features.sessions.BridgeLabSessionRecorder;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.command.ICommandManager;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.ISaveHandler;

public class BridgeLabPracticeHelper {

    /**
     * clearStartAreaBlocks scans 3 blocks either side of the start on X and Z, and the start's
     * block Y plus 3 levels above it, so 7 * 4 * 7 = 196 positions in all.
     */
    private static final int START_AREA_CLEAR_RADIUS = 3;
    private static final int START_AREA_CLEAR_HEIGHT = 3;

    /**
     * Only the client instance is cached here; player and world fields are read fresh on each
     * call, which is why every action repeats its own null checks.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    private final BridgeLabConfig config;
    private final BridgeLabDetectionEngine engine;

    public BridgeLabPracticeHelper(BridgeLabConfig config, BridgeLabDetectionEngine engine) {
        this.config = config;
        this.engine = engine;
    }

    /**
     * Stores an empty key when neither the save directory nor a server name can be resolved.
     */
    public void syncWorldContext() {
        config.setActiveWorldKey(resolveWorldKey());
    }

    /**
     * Needs both an integrated server and a player. Each command runs with command feedback
     * suppressed, and the results are not checked, so success only means the commands were
     * dispatched. The spawnpoint uses floored player coordinates printed without decimals; for
     * example, x=10.7 becomes "10" and y=-0.3 becomes "-1".
     */
    public Result applyPracticeWorldSetup() {
        syncWorldContext();
        IntegratedServer server = getIntegratedServer();
        if (server == null || mc.field_71439_g == null) {
            return Result.failure("Practice World Setup is singleplayer only.");
        }

        String playerName = mc.field_71439_g.func_70005_c_();
        executeQuietly(server, "time set day");
        executeQuietly(server, "weather clear 999999");
        executeQuietly(server, "difficulty peaceful");
        executeQuietly(server, "gamerule doDaylightCycle false");
        executeQuietly(server, "gamerule doMobSpawning false");
        executeQuietly(server, "gamerule keepInventory true");
        executeQuietly(server, String.format(
            Locale.US,
            "spawnpoint %s %.0f %.0f %.0f",
            playerName,
            Math.floor(mc.field_71439_g.field_70165_t),
            Math.floor(mc.field_71439_g.field_70163_u),
            Math.floor(mc.field_71439_g.field_70161_v)
        ));

        return Result.success(
            "Practice world set to day, clear, peaceful, keepInventory, and no mob spawning."
        );
    }

    /**
     * Stops at the first failing step and returns that step's Result unchanged, so the caller sees
     * which step failed.
     */
    public Result setupWorldAndGiveBlocks() {
        Result setup = applyPracticeWorldSetup();
        if (!setup.success) {
            return setup;
        }

        Result blocks = giveBlocks();
        if (!blocks.success) {
            return blocks;
        }

        return Result.success("Practice world setup applied and blocks refilled.");
    }

    /**
     * Does the same work as refillHotbarBlocks, apart from its failure message.
     */
    public Result giveBlocks() {
        syncWorldContext();
        IntegratedServer server = getIntegratedServer();
        if (server == null || mc.field_71439_g == null) {
            return Result.failure("Give Blocks is singleplayer only.");
        }

        ICommandManager commandManager = server.func_71187_D();
        fillInventoryWithBlocks(commandManager, server, mc.field_71439_g.func_70005_c_());
        return Result.success("Refilled the hotbar with bridge blocks.");
    }

    /**
     * Unlike the combined setup, this and the next two actions use plain execute, so chat feedback
     * follows the world's own sendCommandFeedback rule. They need only the server, not a player.
     */
    public Result setTimeDay() {
        syncWorldContext();
        IntegratedServer server = getIntegratedServer();
        if (server == null) {
            return Result.failure("Set Time Day is singleplayer only.");
        }

        execute(server.func_71187_D(), server, "time set day");
        return Result.success("Set world time to day.");
    }

    public Result clearWeather() {
        syncWorldContext();
        IntegratedServer server = getIntegratedServer();
        if (server == null) {
            return Result.failure("Clear Weather is singleplayer only.");
        }

        execute(server.func_71187_D(), server, "weather clear 999999");
        return Result.success("Cleared weather.");
    }

    public Result setPeaceful() {
        syncWorldContext();
        IntegratedServer server = getIntegratedServer();
        if (server == null) {
            return Result.failure("Set Peaceful is singleplayer only.");
        }

        execute(server.func_71187_D(), server, "difficulty peaceful");
        return Result.success("Set difficulty to peaceful. Passive animals can still remain, which is normal.");
    }

    public Result refillHotbarBlocks() {
        syncWorldContext();
        IntegratedServer server = getIntegratedServer();
        if (server == null || mc.field_71439_g == null) {
            return Result.failure("Refill Hotbar is singleplayer only.");
        }

        ICommandManager commandManager = server.func_71187_D();
        String playerName = mc.field_71439_g.func_70005_c_();
        fillInventoryWithBlocks(commandManager, server, playerName);
        return Result.success("Refilled the hotbar with bridge blocks.");
    }

    /**
     * Steps run in a set order. Blocks from the previous drill are cleared before the new point is
     * saved. The start area is cleared after the save, because clearStartAreaBlocks reads the
     * point from the config. The engine is then notified, and the spawn is moved last. The
     * reported count sums both clearing passes.
     */
    public Result markStartPoint() {
        syncWorldContext();
        if (mc.field_71439_g == null) {
            return Result.failure("No player available to mark a start point.");
        }

        IntegratedServer server = getIntegratedServer();
        if (server == null) {
            return Result.failure("Mark Start is singleplayer only.");
        }

        int clearedBlocks = clearTrackedGuidedPracticeBlocks(server);

        config.setMarkedStartPoint(
            mc.field_71439_g.field_70165_t,
            mc.field_71439_g.field_70163_u,
            mc.field_71439_g.field_70161_v,
            mc.field_71439_g.field_70177_z,
            mc.field_71439_g.field_70125_A
        );
        // Relies on setMarkedStartPoint having just stored the new position.
        clearedBlocks += clearStartAreaBlocks(server);
        if (engine != null) {
            engine.onMarkedStartPointChanged();
        }
        updateSpawnToMarkedStart();
        return Result.success(
            clearedBlocks > 0
                ? "Marked the practice start point, updated respawn, and cleared " + clearedBlocks + " nearby drill blocks."
                : "Marked the current location as the practice start point and updated the practice respawn point."
        );
    }

    /**
     * Manual reset: delegates with automatic=false.
     */
    public Result resetToMarkedStart() {
        return resetToMarkedStart(false);
    }

    /**
     * Clears tracked blocks and resets engine state with true before teleporting, so the drill is
     * already fresh when the player lands.
     */
    public Result resetGuidedDrill() {
        syncWorldContext();
        IntegratedServer server = getIntegratedServer();
        if (server == null || mc.field_71439_g == null) {
            return Result.failure("Reset Drill is singleplayer only.");
        }
        if (!config.hasMarkedStartPoint()) {
            return Result.failure("Mark a start point first.");
        }

        int clearedBlocks = clearTrackedGuidedPracticeBlocks(server);

        if (engine != null) {
            engine.resetGuidedDrillState(true);
        }

        Result teleportResult = teleportToMarkedStart(server, false);
        if (!teleportResult.success) {
            return teleportResult;
        }
        return Result.success(
            clearedBlocks > 0
                ? "Reset the guided drill, cleared " + clearedBlocks + " tracked practice blocks, and returned to start."
                : "Reset the guided drill and returned to the marked practice start point."
        );
    }

    /**
     * Removes tracked blocks without teleporting, then resets engine state with false, unlike
     * resetGuidedDrill's true.
     */
    public Result clearTrackedPracticeBlocks() {
        syncWorldContext();
        IntegratedServer server = getIntegratedServer();
        if (server == null || mc.field_71439_g == null) {
            return Result.failure("Clear Placed Blocks is singleplayer only.");
        }

        int clearedBlocks = clearTrackedGuidedPracticeBlocks(server);
        if (engine != null) {
            engine.resetGuidedDrillState(false);
        }
        return Result.success(
            clearedBlocks > 0
                ? "Cleared " + clearedBlocks + " tracked practice blocks."
                : "No tracked practice blocks to clear."
        );
    }

    /**
     * Silent variant that returns only a boolean. On success it calls onGuidedAutoReturnedToStart
     * rather than resetGuidedDrillState, so the engine decides what an automatic return resets.
     */
    public boolean autoReturnToMarkedStart() {
        syncWorldContext();
        IntegratedServer server = getIntegratedServer();
        if (server == null || mc.field_71439_g == null || !config.hasMarkedStartPoint()) {
            return false;
        }

        Result result = teleportToMarkedStart(server, true);
        if (result.success && engine != null) {
            engine.onGuidedAutoReturnedToStart();
        }
        return result.success;
    }

    /**
     * Checks for a marked start before teleporting; engine state is reset only when the teleport
     * reports success.
     */
    private Result resetToMarkedStart(boolean automatic) {
        syncWorldContext();
        IntegratedServer server = getIntegratedServer();
        if (server == null || mc.field_71439_g == null) {
            return Result.failure("Reset To Start is singleplayer only.");
        }
        if (!config.hasMarkedStartPoint()) {
            return Result.failure("Mark a start point first.");
        }

        Result result = teleportToMarkedStart(server, automatic);
        if (result.success && engine != null) {
            engine.resetGuidedDrillState(false);
        }
        return result;
    }

    /**
     * Callers must already have checked for a player and a marked start, because both are read
     * here without checks. Coordinates, yaw and pitch are printed with two decimals, for example
     * 10.456 becomes "10.46". It always reports success, since executeQuietly returns no status.
     * The spawn is then re-pointed at the start.
     */
    private Result teleportToMarkedStart(IntegratedServer server, boolean automatic) {

        String command = String.format(
            Locale.US,
            "tp %s %.2f %.2f %.2f %.2f %.2f",
            mc.field_71439_g.func_70005_c_(),
            config.getMarkedStartX(),
            config.getMarkedStartY(),
            config.getMarkedStartZ(),
            config.getMarkedStartYaw(),
            config.getMarkedStartPitch()
        );
        executeQuietly(server, command);
        updateSpawnToMarkedStart();
        return Result.success("Returned to start.");
    }

    /**
     * Needs no server: only the config is changed and the engine notified; no blocks or spawnpoint
     * are touched.
     */
    public Result clearMarkedStartPoint() {
        syncWorldContext();
        if (!config.hasMarkedStartPoint()) {
            return Result.failure("No marked practice start point to clear.");
        }

        config.clearMarkedStartPoint();
        if (engine != null) {
            engine.onMarkedStartPointChanged();
        }
        return Result.success("Cleared the marked practice start point.");
    }

    /**
     * Displays the message whether the Result succeeded or failed; a null Result or an empty
     * message shows nothing.
     */
    public void showResult(Result result) {
        if (result == null || result.message == null || result.message.isEmpty()) {
            return;
        }

        showBridgeLabMessage(result.message);
    }

    /**
     * On success, the average-speed message replaces the Result's own text; failures and null fall
     * through to showResult.
     */
    public void showReturnResult(Result result, BridgeLabSessionRecorder recorder) {
        if (result != null && result.success) {
            showReturnedToStart(recorder);
            return;
        }
        showResult(result);
    }

    /**
     * The action bar gets one combined line, while chat gets the prefixed confirmation and, when
     * present, the speed line as a separate unprefixed message.
     */
    public void showReturnedToStart(BridgeLabSessionRecorder recorder) {
        String averageLine = buildAverageSpeedLine(recorder);
        if (mc.field_71456_v != null) {
            mc.field_71456_v.func_110326_a(
                averageLine == null ? "Returned to start." : "Returned to start. " + averageLine,
                false
            );
        }
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText("[BridgeLab] Returned to start."));
            if (averageLine != null) {
                mc.field_71439_g.func_145747_a(new ChatComponentText(averageLine));
            }
        }
    }

    /**
     * Whitespace-only messages are dropped here, which showResult's isEmpty check alone would let
     * through.
     */
    private void showBridgeLabMessage(String message) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }

        if (mc.field_71456_v != null) {
            mc.field_71456_v.func_110326_a(message, false);
        }
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText("[BridgeLab] " + message));
        }
    }

    /**
     * Returns null when the recorder has no data or the average is not positive; for example,
     * 3.456 becomes "Average speed: 3.46 placements/s".
     */
    private String buildAverageSpeedLine(BridgeLabSessionRecorder recorder) {
        if (recorder == null || !recorder.hasData()) {
            return null;
        }
        BridgeLabSessionRecorder.ReviewStats reviewStats = recorder.getReviewStats();
        if (reviewStats == null || !reviewStats.hasData() || reviewStats.averagePlacementsPerSecond <= 0.0D) {
            return null;
        }
        return String.format(Locale.US, "Average speed: %.2f placements/s", reviewStats.averagePlacementsPerSecond);
    }

    /**
     * Returns null whenever the client check fails; every caller reports that case as
     * singleplayer-only.
     */
    private IntegratedServer getIntegratedServer() {
        if (!mc.func_71356_B()) {
            return null;
        }
        return mc.func_71401_C();
    }

    /**
     * A null command manager makes this a silent no-op.
     */
    private void execute(ICommandManager commandManager, IntegratedServer server, String command) {
        if (commandManager != null) {
            commandManager.func_71556_a(server, command);
        }
    }

    /**
     * The prior sendCommandFeedback value is saved, forced to "false" for one command, and
     * restored in finally, so it is restored even if the command throws. A missing rule is
     * restored as "true". If no world server resolves, the command runs unsuppressed.
     */
    private void executeQuietly(IntegratedServer server, String command) {
        if (server == null) {
            return;
        }

        WorldServer worldServer = getActiveWorldServer(server);
        if (worldServer == null) {
            execute(server.func_71187_D(), server, command);
            return;
        }

        boolean hadRule = worldServer.func_82736_K().func_82765_e("sendCommandFeedback");
        String previousFeedback = hadRule ? worldServer.func_82736_K().func_82767_a("sendCommandFeedback") : "true";

        try {
            worldServer.func_82736_K().func_82764_b("sendCommandFeedback", "false");
            execute(server.func_71187_D(), server, command);
        } finally {
            worldServer.func_82736_K().func_82764_b("sendCommandFeedback", previousFeedback);
        }
    }

    /**
     * Overwrites hotbar slots 0 through 8, each with 64 wool of data value 0, via nine replaceitem
     * commands; the commandManager argument is not used.
     */
    private void fillInventoryWithBlocks(ICommandManager commandManager, IntegratedServer server, String playerName) {
        for (int slot = 0; slot < 9; slot++) {
            executeQuietly(
                server,
                "replaceitem entity " + playerName + " slot.hotbar." + slot + " minecraft:wool 64 0"
            );
        }
    }

    /**
     * Counts only positions where func_175623_d returned false and the two world calls ran. An
     * empty start area therefore returns 0, and markStartPoint then uses its shorter message.
     */
    private int clearStartAreaBlocks(IntegratedServer server) {
        if (server == null || mc.field_71441_e == null || !config.hasMarkedStartPoint()) {
            return 0;
        }

        // Picks the server world for the client world's dimension; unlike getActiveWorldServer, no
        // exception is caught here.
        WorldServer worldServer = server.func_71218_a(mc.field_71441_e.field_73011_w.func_177502_q());
        if (worldServer == null) {
            return 0;
        }

        int centerX = (int) Math.floor(config.getMarkedStartX());
        int startY = (int) Math.floor(config.getMarkedStartY());
        int centerZ = (int) Math.floor(config.getMarkedStartZ());
        int clearedBlocks = 0;

        for (int x = centerX - START_AREA_CLEAR_RADIUS; x <= centerX + START_AREA_CLEAR_RADIUS; x++) {
            for (int y = startY; y <= startY + START_AREA_CLEAR_HEIGHT; y++) {
                for (int z = centerZ - START_AREA_CLEAR_RADIUS; z <= centerZ + START_AREA_CLEAR_RADIUS; z++) {
                    BlockPos blockPos = new BlockPos(x, y, z);
                    if (worldServer.func_175623_d(blockPos)) {
                        continue;
                    }
                    worldServer.func_175698_g(blockPos);
                    worldServer.func_175689_h(blockPos);
                    clearedBlocks++;
                }
            }
        }

        return clearedBlocks;
    }

    /**
     * Works from a snapshot list, then clears the engine's tracking on either path. The count
     * covers every processed entry, including positions that were already cleared, so it can
     * exceed the number of blocks actually changed.
     */
    private int clearTrackedGuidedPracticeBlocks(IntegratedServer server) {
        if (engine == null || server == null) {
            return 0;
        }

        List<BlockPos> trackedBlocks = engine.getTrackedGuidedPracticeBlocksSnapshot();
        if (trackedBlocks.isEmpty()) {
            return 0;
        }

        int clearedBlocks = 0;
        // Direct world edits are preferred; the command path below is used only when no world
        // server resolves.
        WorldServer worldServer = mc.field_71441_e == null
            ? null
            : server.func_71218_a(mc.field_71441_e.field_73011_w.func_177502_q());
        if (worldServer != null) {
            for (BlockPos blockPos : trackedBlocks) {
                if (blockPos == null) {
                    continue;
                }
                if (!worldServer.func_175623_d(blockPos)) {
                    worldServer.func_175698_g(blockPos);
                    worldServer.func_175689_h(blockPos);
                }
                clearedBlocks++;
            }
            engine.clearTrackedGuidedPracticeBlocks();
            return clearedBlocks;
        }

        // Fallback: one setblock-to-air command per tracked position, each counted without
        // checking whether it succeeded.
        ICommandManager commandManager = server.func_71187_D();
        for (BlockPos blockPos : trackedBlocks) {
            execute(commandManager, server, String.format(
                Locale.US,
                "setblock %d %d %d air 0 replace",
                blockPos.func_177958_n(),
                blockPos.func_177956_o(),
                blockPos.func_177952_p()
            ));
            clearedBlocks++;
        }
        engine.clearTrackedGuidedPracticeBlocks();
        return clearedBlocks;
    }

    /**
     * Repeats its own checks, so it can be called after any marked-start change. Coordinates are
     * floored, matching the whole-block form used in applyPracticeWorldSetup.
     */
    private void updateSpawnToMarkedStart() {
        syncWorldContext();
        IntegratedServer server = getIntegratedServer();
        if (server == null || mc.field_71439_g == null || !config.hasMarkedStartPoint()) {
            return;
        }

        String command = String.format(
            Locale.US,
            "spawnpoint %s %.0f %.0f %.0f",
            mc.field_71439_g.func_70005_c_(),
            Math.floor(config.getMarkedStartX()),
            Math.floor(config.getMarkedStartY()),
            Math.floor(config.getMarkedStartZ())
        );
        executeQuietly(server, command);
    }

    /**
     * Any Throwable becomes null, which makes executeQuietly fall back to an unsuppressed command.
     */
    private WorldServer getActiveWorldServer(IntegratedServer server) {
        if (server == null || mc.field_71441_e == null) {
            return null;
        }

        try {
            return server.func_71218_a(mc.field_71441_e.field_73011_w.func_177502_q());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The save handler's directory name, trimmed, comes first. Otherwise getFolderName and then
     * getWorldName are looked up on the server by name at runtime. An empty string results when
     * all of these fail or give nothing.
     */
    private String resolveWorldKey() {
        if (mc.field_71441_e != null) {
            try {
                ISaveHandler saveHandler = mc.field_71441_e.func_72860_G();
                if (saveHandler != null) {
                    String worldDirectory = saveHandler.func_75760_g();
                    if (worldDirectory != null && !worldDirectory.trim().isEmpty()) {
                        return worldDirectory.trim();
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        IntegratedServer server = getIntegratedServer();
        if (server == null) {
            return "";
        }

        String reflectedWorldKey = getServerString(server, "getFolderName");
        if (reflectedWorldKey.isEmpty()) {
            reflectedWorldKey = getServerString(server, "getWorldName");
        }
        return reflectedWorldKey;
    }

    /**
     * Looks up a public no-argument method by name. A missing method, any thrown exception or a
     * null value all give "", and other values are trimmed.
     */
    private String getServerString(IntegratedServer server, String methodName) {
        try {
            Method method = server.getClass().getMethod(methodName);
            Object value = method.invoke(server);
            return value == null ? "" : value.toString().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Immutable success flag and message pair, built only through the two factories.
     */
    public static class Result {
        public final boolean success;
        public final String message;

        private Result(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public static Result success(String message) {
            return new Result(true, message);
        }

        public static Result failure(String message) {
            return new Result(false, message);
        }
    }
}
