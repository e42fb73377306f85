/*
 * Records gameplay telemetry as one JSON object per line into a timestamped file under a devlogs
 * directory, optionally gzip-compressed. Public record methods build each line in a shared
 * StringBuilder and offer it to a bounded queue. A daemon writer thread drains that queue into a
 * BufferedWriter, flushing by line count, by elapsed time, or when a stop has fully drained.
 * startSession and stopSession run under the instance monitor, and the writer thread's cleanup
 * takes the same monitor, so the next session cannot open a writer until the previous thread has
 * closed its file. The config's dev-recording flag mirrors whether a session is active, and
 * lastStatusText reports the outcome for display.
 */
package cxwb.bridgelab.features.sessions;

import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;
import cxwb.bridgelab.features.detection.GroundTruthLabel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovementInput;
import net.minecraft.util.MovingObjectPosition;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class BridgeLabDevRecorder {
    private static final Logger LOGGER = LogManager.getLogger("BridgeLab");
    private static final int QUEUE_CAPACITY = 8192;
    private static final int WRITER_BUFFER_SIZE = 64 * 1024;
    private static final int FLUSH_LINE_THRESHOLD = 20;
    private static final long FLUSH_INTERVAL_MS = 1000L;

    /**
     * Game client handle read for the player, world, key bindings and current ray trace. Any of
     * these may be null, so every read below is null-guarded.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    private final BridgeLabConfig config;
    private final BridgeLabDetectionEngine engine;
    private final File devLogDirectory;
    /**
     * Hand-off between the threads that build lines and the writer thread. Its capacity of 8192
     * bounds memory when the disk falls behind.
     */
    private final ArrayBlockingQueue<String> queue;
    /**
     * Reused for every line. beginObject empties it, and finishLine turns it into a String before
     * the next line can start, so one record call must finish before another begins.
     */
    private final StringBuilder lineBuffer;

    /**
     * Volatile because the writer thread reads it in its loop condition to decide when to stop.
     */
    private volatile boolean recording;
    private volatile File currentLogFile;
    private volatile String lastStatusText;
    private volatile String sessionContextName;

    /**
     * Opened by startSession and set to null only by closeWriterQuietly. The writer thread treats
     * a null writer as a signal to leave its loop.
     */
    private BufferedWriter writer;
    private Thread writerThread;
    /**
     * Counts non-forced lines rejected by a full queue. Reset at each session start and used only
     * to pace warnings.
     */
    private long droppedLines;

    /**
     * Builds the recorder idle. If the stored config still says recording is on, the flag is
     * reset, because no writer exists yet.
     */
    public BridgeLabDevRecorder(BridgeLabConfig config, BridgeLabDetectionEngine engine, File dataDirectory) {
        this.config = config;
        this.engine = engine;
        this.devLogDirectory = new File(dataDirectory, "devlogs");
        this.queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        this.lineBuffer = new StringBuilder(2048);
        this.lastStatusText = "Idle";
        this.sessionContextName = "";
        if (config.isDevRecordingEnabled()) {
            config.setDevRecordingEnabled(false);
        }
    }

    /**
     * Opens a new session, making label the current label, or keeping the stored label when label
     * is null. If the directory or file cannot be created, the method returns with recording off
     * and an explanatory status instead of throwing.
     */
    public synchronized void startSession(GroundTruthLabel label) {
        stopSession();
        // The stopped writer thread must finish its file before the writer is replaced. wait
        // releases the lock that thread's cleanup takes; the cleanup clears writerThread.
        while (this.writerThread != null) {
            try {
                this.wait(10L);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag and abandons the start, since the old thread may
                // still own the writer.
                Thread.currentThread().interrupt();
                return;
            }
        }

        if (label == null) {
            label = this.config.getDevCurrentLabel();
        } else {
            this.config.setDevCurrentLabel(label);
        }

        // mkdirs runs only when the directory is missing. A failure here leaves no writer, thread
        // or file behind.
        if (!this.devLogDirectory.isDirectory() && !this.devLogDirectory.mkdirs()) {
            this.lastStatusText = "Unable to create devlogs directory.";
            return;
        }

        File logFile = new File(this.devLogDirectory, this.buildFileName(this.config.isDevUseGzip()));
        try {
            // Opened in append mode, so a second session whose name lands in the same second adds
            // to that file. With gzip, each such session writes its own compressed member after
            // the previous one.
            OutputStream output = new FileOutputStream(logFile, true);
            if (this.config.isDevUseGzip()) {
                output = new GZIPOutputStream(output);
            }

            this.writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8), WRITER_BUFFER_SIZE);
            // Lines left from an earlier session are discarded, and the drop counter restarts, so
            // warnings count from one again.
            this.queue.clear();
            this.droppedLines = 0L;
            this.currentLogFile = logFile;
            // Must be true before the thread starts: the loop condition checks it first, and an
            // empty queue with recording false would end the thread at once.
            this.recording = true;
            this.lastStatusText = "Recording to " + logFile.getAbsolutePath();
            this.config.setDevRecordingEnabled(true);

            this.writerThread = new Thread(new WriterLoop(), "BridgeLab-BridgeLabDevRecorder");
            this.writerThread.setDaemon(true);
            this.writerThread.start();

            // The start record is forced so it is queued even if the queue is somehow full. It
            // names the file because currentLogFile was already set.
            this.enqueueSessionEvent("start", label, true);
        } catch (IOException exception) {
            // The writer may already have been created, for example when opening gzip fails after
            // the file stream opened. Closing it and clearing the state leaves the recorder idle,
            // as it was before.
            this.closeWriterQuietly();
            this.currentLogFile = null;
            this.recording = false;
            this.config.setDevRecordingEnabled(false);
            this.lastStatusText = "Unable to open dev log file.";
            LOGGER.warn("BridgeLab dev recorder failed to start", exception);
        }
    }

    /**
     * Ends the session without waiting for the file to close. The writer thread finishes draining,
     * flushes, closes and clears its own fields afterwards. Calling it while nothing is open does
     * nothing.
     */
    public synchronized void stopSession() {
        if (!this.recording && this.writer == null && this.writerThread == null) {
            return;
        }

        // Captured now because the writer thread may clear currentLogFile as soon as recording
        // turns false.
        String stoppedPath = this.getCurrentLogPath();
        if (this.recording) {
            // Pending lines stay queued, and the writer thread drains them before the forced stop
            // record.
            this.enqueueSessionEvent("stop", this.config.getDevCurrentLabel(), true);
        }

        // Set only after the stop record is queued. Records from other threads that check
        // recording after this line are skipped, so the stop record is the last normal line.
        this.recording = false;
        this.config.setDevRecordingEnabled(false);

        // The writer thread drains the queue and closes the file itself once woken up.
        Thread activeWriterThread = this.writerThread;
        // When the caller is the writer thread itself, nothing is interrupted, because that thread
        // is already on its way out of its loop.
        if (activeWriterThread != null && activeWriterThread != Thread.currentThread()) {
            // Interrupting cuts short the writer's 50 ms poll, so it rechecks its loop condition
            // promptly instead of waiting for the timeout.
            activeWriterThread.interrupt();
        } else if (activeWriterThread == null) {
            // With no thread left, such as after a failed start, the file is closed right here.
            this.closeWriterQuietly();
            this.currentLogFile = null;
        }

        this.lastStatusText = stoppedPath.isEmpty() ? "Idle" : "Stopped: " + stoppedPath;
    }

    public void setCurrentLabel(GroundTruthLabel label) {
        this.config.setDevCurrentLabel(label);
    }

    /**
     * Stops any session first and then deletes regular files directly inside devlogs.
     * Subdirectories are skipped, and a failed delete makes the result false while the loop goes
     * on to the other files.
     */
    public boolean resetStoredLogs() {
        this.stopSession();
        boolean deletedAll = true;
        if (this.devLogDirectory.isDirectory()) {
            File[] files = this.devLogDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file == null || !file.isFile()) {
                        continue;
                    }
                    if (!file.delete()) {
                        deletedAll = false;
                    }
                }
            }
        }

        this.lastStatusText = deletedAll ? "Dev logs reset." : "Some dev logs could not be deleted.";
        return deletedAll;
    }

    public void setSessionContextName(String sessionName) {
        // A null name is stored as an empty string and other names are trimmed, so every record
        // gets a string value for sessionName.
        this.sessionContextName = sessionName == null ? "" : sessionName.trim();
    }

    public GroundTruthLabel getCurrentLabel() {
        return this.config.getDevCurrentLabel();
    }

    public boolean isRecording() {
        return this.recording;
    }

    public File getCurrentLogFile() {
        return this.currentLogFile;
    }

    public String getCurrentLogPath() {
        return this.currentLogFile == null ? "" : this.currentLogFile.getAbsolutePath();
    }

    public String getLastStatusText() {
        return this.lastStatusText;
    }

    /**
     * Writes a full per-tick snapshot, only when verbose tick logging is on. When there is no
     * player or world, the affected fields become JSON null rather than the line being skipped.
     */
    public void recordTick(long tickCounter, boolean useItemPressedEdge) {
        if (!this.recording || !this.config.isDevVerboseTickLogging()) {
            return;
        }

        EntityPlayerSP player = this.mc.field_71439_g;
        MovementInput movementInput = player == null ? null : player.field_71158_b;
        // One timestamp is shared by the tick record and its nested mouse snapshot, so the two
        // always agree.
        long systemTimeMs = System.currentTimeMillis();

        this.beginObject("tick");
        this.appendLongField("systemTimeMs", systemTimeMs);
        this.appendLongField("tickCounter", tickCounter);
        this.appendNullableLongField("worldTime", this.mc.field_71441_e == null ? null : Long.valueOf(this.mc.field_71441_e.func_82737_E()));
        this.appendVec3Field("playerPos",
            player == null ? null : Double.valueOf(player.field_70165_t),
            player == null ? null : Double.valueOf(player.field_70163_u),
            player == null ? null : Double.valueOf(player.field_70161_v));
        this.appendVec3Field("lastTickPos",
            player == null ? null : Double.valueOf(player.field_70142_S),
            player == null ? null : Double.valueOf(player.field_70137_T),
            player == null ? null : Double.valueOf(player.field_70136_U));
        this.appendVec3Field("motion",
            player == null ? null : Double.valueOf(player.field_70159_w),
            player == null ? null : Double.valueOf(player.field_70181_x),
            player == null ? null : Double.valueOf(player.field_70179_y));
        this.appendNullableDoubleField("yaw", player == null ? null : Double.valueOf(player.field_70177_z));
        this.appendNullableDoubleField("pitch", player == null ? null : Double.valueOf(player.field_70125_A));
        this.appendMovementInputField("movementInput", movementInput);
        this.appendStateFlagsField("stateFlags", player);
        this.appendKeyStatesField("keyStates", useItemPressedEdge);
        this.appendMouseSnapshotField("mouse", systemTimeMs);
        this.appendDetectionField("detection");
        this.appendRayTraceField("rayTrace", this.captureRayTrace(this.mc.field_71476_x));
        this.appendStringField("groundTruthLabel", this.config.getDevCurrentLabel().name());
        this.appendStringField("sessionName", this.sessionContextName);
        this.finishLine();
    }

    /**
     * Copies the mouse event that is current in LWJGL, so it only makes sense when called while
     * the caller is processing that event.
     */
    public void recordMouseEvent() {
        if (!this.recording) {
            return;
        }

        this.beginObject("mouse");
        this.appendLongField("systemTimeMs", System.currentTimeMillis());
        this.appendLongField("eventNanoTime", Mouse.getEventNanoseconds());
        this.appendIntField("eventButton", Mouse.getEventButton());
        this.appendBooleanField("eventButtonState", Mouse.getEventButtonState());
        this.appendIntField("eventX", Mouse.getEventX());
        this.appendIntField("eventY", Mouse.getEventY());
        this.appendIntField("eventDX", Mouse.getEventDX());
        this.appendIntField("eventDY", Mouse.getEventDY());
        this.appendIntField("eventDWheel", Mouse.getEventDWheel());
        this.appendStringField("groundTruthLabel", this.config.getDevCurrentLabel().name());
        this.appendStringField("sessionName", this.sessionContextName);
        this.finishLine();
    }

    public void recordKeyboardEvent() {
        if (!this.recording) {
            return;
        }

        char eventCharacter = Keyboard.getEventCharacter();
        // A character code of zero means the key produced no character, and it is written as JSON
        // null.
        String eventChar = eventCharacter == 0 ? null : String.valueOf(eventCharacter);
        this.beginObject("keyboard");
        this.appendLongField("systemTimeMs", System.currentTimeMillis());
        this.appendLongField("eventNanoTime", Keyboard.getEventNanoseconds());
        this.appendIntField("eventKey", Keyboard.getEventKey());
        this.appendBooleanField("eventKeyState", Keyboard.getEventKeyState());
        this.appendStringField("eventChar", eventChar);
        this.appendStringField("groundTruthLabel", this.config.getDevCurrentLabel().name());
        this.appendStringField("sessionName", this.sessionContextName);
        this.finishLine();
    }

    /**
     * The placement's own timestamp is used instead of the current time, so the record dates the
     * placement, not when it was logged.
     */
    public void recordPlacement(BridgeLabDetectionEngine.PlacementEvent event) {
        if (!this.recording || event == null) {
            return;
        }

        this.beginObject("placement");
        this.appendLongField("systemTimeMs", event.timestamp);
        this.appendBlockPosField("placedPos", event.pos);
        this.appendBlockPosField("targetPos", event.targetPos);
        this.appendRayTraceField("lookedAt", event.lookedAt);
        this.appendIntField("faceHit", event.faceHit);
        this.appendBlockStateField(event.pos);
        this.appendDoubleField("dx", event.dx);
        this.appendDoubleField("dy", event.dy);
        this.appendDoubleField("dz", event.dz);
        this.appendDoubleField("playerOffsetX", event.playerOffsetX);
        this.appendDoubleField("playerOffsetY", event.playerOffsetY);
        this.appendDoubleField("playerOffsetZ", event.playerOffsetZ);
        this.appendDoubleField("horizontalDistance", event.horizontalDistance);
        this.appendDoubleField("verticalDelta", event.verticalDelta);
        this.appendDoubleField("playerHorizontalSpeed", event.playerHorizontalSpeed);
        this.appendDoubleField("confidence", event.confidence);
        this.appendLongField("intervalMs", event.interval);
        this.appendStringField("clickMode", event.clickMode.name());
        this.appendStringField("mode", event.mode.name());
        // Adds the mode folded into the three names ONE_STACK, SPEED_BRIDGE and IDLE, next to the
        // raw mode name.
        this.appendStringField("classificationMode", this.classifyPlacementMode(event.mode));
        this.appendStringField("classification", event.classification.name());
        this.appendIntField("placementsPerSecond", event.placementsPerSecond);
        this.appendBooleanField("crouchActive", event.crouchActive);
        this.appendBooleanField("jumpActive", event.jumpActive);
        this.appendBooleanField("useItemActive", event.useItemActive);
        this.appendBooleanField("forwardKeyDown", event.forwardKeyDown);
        this.appendBooleanField("backKeyDown", event.backKeyDown);
        this.appendBooleanField("leftKeyDown", event.leftKeyDown);
        this.appendBooleanField("rightKeyDown", event.rightKeyDown);
        this.appendStringField("hint", event.hint);
        this.appendStringField("groundTruthLabel", this.config.getDevCurrentLabel().name());
        this.appendStringField("sessionName", this.sessionContextName);
        this.finishLine();
    }

    /**
     * Session records carry the log path and fall back to SPEED_BRIDGE when no label is given.
     * With force, the line is queued even after recording turned false and may push out the oldest
     * queued line.
     */
    private void enqueueSessionEvent(String action, GroundTruthLabel label, boolean force) {
        this.beginObject("session");
        this.appendLongField("systemTimeMs", System.currentTimeMillis());
        this.appendStringField("action", action);
        this.appendStringField("label", (label == null ? GroundTruthLabel.SPEED_BRIDGE : label).name());
        this.appendStringField("path", this.getCurrentLogPath());
        this.appendStringField("sessionName", this.sessionContextName);
        this.finishLine(force);
    }

    /**
     * The name is written with the top-level comma rule. The nested members use appendObjectField,
     * which puts a comma only after something other than an opening brace.
     */
    private void appendMovementInputField(String name, MovementInput movementInput) {
        this.appendFieldName(name);
        this.lineBuffer.append('{');
        this.appendObjectField("moveForward", movementInput == null ? null : Float.valueOf(movementInput.field_78900_b));
        this.appendObjectField("moveStrafe", movementInput == null ? null : Float.valueOf(movementInput.field_78902_a));
        this.appendObjectField("jump", movementInput == null ? null : Boolean.valueOf(movementInput.field_78901_c));
        this.appendObjectField("sneak", movementInput == null ? null : Boolean.valueOf(movementInput.field_78899_d));
        this.lineBuffer.append('}');
    }

    private void appendStateFlagsField(String name, EntityPlayerSP player) {
        this.appendFieldName(name);
        this.lineBuffer.append('{');
        this.appendObjectField("isSneaking", player == null ? null : Boolean.valueOf(player.func_70093_af()));
        this.appendObjectField("isSprinting", player == null ? null : Boolean.valueOf(player.func_70051_ag()));
        this.appendObjectField("onGround", player == null ? null : Boolean.valueOf(player.field_70122_E));
        this.appendObjectField("isCollidedHorizontally", player == null ? null : Boolean.valueOf(player.field_70123_F));
        this.lineBuffer.append('}');
    }

    private void appendKeyStatesField(String name, boolean useItemPressedEdge) {
        this.appendFieldName(name);
        this.lineBuffer.append('{');
        this.appendObjectField("useItemDown", this.isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74313_G));
        this.appendObjectField("useItemPressedEdge", useItemPressedEdge);
        this.appendObjectField("attackDown", this.isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74312_F));
        this.appendObjectField("jumpDown", this.isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74314_A));
        this.appendObjectField("sneakDown", this.isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74311_E));
        this.appendObjectField("forwardDown", this.isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74351_w));
        this.appendObjectField("backDown", this.isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74368_y));
        this.appendObjectField("leftDown", this.isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74370_x));
        this.appendObjectField("rightDown", this.isKeyDown(this.mc.field_71474_y == null ? null : this.mc.field_71474_y.field_74366_z));
        this.lineBuffer.append('}');
    }

    /**
     * The x and y readings are the current cursor position, while dx, dy and dWheel come from the
     * most recent event, not from movement since the previous tick.
     */
    private void appendMouseSnapshotField(String name, long systemTimeMs) {
        this.appendFieldName(name);
        this.lineBuffer.append('{');
        this.appendObjectField("systemTimeMs", systemTimeMs);
        this.appendObjectField("x", Mouse.getX());
        this.appendObjectField("y", Mouse.getY());
        // The event deltas are read because getDX, getDY and getDWheel reset what the game and
        // the GUI still have to read.
        this.appendObjectField("dx", Mouse.getEventDX());
        this.appendObjectField("dy", Mouse.getEventDY());
        this.appendObjectField("dWheel", Mouse.getEventDWheel());
        this.lineBuffer.append('}');
    }

    /**
     * The click mode is the only detection value checked for null. The other engine getters are
     * used as returned.
     */
    private void appendDetectionField(String name) {
        BridgeLabDetectionEngine.ClickMode clickMode = this.engine.getLastClickMode();
        this.appendFieldName(name);
        this.lineBuffer.append('{');
        this.appendObjectField("state", this.engine.getState().name());
        this.appendObjectField("mode", this.engine.getLastPlacementMode().name());
        this.appendObjectField("classificationMode", this.classifyPlacementMode(this.engine.getLastPlacementMode()));
        this.appendObjectField("classification", this.engine.getLastPlacementClassification().name());
        this.appendObjectField("clickMode", clickMode == null ? null : clickMode.name());
        this.appendObjectField("placementsPerSecond", this.engine.getPlacementsPerSecond());
        this.lineBuffer.append('}');
    }

    private void appendRayTraceField(String name, BridgeLabDetectionEngine.RayTraceSnapshot snapshot) {
        this.appendFieldName(name);
        // A missing ray trace becomes a single JSON null instead of an object of nulls.
        if (snapshot == null) {
            this.lineBuffer.append("null");
            return;
        }

        this.lineBuffer.append('{');
        this.appendObjectField("typeOfHit", snapshot.typeOfHit);
        this.appendObjectField("blockX", snapshot.blockPos == null ? null : Integer.valueOf(snapshot.blockPos.func_177958_n()));
        this.appendObjectField("blockY", snapshot.blockPos == null ? null : Integer.valueOf(snapshot.blockPos.func_177956_o()));
        this.appendObjectField("blockZ", snapshot.blockPos == null ? null : Integer.valueOf(snapshot.blockPos.func_177952_p()));
        this.appendObjectField("sideHit", snapshot.sideHit);
        this.appendHitVecField("hitVec", snapshot);
        this.appendObjectField("subHit", snapshot.subHit);
        this.lineBuffer.append('}');
    }

    /**
     * Writes three top-level fields rather than one nested object. Without a world or a position,
     * all three are null, so the keys stay the same on every placement line.
     */
    private void appendBlockStateField(BlockPos pos) {
        if (this.mc.field_71441_e == null || pos == null) {
            this.appendStringField("blockName", null);
            this.appendNullableIntField("blockId", null);
            this.appendNullableIntField("blockMeta", null);
            return;
        }

        // The block state is read when the record is written, from the world the client holds at
        // that moment.
        IBlockState blockState = this.mc.field_71441_e.func_180495_p(pos);
        Block block = blockState.func_177230_c();
        Object name = Block.field_149771_c.func_177774_c(block);
        this.appendStringField("blockName", name == null ? null : name.toString());
        this.appendIntField("blockId", Block.func_149682_b(block));
        this.appendIntField("blockMeta", block.func_176201_c(blockState));
    }

    /**
     * Copies the ray trace into a snapshot. A missing side becomes -1 and a missing hit vector
     * becomes 0, 0, 0, so those two cases still yield numbers.
     */
    private BridgeLabDetectionEngine.RayTraceSnapshot captureRayTrace(MovingObjectPosition ray) {
        if (ray == null) {
            return null;
        }

        BlockPos blockPos = ray.func_178782_a() == null ? null : new BlockPos(ray.func_178782_a());
        int sideHit = ray.field_178784_b == null ? -1 : ray.field_178784_b.func_176745_a();
        double hitX = ray.field_72307_f == null ? 0.0D : ray.field_72307_f.field_72450_a;
        double hitY = ray.field_72307_f == null ? 0.0D : ray.field_72307_f.field_72448_b;
        double hitZ = ray.field_72307_f == null ? 0.0D : ray.field_72307_f.field_72449_c;
        Integer subHit = ray.field_72313_a == null ? null : Integer.valueOf(ray.subHit);
        return new BridgeLabDetectionEngine.RayTraceSnapshot(ray.field_72313_a.name(), blockPos, sideHit, hitX, hitY, hitZ, subHit);
    }

    private boolean isKeyDown(KeyBinding keyBinding) {
        return keyBinding != null && keyBinding.func_151470_d();
    }

    /**
     * Any other mode, including null, is reported as IDLE. For example, a mode of SPEED_BRIDGE
     * gives "SPEED_BRIDGE", and null gives "IDLE".
     */
    private String classifyPlacementMode(BridgeLabDetectionEngine.PlacementMode mode) {
        if (mode == BridgeLabDetectionEngine.PlacementMode.ONE_STACK) {
            return "ONE_STACK";
        }
        return mode == BridgeLabDetectionEngine.PlacementMode.SPEED_BRIDGE ? "SPEED_BRIDGE" : "IDLE";
    }

    /**
     * Each line begins with a "type" member. With an empty buffer, no comma is put before it,
     * which yields, for example, {"type":"tick".
     */
    private void beginObject(String type) {
        this.lineBuffer.setLength(0);
        this.lineBuffer.append('{');
        this.appendStringField("type", type);
    }

    private void finishLine() {
        this.finishLine(false);
    }

    private void finishLine(boolean force) {
        this.lineBuffer.append('}');
        this.enqueueRaw(this.lineBuffer.toString(), force);
    }

    /**
     * Never blocks the caller: offer fails at once when the queue is full. A forced line evicts
     * the oldest queued line to get in. A normal line is dropped, and a warning is logged at the
     * 1st, 256th, 512th drop and so on.
     */
    private void enqueueRaw(String line, boolean force) {
        if (line == null || (!this.recording && !force)) {
            return;
        }

        if (this.queue.offer(line)) {
            return;
        }

        if (force) {
            this.queue.poll();
            this.queue.offer(line);
            return;
        }

        ++this.droppedLines;
        if (this.droppedLines == 1L || this.droppedLines % 256L == 0L) {
            LOGGER.warn("BridgeLab dev recorder queue full, dropping events ({} dropped)", this.droppedLines);
        }
    }

    /**
     * Runs on the writer thread after an I/O error. It turns recording off and closes the file
     * under the monitor, so startSession cannot open a new writer at the same time.
     */
    private synchronized void handleWriterFailure(Throwable throwable) {
        File failedFile = this.currentLogFile;
        this.recording = false;
        this.config.setDevRecordingEnabled(false);
        this.lastStatusText = failedFile == null ? "Dev recorder write failed." : "Dev recorder write failed: " + failedFile.getAbsolutePath();
        LOGGER.warn("BridgeLab dev recorder writer failed", throwable);
        this.closeWriterQuietly();
        this.currentLogFile = null;
    }

    /**
     * Flushes and closes separately so that a flush error still lets close run. The field is
     * nulled in finally even if close throws, and the writer loop then sees null and exits.
     */
    private synchronized void closeWriterQuietly() {
        if (this.writer == null) {
            return;
        }

        try {
            this.writer.flush();
        } catch (IOException ignored) {
        }

        try {
            this.writer.close();
        } catch (IOException ignored) {
        } finally {
            this.writer = null;
        }
    }

    /**
     * The timestamp uses the JVM default time zone.
     */
    private String buildFileName(boolean gzip) {
        // Locale.US keeps the digits ASCII. The name has one-second resolution, for example
        // dev-yyyyMMdd-HHmmss.jsonl, with .gz added when compressing. A session started within
        // the same second appends to that file instead of replacing it.
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        return "dev-" + timestamp + (gzip ? ".jsonl.gz" : ".jsonl");
    }

    private void appendFieldName(String name) {
        // A length above one means the buffer holds more than the opening brace. For example,
        // after {"type":"tick" the next name gets a leading comma.
        if (this.lineBuffer.length() > 1) {
            this.lineBuffer.append(',');
        }
        this.appendJsonString(this.lineBuffer, name);
        this.lineBuffer.append(':');
    }

    private void appendStringField(String name, String value) {
        this.appendFieldName(name);
        this.appendStringValue(this.lineBuffer, value);
    }

    private void appendIntField(String name, int value) {
        this.appendFieldName(name);
        this.lineBuffer.append(value);
    }

    private void appendLongField(String name, long value) {
        this.appendFieldName(name);
        this.lineBuffer.append(value);
    }

    private void appendDoubleField(String name, double value) {
        this.appendFieldName(name);
        this.appendDoubleValue(this.lineBuffer, value);
    }

    private void appendBooleanField(String name, boolean value) {
        this.appendFieldName(name);
        this.lineBuffer.append(value);
    }

    private void appendNullableIntField(String name, Integer value) {
        this.appendFieldName(name);
        this.appendObjectValue(this.lineBuffer, value);
    }

    private void appendNullableLongField(String name, Long value) {
        this.appendFieldName(name);
        this.appendObjectValue(this.lineBuffer, value);
    }

    private void appendNullableDoubleField(String name, Double value) {
        this.appendFieldName(name);
        this.appendObjectValue(this.lineBuffer, value);
    }

    private void appendBlockPosField(String name, BlockPos pos) {
        this.appendFieldName(name);
        if (pos == null) {
            this.lineBuffer.append("null");
            return;
        }

        this.lineBuffer.append('{');
        this.appendObjectField("x", pos.func_177958_n());
        this.appendObjectField("y", pos.func_177956_o());
        this.appendObjectField("z", pos.func_177952_p());
        this.lineBuffer.append('}');
    }

    private void appendVec3Field(String name, Double x, Double y, Double z) {
        this.appendFieldName(name);
        if (x == null || y == null || z == null) {
            this.lineBuffer.append("null");
            return;
        }

        this.lineBuffer.append('{');
        this.appendObjectField("x", x);
        this.appendObjectField("y", y);
        this.appendObjectField("z", z);
        this.lineBuffer.append('}');
    }

    private void appendHitVecField(String name, BridgeLabDetectionEngine.RayTraceSnapshot snapshot) {
        // Same comma rule as appendObjectField, since this field always sits inside the ray-trace
        // object.
        if (this.lineBuffer.charAt(this.lineBuffer.length() - 1) != '{') {
            this.lineBuffer.append(',');
        }
        this.appendJsonString(this.lineBuffer, name);
        this.lineBuffer.append(':');
        if (snapshot == null) {
            this.lineBuffer.append("null");
            return;
        }

        this.lineBuffer.append('{');
        this.appendObjectField("x", snapshot.hitX);
        this.appendObjectField("y", snapshot.hitY);
        this.appendObjectField("z", snapshot.hitZ);
        this.lineBuffer.append('}');
    }

    private void appendObjectField(String name, Object value) {
        if (this.lineBuffer.charAt(this.lineBuffer.length() - 1) != '{') {
            this.lineBuffer.append(',');
        }
        this.appendJsonString(this.lineBuffer, name);
        this.lineBuffer.append(':');
        this.appendObjectValue(this.lineBuffer, value);
    }

    /**
     * Float and Double go through the NaN and infinity check. Other numbers and booleans are
     * written bare. Anything else is written as the JSON string of its toString().
     */
    private void appendObjectValue(StringBuilder builder, Object value) {
        if (value == null) {
            builder.append("null");
            return;
        }

        if (value instanceof String) {
            this.appendJsonString(builder, (String) value);
            return;
        }

        if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                this.appendDoubleValue(builder, ((Number) value).doubleValue());
            } else {
                builder.append(value.toString());
            }
            return;
        }

        if (value instanceof Boolean) {
            builder.append(value.toString());
            return;
        }

        this.appendJsonString(builder, value.toString());
    }

    private void appendStringValue(StringBuilder builder, String value) {
        if (value == null) {
            builder.append("null");
            return;
        }
        this.appendJsonString(builder, value);
    }

    private void appendJsonString(StringBuilder builder, String value) {
        builder.append('"');
        for (int index = 0; index < value.length(); ++index) {
            char character = value.charAt(index);
            switch (character) {
                case '\\':
                    builder.append("\\\\");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (character < 32) {
                        builder.append(String.format(Locale.US, "\\u%04x", (int) character));
                    } else {
                        builder.append(character);
                    }
            }
        }
        builder.append('"');
    }

    private void appendDoubleValue(StringBuilder builder, double value) {
        // JSON has no NaN or infinity literals, so these become null. Double.toString output such
        // as 1.0E10 is still valid JSON.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            builder.append("null");
            return;
        }
        builder.append(Double.toString(value));
    }

    /**
     * Owns the file for one session and keeps running while recording is on or lines remain. This
     * lets the stop record and anything queued before it reach disk after stopSession returns.
     */
    private final class WriterLoop implements Runnable {
        @Override
        public void run() {
            int pendingLines = 0;
            long lastFlushMs = System.currentTimeMillis();

            try {
                while (BridgeLabDevRecorder.this.recording || !BridgeLabDevRecorder.this.queue.isEmpty()) {
                    String line = this.pollLine();
                    // Re-read on each pass. A null writer means the file was closed by a failure
                    // or by stopSession with no thread, so the loop ends.
                    BufferedWriter activeWriter = BridgeLabDevRecorder.this.writer;
                    if (activeWriter == null) {
                        break;
                    }

                    long now = System.currentTimeMillis();
                    if (line != null) {
                        activeWriter.write(line);
                        activeWriter.newLine();
                        ++pendingLines;
                    }

                    // Example: a burst of 20 lines is flushed at once. A lone line is flushed
                    // about a second later, because the poll times out every 50 ms and the check
                    // runs again. The last line of a stopped, drained session is flushed
                    // immediately.
                    if (pendingLines > 0 && (
                        pendingLines >= FLUSH_LINE_THRESHOLD
                            || now - lastFlushMs >= FLUSH_INTERVAL_MS
                            || !BridgeLabDevRecorder.this.recording && BridgeLabDevRecorder.this.queue.isEmpty()
                    )) {
                        activeWriter.flush();
                        pendingLines = 0;
                        lastFlushMs = now;
                    }
                }

                BufferedWriter activeWriter = BridgeLabDevRecorder.this.writer;
                if (activeWriter != null) {
                    activeWriter.flush();
                }
            } catch (Throwable throwable) {
                BridgeLabDevRecorder.this.handleWriterFailure(throwable);
            } finally {
                // Clearing writerThread under the monitor is what lets a waiting startSession go
                // on. Closing here as well covers the normal exit, where no failure handler ran.
                synchronized (BridgeLabDevRecorder.this) {
                    BridgeLabDevRecorder.this.closeWriterQuietly();
                    BridgeLabDevRecorder.this.currentLogFile = null;
                    BridgeLabDevRecorder.this.writerThread = null;
                }
            }
        }

        private String pollLine() {
            try {
                // The 50 ms timeout makes the loop recheck recording and the flush timer even when
                // no lines arrive. An interrupt from stopSession returns null, and the caught
                // exception clears the thread's interrupt flag, so later polls wait normally.
                return BridgeLabDevRecorder.this.queue.poll(50L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                return null;
            }
        }
    }
}
