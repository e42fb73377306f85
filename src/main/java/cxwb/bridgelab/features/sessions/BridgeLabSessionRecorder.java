/*
 * Records block placements from a live practice run, turns them into review statistics and
 * time-bucketed graph series, and keeps a folder of saved runs as pretty-printed JSON files. A run
 * begins with startSession and collects placements through recordPlacement while recording is
 * true. It ends with stopSession, which freezes the end time and writes the run to disk if it has
 * any placements. reloadSavedSessions reads the saved files back into an in-memory list, newest
 * first, and runs after every successful write, rename, edit or delete, so callers should look
 * sessions up again by id instead of keeping old instances. Every change to placements resets the
 * stats and series caches, and the getters rebuild them lazily; archiveStatusText holds the latest
 * message for the UI.
 */
package cxwb.bridgelab.features.sessions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine.BridgingState;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine.PlacementClassification;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine.PlacementEvent;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine.PlacementMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class BridgeLabSessionRecorder {
    /**
     * Gson instance shared by every read and write. It pretty-prints and routes both detection
     * enums through the adapters below, so alias or unknown names never fail a load.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(PlacementMode.class, new JsonDeserializer<PlacementMode>() {
                @Override
                public PlacementMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    // Delegates to parsePlacementMode, so null, alias or unrecognized values
                    // become an enum constant instead of a parse error.
                    return parsePlacementMode(json);
                }
            })
            .registerTypeAdapter(PlacementMode.class, new JsonSerializer<PlacementMode>() {
                @Override
                public JsonElement serialize(PlacementMode src, Type typeOfSrc, JsonSerializationContext context) {
                    // Writes the constant's name as a JSON string, with IDLE used for null.
                    return new JsonPrimitive(src == null ? PlacementMode.IDLE.name() : src.name());
                }
            })
            .registerTypeAdapter(PlacementClassification.class, new JsonDeserializer<PlacementClassification>() {
                @Override
                public PlacementClassification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    // Uses the same lenient mapping as for the mode, and also accepts BAD as an
                    // Idle alias.
                    return parsePlacementClassification(json);
                }
            })
            .registerTypeAdapter(PlacementClassification.class, new JsonSerializer<PlacementClassification>() {
                @Override
                public JsonElement serialize(PlacementClassification src, Type typeOfSrc, JsonSerializationContext context) {
                    return new JsonPrimitive(src == null ? PlacementClassification.IDLE.name() : src.name());
                }
            })
            .setPrettyPrinting()
            .create();
    /**
     * Lower bound for a graph bucket in milliseconds; getSegmentDurationMs takes the larger of
     * this and the requested seconds converted to milliseconds.
     */
    private static final long MIN_GRAPH_BUCKET_MS = 250L;

    /**
     * The "sessions" folder under the data directory. It holds one <id>.json file per saved run,
     * plus an <id>.json.tmp file while a write is in progress.
     */
    private final File sessionsDirectory;
    /**
     * Only strictly positive intervals are added here, so a placement recorded with interval 0
     * leaves no entry.
     */
    private final List<Long> intervals;
    /**
     * Live placements in the order recordPlacement received them. Range edits and segment
     * bucketing read the first and last entries as the earliest and latest times.
     */
    private final List<SessionPlacement> placements;
    /**
     * Rebuilt from disk by reloadSavedSessions and kept sorted by createdAtMs, newest first.
     */
    private final List<SavedSession> savedSessions;

    private boolean recording;
    private long sessionStartMs;
    private long sessionEndMs;
    private String currentSessionId;
    private String currentSessionName;
    private String currentSessionNote;
    /**
     * Stats for the stopped live run; null means stale. getReviewStats ignores this field while
     * recording, because the duration keeps growing.
     */
    private ReviewStats cachedStats;
    private String archiveStatusText;
    private String lastSavedSessionId;
    private int[] cachedCurrentSeries;
    /**
     * Graph series for the live run. They stay valid only while the three key fields below match
     * the current placement count, end bucket and segment length.
     */
    private int[] cachedCurrentModeSeries;
    private int[] cachedCurrentConfidenceSeries;
    /**
     * The values -1, Long.MIN_VALUE and -1 are sentinels that no real key can equal, so the next
     * series request after invalidateLiveCaches always rebuilds.
     */
    private int cachedCurrentSeriesPlacementCount;
    private long cachedCurrentSeriesBucket;
    private int cachedCurrentSeriesSegmentSeconds;

    /**
     * Creates the sessions folder if it is missing, and fills the saved list before the
     * constructor returns.
     */
    public BridgeLabSessionRecorder(File dataDirectory) {
        this.sessionsDirectory = new File(dataDirectory, "sessions");
        this.intervals = new ArrayList<Long>();
        this.placements = new ArrayList<SessionPlacement>();
        this.savedSessions = new ArrayList<SavedSession>();
        this.archiveStatusText = "No saved sessions yet.";
        this.currentSessionId = "";
        this.currentSessionName = "";
        this.currentSessionNote = "";
        this.lastSavedSessionId = "";
        this.cachedCurrentSeries = new int[0];
        this.cachedCurrentModeSeries = new int[0];
        this.cachedCurrentConfidenceSeries = new int[0];
        this.cachedCurrentSeriesPlacementCount = -1;
        this.cachedCurrentSeriesBucket = Long.MIN_VALUE;
        this.cachedCurrentSeriesSegmentSeconds = -1;
        // Loads saved runs right away, so the archive list and the numbered name suggestions work
        // before any recording.
        reloadSavedSessions();
    }

    public void startSession() {
        // Names the run "Session " plus the current local date and time in yyyy-MM-dd HH-mm form.
        startSession(buildFallbackSessionName(), "");
    }

    public void startSession(String sessionName) {
        startSession(sessionName, "");
    }

    /**
     * Starting always discards the previous live run without saving it. To keep that run, call
     * stopSession or saveCurrentSession first.
     */
    public void startSession(String sessionName, String note) {
        // clearSession also sets a status text, which the last line of this method replaces.
        clearSession();
        this.recording = true;
        this.sessionStartMs = System.currentTimeMillis();
        // The id is fixed here and reused by every later save of this run, so repeated saves
        // overwrite the same <id>.json file.
        this.currentSessionId = UUID.randomUUID().toString();
        // A blank or null name falls back to the timestamped default name.
        this.currentSessionName = normalizeSessionName(sessionName);
        this.currentSessionNote = normalizeNote(note);
        this.cachedStats = null;
        invalidateLiveCaches();
        this.archiveStatusText = "Recording " + this.currentSessionName + ".";
    }

    public SavedSession stopSession() {
        return stopSession(null);
    }

    /**
     * Returns the SavedSession freshly reloaded into the archive list, not the object that was
     * written. Returns null when nothing was recording, no placements were captured, or the write
     * failed.
     */
    public SavedSession stopSession(BridgeLabConfig config) {
        // Calling stop twice does nothing more: the second call finds recording false and returns
        // null.
        if (!recording) {
            return null;
        }

        recording = false;
        // The end time is frozen before the stats are computed, so getDuration measures to this
        // time instead of the clock.
        sessionEndMs = System.currentTimeMillis();
        // Stats are cached even for an empty run, so getReviewStats after a stop does no
        // recomputation.
        cachedStats = computeReviewStats(placements, getDuration());
        invalidateLiveCaches();

        // A run with no placements is not written. Its name, id and timing stay in memory until
        // the next start or clear.
        if (!hasData()) {
            archiveStatusText = "Stopped " + getDisplaySessionName() + " with no confirmed placements.";
            return null;
        }

        // The file's createdAtMs is set to the stop time, which drives the newest-first ordering.
        SavedSession savedSession = buildCurrentSession(config, sessionEndMs);
        if (saveSessionFile(savedSession)) {
            lastSavedSessionId = savedSession.id;
            reloadSavedSessions();
            archiveStatusText = "Saved " + savedSession.displayName + ".";
            // Looks the session up again because reloadSavedSessions replaced every instance in
            // the list with one read back from disk.
            return findSavedSession(savedSession.id);
        }

        archiveStatusText = "Could not save " + savedSession.displayName + ".";
        return null;
    }

    /**
     * Resets the live run only. Files on disk and the saved list are left as they are, and
     * lastSavedSessionId is kept.
     */
    public void clearSession() {
        recording = false;
        sessionStartMs = 0L;
        sessionEndMs = 0L;
        currentSessionId = "";
        currentSessionName = "";
        currentSessionNote = "";
        intervals.clear();
        placements.clear();
        cachedStats = null;
        invalidateLiveCaches();
        // The status text depends on whether any saved runs exist.
        archiveStatusText = savedSessions.isEmpty() ? "No saved sessions yet." : "Current live session cleared. Saved sessions are unchanged.";
    }

    /**
     * Performs the same reset as clearSession but does nothing when there is no live state, so a
     * world change without an active run leaves the status text alone. A non-blank reason,
     * trimmed, becomes the status text.
     */
    public void resetWorldRuntimeState(String reason) {
        // A recording run, any placement, or a non-empty id, name or note counts as live state
        // worth clearing.
        boolean hadTransientState = recording
                || !placements.isEmpty()
                || (currentSessionId != null && !currentSessionId.isEmpty())
                || (currentSessionName != null && !currentSessionName.isEmpty())
                || (currentSessionNote != null && !currentSessionNote.isEmpty());
        if (!hadTransientState) {
            return;
        }

        recording = false;
        sessionStartMs = 0L;
        sessionEndMs = 0L;
        currentSessionId = "";
        currentSessionName = "";
        currentSessionNote = "";
        intervals.clear();
        placements.clear();
        cachedStats = null;
        invalidateLiveCaches();
        archiveStatusText = reason == null || reason.trim().isEmpty()
                ? "Live session cleared after world change. Saved sessions are unchanged."
                : reason.trim();
    }

    /**
     * The note can change during recording or after stopping; it is stored only when the run is
     * next saved.
     */
    public void setCurrentSessionNote(String note) {
        this.currentSessionNote = normalizeNote(note);
    }

    /**
     * Ignored unless recording, so placements before startSession or after stopSession are
     * dropped.
     */
    public void recordPlacement(PlacementEvent event) {
        if (!recording || event == null) {
            return;
        }

        SessionPlacement placement = SessionPlacement.fromEvent(event);
        placements.add(placement);
        // Zero or negative intervals stay on the placement but are not added to the interval list.
        if (placement.interval > 0L) {
            intervals.add(Long.valueOf(placement.interval));
        }

        // Each new placement invalidates the stats and series; the series getters rebuild on their
        // next request.
        cachedStats = null;
        invalidateLiveCaches();
    }

    /**
     * Unlike stopSession, this works while recording and does not stop the run. Because the id
     * stays the same, a later save overwrites the same file with the longer run.
     */
    public SavedSession saveCurrentSession(BridgeLabConfig config) {
        if (!hasData()) {
            archiveStatusText = "No confirmed placements to save yet.";
            return null;
        }

        // While recording, the save time is now. After a stop it is the frozen end time, so saving
        // a stopped run twice keeps the same createdAtMs.
        long savedAt = recording ? System.currentTimeMillis() : getEffectiveEndMs();
        SavedSession savedSession = buildCurrentSession(config, savedAt);
        if (!saveSessionFile(savedSession)) {
            archiveStatusText = "Could not save " + savedSession.displayName + ".";
            return null;
        }

        lastSavedSessionId = savedSession.id;
        reloadSavedSessions();
        archiveStatusText = "Saved " + savedSession.displayName + ".";
        return findSavedSession(savedSession.id);
    }

    /**
     * Renames on disk by rewriting the whole file, and keeps label equal to displayName.
     */
    public boolean renameSavedSession(String sessionId, String newName) {
        SavedSession session = findSavedSession(sessionId);
        if (session == null) {
            archiveStatusText = "That saved session no longer exists.";
            return false;
        }

        // A blank new name becomes the timestamped default rather than an empty string.
        session.displayName = normalizeSessionName(newName);
        session.label = session.displayName;
        // saveSessionFile always writes to <id>.json, whatever fileName the session was loaded
        // from.
        boolean saved = saveSessionFile(session);
        if (saved) {
            reloadSavedSessions();
            archiveStatusText = "Renamed session to " + session.displayName + ".";
        } else {
            archiveStatusText = "Could not rename " + session.displayName + ".";
        }
        return saved;
    }

    /**
     * Removes the file the session was loaded from, the canonical <id>.json and any leftover .tmp
     * file. A file that is already absent counts as deleted.
     */
    public boolean deleteSavedSession(String sessionId) {
        SavedSession session = findSavedSession(sessionId);
        if (session == null) {
            archiveStatusText = "That saved session no longer exists.";
            return false;
        }

        // fileName comes from the loaded file and can differ from <id>.json when the stored id did
        // not match the file name.
        File primaryFile = new File(sessionsDirectory, session.fileName == null || session.fileName.isEmpty() ? getSessionFileName(session.id) : session.fileName);
        File canonicalFile = new File(sessionsDirectory, getSessionFileName(session.id));
        File tempFile = new File(sessionsDirectory, getSessionFileName(session.id) + ".tmp");
        boolean deletedPrimary = !primaryFile.exists() || primaryFile.delete();
        // Skips the second delete when the loaded file is already the canonical one.
        boolean deletedCanonical = primaryFile.equals(canonicalFile) || !canonicalFile.exists() || canonicalFile.delete();
        boolean deletedTemp = !tempFile.exists() || tempFile.delete();
        // The in-memory entry is removed only when all three files are gone. On a partial failure
        // the list is left as it was and the method returns false.
        if (deletedPrimary && deletedCanonical && deletedTemp) {
            for (int index = savedSessions.size() - 1; index >= 0; index--) {
                SavedSession candidate = savedSessions.get(index);
                if (candidate != null && session.id.equals(candidate.id)) {
                    savedSessions.remove(index);
                }
            }
            reloadSavedSessions();
            archiveStatusText = "Deleted " + session.displayName + ".";
            // Clears the last-saved marker when it pointed at the deleted run.
            if (sessionId.equals(lastSavedSessionId)) {
                lastSavedSessionId = "";
            }
            return true;
        }

        archiveStatusText = "Could not delete " + session.displayName + ".";
        return false;
    }

    /**
     * Clears the live run and deletes every regular file in the sessions folder, not only .json
     * files; subfolders are left alone. Returns false if any delete failed, but the in-memory list
     * is emptied either way.
     */
    public boolean resetAllData() {
        boolean deletedAll = true;
        clearSession();
        lastSavedSessionId = "";

        if (sessionsDirectory.isDirectory()) {
            File[] files = sessionsDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null && file.isFile() && !file.delete()) {
                        deletedAll = false;
                    }
                }
            }
        }

        savedSessions.clear();
        archiveStatusText = deletedAll ? "BridgeLab sessions reset." : "Some saved sessions could not be deleted.";
        return deletedAll;
    }

    /**
     * Falls back to the first placement's time when no start was recorded, and to 0 when there are
     * no placements either.
     */
    public long getCurrentSessionStartMs() {
        return sessionStartMs > 0L ? sessionStartMs : (placements.isEmpty() ? 0L : placements.get(0).timestamp);
    }

    public long getCurrentSessionEndMs() {
        return getEffectiveEndMs();
    }

    /**
     * Removes the selected time range and moves later placements earlier to close the gap. Allowed
     * only after the run has stopped.
     */
    public boolean deleteCurrentSessionRange(long startMs, long endMs) {
        return editCurrentSessionRange(startMs, endMs, false);
    }

    /**
     * Keeps only the selected time range. Allowed only after the run has stopped.
     */
    public boolean trimCurrentSessionRange(long startMs, long endMs) {
        return editCurrentSessionRange(startMs, endMs, true);
    }

    /**
     * Applies the same range deletion to a saved run and writes it back to its file. Returns the
     * reloaded instance, or null on failure.
     */
    public SavedSession deleteSavedSessionRange(String sessionId, long startMs, long endMs) {
        return editSavedSessionRange(sessionId, startMs, endMs, false);
    }

    public SavedSession trimSavedSessionRange(String sessionId, long startMs, long endMs) {
        return editSavedSessionRange(sessionId, startMs, endMs, true);
    }

    /**
     * Rebuilds the saved list from every readable .json file in the folder. Unreadable or
     * malformed files are skipped silently, and .tmp files fail the extension check.
     */
    public void reloadSavedSessions() {
        savedSessions.clear();
        // Creates the folder if it is missing. If the path exists as a plain file or cannot be
        // created, the list stays empty.
        if (!sessionsDirectory.isDirectory() && !sessionsDirectory.mkdirs()) {
            archiveStatusText = "Could not access the sessions folder.";
            return;
        }

        File[] files = sessionsDirectory.listFiles();
        // listFiles returns null when the path cannot be listed as a directory.
        if (files == null) {
            archiveStatusText = "No saved sessions yet.";
            return;
        }

        for (File file : files) {
            if (file == null || !file.isFile() || !file.getName().endsWith(".json")) {
                continue;
            }

            SavedSession session = readSession(file);
            if (session != null) {
                savedSessions.add(session);
            }
        }

        // Sorts newest first by createdAtMs, so getSavedSession(0) is the most recent run.
        Collections.sort(savedSessions, new Comparator<SavedSession>() {
            @Override
            public int compare(SavedSession left, SavedSession right) {
                return Long.compare(right.createdAtMs, left.createdAtMs);
            }
        });

        archiveStatusText = savedSessions.isEmpty() ? "No saved sessions yet." : "Saved sessions: " + savedSessions.size();
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean hasData() {
        return !placements.isEmpty();
    }

    /**
     * Returns wall-clock seconds from the start to now while recording, or to the effective end
     * after stopping, and 0 when no run has started. Example: start 10000 and end 14500 give 4.5.
     */
    public double getDuration() {
        if (sessionStartMs == 0L) {
            return 0.0D;
        }

        long endMs = recording ? System.currentTimeMillis() : getEffectiveEndMs();
        // Clamped so that an end earlier than the start yields 0 instead of a negative duration.
        return Math.max(0.0D, (endMs - sessionStartMs) / 1000.0D);
    }

    public int getPlacementCount() {
        return placements.size();
    }

    public String getCurrentSessionId() {
        return currentSessionId == null ? "" : currentSessionId;
    }

    public String getCurrentSessionName() {
        return currentSessionName == null ? "" : currentSessionName;
    }

    public String getCurrentSessionNote() {
        return currentSessionNote == null ? "" : currentSessionNote;
    }

    /**
     * With no stored name, each call builds a fresh timestamp-based name, so the result can change
     * from one minute to the next.
     */
    public String getDisplaySessionName() {
        return currentSessionName == null || currentSessionName.isEmpty() ? buildFallbackSessionName() : currentSessionName;
    }

    public String getLastSavedSessionId() {
        return lastSavedSessionId == null ? "" : lastSavedSessionId;
    }

    /**
     * Returns a copy, so callers cannot change the recorder's list.
     */
    public List<Long> getIntervals() {
        return new ArrayList<Long>(intervals);
    }

    /**
     * Recomputes on every call while recording, because the duration and rates change with the
     * clock. After a stop, the result is cached until the next change.
     */
    public ReviewStats getReviewStats() {
        if (recording) {
            return computeReviewStats(placements, getDuration());
        }

        if (cachedStats == null) {
            cachedStats = computeReviewStats(placements, getDuration());
        }
        return cachedStats;
    }

    /**
     * Recomputes when the stored stats are missing or report no placements, and fills an empty
     * summaryTag from them. The returned object is the session's own cached instance.
     */
    public ReviewStats getReviewStats(SavedSession session) {
        if (session == null) {
            return new ReviewStats();
        }

        if (session.cachedStats == null || !session.cachedStats.hasData()) {
            session.cachedStats = computeReviewStats(session.placements, session.duration);
        }
        if (session.summaryTag == null || session.summaryTag.isEmpty()) {
            session.summaryTag = session.cachedStats.summaryTag;
        }
        return session.cachedStats;
    }

    /**
     * Builds the live placements-per-second series together with the dominant-mode and
     * average-confidence series, and caches all three. The companion getters call this method
     * first, so they always see series built for the same key. Returns the cached array itself.
     */
    public int[] getCurrentPlacementsPerSecondSeries(int segmentSeconds) {
        // A zero or negative segment length becomes one second.
        int safeSegmentSeconds = Math.max(1, segmentSeconds);
        long segmentDurationMs = getSegmentDurationMs(safeSegmentSeconds);
        // The cache key uses the bucket that the end time falls in. With 1000 ms buckets, an end
        // of 12345 ms is bucket 12, so while recording the series rebuilds only when a placement
        // arrives or the clock crosses into the next bucket.
        long endBucket = getEffectiveEndMs() / segmentDurationMs;
        if (cachedCurrentSeriesPlacementCount != placements.size()
                || cachedCurrentSeriesBucket != endBucket
                || cachedCurrentSeriesSegmentSeconds != safeSegmentSeconds) {
            // Each of the three builders runs buildSegments separately, so one rebuild walks the
            // placements three times.
            cachedCurrentSeries = buildPlacementsPerSecondSeries(placements, sessionStartMs, getEffectiveEndMs(), safeSegmentSeconds);
            cachedCurrentModeSeries = buildDominantModeSeries(placements, sessionStartMs, getEffectiveEndMs(), safeSegmentSeconds);
            cachedCurrentConfidenceSeries = buildAverageConfidenceSeries(placements, sessionStartMs, getEffectiveEndMs(), safeSegmentSeconds);
            cachedCurrentSeriesPlacementCount = placements.size();
            cachedCurrentSeriesBucket = endBucket;
            cachedCurrentSeriesSegmentSeconds = safeSegmentSeconds;
        }
        return cachedCurrentSeries;
    }

    /**
     * Mode codes per segment are 0 for Idle, 1 for Speed Bridge and 2 for One Stack.
     */
    public int[] getCurrentDominantModeSeries(int segmentSeconds) {
        getCurrentPlacementsPerSecondSeries(segmentSeconds);
        return cachedCurrentModeSeries;
    }

    /**
     * Confidence per segment as a whole percent; an average of 0.734 becomes 73.
     */
    public int[] getCurrentAverageConfidenceSeries(int segmentSeconds) {
        getCurrentPlacementsPerSecondSeries(segmentSeconds);
        return cachedCurrentConfidenceSeries;
    }

    /**
     * Applies the same caching to a saved run, stored in the session's transient fields and keyed
     * on placement count, end time and segment length. The segment list is cached too, for
     * getSavedSegments.
     */
    public int[] getSavedPlacementsPerSecondSeries(SavedSession session, int segmentSeconds) {
        if (session == null) {
            return new int[0];
        }

        int safeSegmentSeconds = Math.max(1, segmentSeconds);
        // A null array marks a session that was just loaded or whose caches refreshSavedSession
        // reset.
        if (session.cachedPlacementsPerSecondSeries == null
                || session.cachedSeriesPlacementCount != session.placements.size()
                || session.cachedSeriesEndMs != session.sessionEndMs
                || session.cachedSeriesSegmentSeconds != safeSegmentSeconds) {
            session.cachedPlacementsPerSecondSeries = buildPlacementsPerSecondSeries(session.placements, session.sessionStartMs, session.sessionEndMs, safeSegmentSeconds);
            session.cachedDominantModeSeries = buildDominantModeSeries(session.placements, session.sessionStartMs, session.sessionEndMs, safeSegmentSeconds);
            session.cachedConfidenceSeries = buildAverageConfidenceSeries(session.placements, session.sessionStartMs, session.sessionEndMs, safeSegmentSeconds);
            session.cachedSegments = buildSegments(session.placements, session.sessionStartMs, session.sessionEndMs, safeSegmentSeconds);
            session.cachedSeriesPlacementCount = session.placements.size();
            session.cachedSeriesEndMs = session.sessionEndMs;
            session.cachedSeriesSegmentSeconds = safeSegmentSeconds;
        }
        return session.cachedPlacementsPerSecondSeries;
    }

    public int[] getSavedDominantModeSeries(SavedSession session, int segmentSeconds) {
        getSavedPlacementsPerSecondSeries(session, segmentSeconds);
        return session == null ? new int[0] : session.cachedDominantModeSeries;
    }

    public int[] getSavedAverageConfidenceSeries(SavedSession session, int segmentSeconds) {
        getSavedPlacementsPerSecondSeries(session, segmentSeconds);
        return session == null ? new int[0] : session.cachedConfidenceSeries;
    }

    /**
     * Not cached: every call rebuilds the segment list for the live run.
     */
    public List<SessionSegment> getCurrentSegments(int segmentSeconds) {
        return buildSegments(placements, sessionStartMs, getEffectiveEndMs(), Math.max(1, segmentSeconds));
    }

    public List<SessionSegment> getSavedSegments(SavedSession session, int segmentSeconds) {
        if (session == null) {
            return new ArrayList<SessionSegment>();
        }

        getSavedPlacementsPerSecondSeries(session, segmentSeconds);
        // Returns a new list, but the SessionSegment objects inside it are the cached ones.
        return session.cachedSegments == null ? new ArrayList<SessionSegment>() : new ArrayList<SessionSegment>(session.cachedSegments);
    }

    public List<SavedSession> getSavedSessions() {
        return new ArrayList<SavedSession>(savedSessions);
    }

    /**
     * Wraps any index into range, including negatives: with 3 sessions, -1 maps to 2 and 4 maps to
     * 1. Returns null only when the list is empty.
     */
    public SavedSession getSavedSession(int index) {
        if (savedSessions.isEmpty()) {
            return null;
        }

        // Uses a double modulo because Java's % keeps the sign of the dividend.
        int safeIndex = ((index % savedSessions.size()) + savedSessions.size()) % savedSessions.size();
        return savedSessions.get(safeIndex);
    }

    /**
     * Linear search by id; a null or empty id never matches.
     */
    public SavedSession findSavedSession(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }

        for (SavedSession session : savedSessions) {
            if (session != null && id.equals(session.id)) {
                return session;
            }
        }
        return null;
    }

    public String getArchiveStatusText() {
        return archiveStatusText;
    }

    /**
     * Refused while recording, because new placements would arrive after the edit. The live run is
     * replaced only when buildEditedPlacements accepts the range.
     */
    private boolean editCurrentSessionRange(long startMs, long endMs, boolean keepSelection) {
        if (recording) {
            archiveStatusText = "Stop recording before editing the live session.";
            return false;
        }

        List<SessionPlacement> edited = buildEditedPlacements(placements, startMs, endMs, keepSelection);
        if (edited == null) {
            return false;
        }

        placements.clear();
        placements.addAll(edited);
        // Start and end are then taken from the edited placements, so the live duration becomes
        // the span between the first and last placement.
        recalculateLiveSessionAfterEdit();
        archiveStatusText = keepSelection
                ? "Trimmed the live session to the selected range."
                : "Deleted the selected range from the live session.";
        return true;
    }

    /**
     * Edits the instance held in the saved list, recomputes its timing and stats, rewrites
     * <id>.json and returns the reloaded instance.
     */
    private SavedSession editSavedSessionRange(String sessionId, long startMs, long endMs, boolean keepSelection) {
        SavedSession session = findSavedSession(sessionId);
        if (session == null) {
            archiveStatusText = "That saved session no longer exists.";
            return null;
        }

        List<SessionPlacement> edited = buildEditedPlacements(session.placements, startMs, endMs, keepSelection);
        if (edited == null) {
            return null;
        }

        // The edited list holds copies, so the previous placement objects are not modified.
        session.placements = edited;
        refreshSavedSession(session);
        if (!saveSessionFile(session)) {
            archiveStatusText = "Could not update " + session.displayName + ".";
            return null;
        }

        reloadSavedSessions();
        archiveStatusText = keepSelection
                ? "Trimmed " + session.displayName + " to the selected range."
                : "Deleted the selected range from " + session.displayName + ".";
        return findSavedSession(session.id);
    }

    /**
     * Speed Bridge and One Stack states get a numbered practice name, one above the highest number
     * already used in saved names. Any other state gets the timestamped default name.
     */
    public String suggestSessionName(BridgingState state) {
        if (state == BridgingState.SPEED_BRIDGE) {
            return buildIndexedName("Speed Bridge Practice");
        }
        if (state == BridgingState.ONE_STACK) {
            return buildIndexedName("One Stack Practice");
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return "Session " + format.format(new Date());
    }

    /**
     * config must not be null, because every branch reads its target interval and tolerance. The
     * mode is chosen by raw placement counts, while the percentage in the summary is the weighted
     * share from ReviewStats. Both cue flags are always false.
     */
    public DrillPlan generateDrillPlan(BridgeLabConfig config) {
        ReviewStats stats = getReviewStats();
        if (!stats.hasData()) {
            return new DrillPlan(
                    "Not enough data",
                    "Record a short run to unlock coaching.",
                    "Open Session and start a named recording before you practice.",
                    "Aim for 20+ confirmed placements so the review has enough signal.",
                    "Compare stays empty until you select two saved sessions.",
                    config.getTargetIntervalMs(),
                    config.getTolerancePercent(),
                    false,
                    false);
        }

        // A tie between the One Stack and Speed Bridge counts, including both zero, falls through
        // to the Idle message. Example: 12 One Stack and 8 Speed Bridge placements select this
        // branch even if Idle placements outnumber both.
        if (stats.oneStackCount > stats.speedBridgeCount) {
            return new DrillPlan(
                    "This session reads as One Stack.",
                    String.format(Locale.US, "%.0f%% of confirmed placements gained height in a staircase pattern.", Double.valueOf(stats.getOneStackPercent())),
                    "If you want Speed Bridge, flatten the window so horizontal extension wins over upward gain.",
                    "One Stack now needs repeated staircase gain, not just one isolated upward bump.",
                    "Use Compare to see which session reaches a stable horizontal pattern earlier.",
                    config.getTargetIntervalMs(),
                    config.getTolerancePercent(),
                    false,
                    false);
        }

        if (stats.speedBridgeCount > stats.oneStackCount) {
            return new DrillPlan(
                    "This session reads as Speed Bridge.",
                    String.format(Locale.US, "%.0f%% of confirmed placements stayed mostly horizontal and outward.", Double.valueOf(stats.getSpeedBridgePercent())),
                    "Keep the path flat so the recent placement window stays low-vertical.",
                    "Speed Bridge now accepts straight, diagonal, and sideways-safe variants without hardcoding one crouch key.",
                    stats.idleCount > 0 ? "Mixed placements still fall back to Idle when the pattern is noisy or turns into forward placing." : "The detector stayed stable because the recent window kept a clear bridge-like pattern.",
                    config.getTargetIntervalMs(),
                    config.getTolerancePercent(),
                    false,
                    false);
        }

        return new DrillPlan(
                "The detector stayed in Idle too often.",
                String.format(Locale.US, "%.0f%% of confirmed placements were still mixed or forward-run biased.", Double.valueOf(stats.getIdlePercent())),
                "Keep either a clear horizontal bridge pattern or a repeated staircase pattern for several confirmed placements.",
                "Forward placing under or ahead of the player intentionally stays in Idle.",
                "Use Reviews and Compare to check when a saved run locks in faster.",
                config.getTargetIntervalMs(),
                config.getTolerancePercent(),
                false,
                false);
    }

    /**
     * Snapshots the live run into a new SavedSession. Placements go into a new list, but the
     * SessionPlacement objects are shared with the live list.
     */
    private SavedSession buildCurrentSession(BridgeLabConfig config, long savedAt) {
        SavedSession savedSession = new SavedSession();
        // Reuses the live id so repeated saves of one run go to the same file; a fresh UUID is
        // made only when no id exists.
        savedSession.id = currentSessionId == null || currentSessionId.isEmpty() ? UUID.randomUUID().toString() : currentSessionId;
        savedSession.fileName = getSessionFileName(savedSession.id);
        savedSession.displayName = getDisplaySessionName();
        savedSession.label = savedSession.displayName;
        savedSession.notes = currentSessionNote;
        // A non-positive save time falls back to now.
        savedSession.createdAtMs = savedAt > 0L ? savedAt : System.currentTimeMillis();
        savedSession.sessionStartMs = sessionStartMs > 0L ? sessionStartMs : savedSession.createdAtMs;
        savedSession.sessionEndMs = getEffectiveEndMs();
        savedSession.duration = getDuration();
        // Without a config, target and tolerance are stored as 0 and the theme as an empty string.
        savedSession.targetIntervalMs = config == null ? 0L : config.getTargetIntervalMs();
        savedSession.tolerancePercent = config == null ? 0.0D : config.getTolerancePercent();
        savedSession.theme = config == null || config.getTheme() == null ? "" : config.getTheme().name();
        savedSession.placements = new ArrayList<SessionPlacement>(placements);
        savedSession.placementCount = savedSession.placements.size();
        savedSession.cachedStats = computeReviewStats(savedSession.placements, savedSession.duration);
        savedSession.summaryTag = savedSession.cachedStats.summaryTag;
        return savedSession;
    }

    /**
     * Raw counts and averages weigh each placement equally, while the weighted counts use
     * computeSummaryWeight and drive summaryTag and the percent getters. An empty or null list
     * yields zero counts with the tag "Idle-heavy".
     */
    private ReviewStats computeReviewStats(List<SessionPlacement> sourcePlacements, double duration) {
        ReviewStats stats = new ReviewStats();
        if (sourcePlacements == null || sourcePlacements.isEmpty()) {
            stats.summaryTag = "Idle-heavy";
            return stats;
        }

        long averageInterval = getAverageInterval(sourcePlacements);
        stats.duration = duration;
        stats.placements = sourcePlacements.size();
        stats.avgInterval = averageInterval;
        stats.stdDev = computeStdDev(sourcePlacements, averageInterval);
        // Session-wide rate: 40 placements over 20.0 seconds give 2.0. The rate is 0 when the
        // duration is not positive.
        stats.averagePlacementsPerSecond = duration > 0.0D ? stats.placements / duration : 0.0D;

        int placementRateTotal = 0;
        double horizontalTotal = 0.0D;
        double verticalTotal = 0.0D;
        double confidenceTotal = 0.0D;

        for (int index = 0; index < sourcePlacements.size(); index++) {
            SessionPlacement placement = sourcePlacements.get(index);
            if (placement.classification == PlacementClassification.ONE_STACK) {
                stats.oneStackCount++;
            } else if (placement.classification == PlacementClassification.SPEED_BRIDGE) {
                stats.speedBridgeCount++;
            } else {
                stats.idleCount++;
            }

            double weight = computeSummaryWeight(sourcePlacements, index);
            stats.weightedPlacements += weight;
            if (placement.classification == PlacementClassification.ONE_STACK) {
                stats.weightedOneStackCount += weight;
            } else if (placement.classification == PlacementClassification.SPEED_BRIDGE) {
                stats.weightedSpeedBridgeCount += weight;
            } else {
                stats.weightedIdleCount += weight;
            }

            // Averages the per-placement window rates as recorded, which can differ from the
            // session-wide rate above.
            placementRateTotal += placement.placementsPerSecond;
            horizontalTotal += placement.horizontalDistance;
            verticalTotal += placement.verticalDelta;
            confidenceTotal += placement.confidence;
        }

        stats.averageWindowPlacementsPerSecond = stats.placements > 0 ? (double) placementRateTotal / stats.placements : 0.0D;
        stats.averageHorizontalDistance = stats.placements > 0 ? horizontalTotal / stats.placements : 0.0D;
        stats.averageVerticalDelta = stats.placements > 0 ? verticalTotal / stats.placements : 0.0D;
        stats.averageConfidence = stats.placements > 0 ? confidenceTotal / stats.placements : 0.0D;
        stats.summaryTag = buildSummaryTag(stats);
        return stats;
    }

    /**
     * Null or JSON null gives IDLE. NINJA, TOWER, HOLD and OTHER are accepted as aliases, matched
     * case-insensitively, and any other unknown name gives IDLE instead of failing the whole file.
     */
    private static PlacementMode parsePlacementMode(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return PlacementMode.IDLE;
        }

        String raw = json.getAsString();
        if ("NINJA".equalsIgnoreCase(raw)) {
            return PlacementMode.SPEED_BRIDGE;
        }
        if ("TOWER".equalsIgnoreCase(raw)) {
            return PlacementMode.ONE_STACK;
        }
        if ("HOLD".equalsIgnoreCase(raw) || "OTHER".equalsIgnoreCase(raw)) {
            return PlacementMode.IDLE;
        }

        try {
            // Other names are matched case-insensitively against the enum constants.
            return PlacementMode.valueOf(raw.toUpperCase(Locale.US));
        } catch (IllegalArgumentException ignored) {
            return PlacementMode.IDLE;
        }
    }

    /**
     * Follows the same rules as parsePlacementMode, with BAD also mapped to IDLE.
     */
    private static PlacementClassification parsePlacementClassification(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return PlacementClassification.IDLE;
        }

        String raw = json.getAsString();
        if ("NINJA".equalsIgnoreCase(raw)) {
            return PlacementClassification.SPEED_BRIDGE;
        }
        if ("TOWER".equalsIgnoreCase(raw)) {
            return PlacementClassification.ONE_STACK;
        }
        if ("HOLD".equalsIgnoreCase(raw) || "OTHER".equalsIgnoreCase(raw) || "BAD".equalsIgnoreCase(raw)) {
            return PlacementClassification.IDLE;
        }

        try {
            return PlacementClassification.valueOf(raw.toUpperCase(Locale.US));
        } catch (IllegalArgumentException ignored) {
            return PlacementClassification.IDLE;
        }
    }

    /**
     * Integer mean of the positive intervals only: intervals 0, 200, 250 and 300 give 750 / 3 =
     * 250. Returns 0 when no interval is positive.
     */
    private long getAverageInterval(List<SessionPlacement> sourcePlacements) {
        long sum = 0L;
        int count = 0;
        for (SessionPlacement placement : sourcePlacements) {
            if (placement.interval > 0L) {
                sum += placement.interval;
                count++;
            }
        }
        return count == 0 ? 0L : sum / count;
    }

    /**
     * Population standard deviation of the positive intervals around the given mean. Fewer than
     * two positive intervals, or a zero mean, give 0. Example: 200 and 300 around 250 give
     * sqrt((2500 + 2500) / 2) = 50.
     */
    private double computeStdDev(List<SessionPlacement> sourcePlacements, long averageInterval) {
        if (averageInterval == 0L) {
            return 0.0D;
        }

        double sumSquaredDiff = 0.0D;
        int count = 0;
        for (SessionPlacement placement : sourcePlacements) {
            if (placement.interval > 0L) {
                double diff = placement.interval - averageInterval;
                sumSquaredDiff += diff * diff;
                count++;
            }
        }

        return count < 2 ? 0.0D : Math.sqrt(sumSquaredDiff / count);
    }

    /**
     * Reduces the buildSegments output to one int per segment. The arrays from the three builders
     * line up index by index because they share the same bucketing.
     */
    private int[] buildPlacementsPerSecondSeries(List<SessionPlacement> sourcePlacements, long sourceStartMs, long sourceEndMs, int segmentSeconds) {
        List<SessionSegment> segments = buildSegments(sourcePlacements, sourceStartMs, sourceEndMs, segmentSeconds);
        int[] series = new int[segments.size()];
        for (int index = 0; index < segments.size(); index++) {
            series[index] = segments.get(index).placementsPerSecond;
        }
        return series;
    }

    private int[] buildDominantModeSeries(List<SessionPlacement> sourcePlacements, long sourceStartMs, long sourceEndMs, int segmentSeconds) {
        List<SessionSegment> segments = buildSegments(sourcePlacements, sourceStartMs, sourceEndMs, segmentSeconds);
        int[] series = new int[segments.size()];
        for (int index = 0; index < segments.size(); index++) {
            SessionSegment segment = segments.get(index);
            if (segment.dominantClassification == PlacementClassification.SPEED_BRIDGE) {
                series[index] = 1;
            } else if (segment.dominantClassification == PlacementClassification.ONE_STACK) {
                series[index] = 2;
            } else {
                series[index] = 0;
            }
        }
        return series;
    }

    private int[] buildAverageConfidenceSeries(List<SessionPlacement> sourcePlacements, long sourceStartMs, long sourceEndMs, int segmentSeconds) {
        List<SessionSegment> segments = buildSegments(sourcePlacements, sourceStartMs, sourceEndMs, segmentSeconds);
        int[] series = new int[segments.size()];
        for (int index = 0; index < segments.size(); index++) {
            series[index] = (int) Math.round(segments.get(index).averageConfidence * 100.0D);
        }
        return series;
    }

    /**
     * Splits the span from start to end into consecutive equal buckets, counts each placement into
     * the bucket that contains its timestamp, then finalizes the averages. Example: start 1000,
     * end 3500 and 1000 ms buckets give ceil(2501 / 1000) = 3 buckets (1000-1999, 2000-2999 and
     * 3000-3500), and a placement at 3500 lands in the last one.
     */
    private List<SessionSegment> buildSegments(List<SessionPlacement> sourcePlacements, long sourceStartMs, long sourceEndMs, int segmentSeconds) {
        List<SessionSegment> segments = new ArrayList<SessionSegment>();
        if (sourcePlacements == null || sourcePlacements.isEmpty()) {
            return segments;
        }

        // A zero start falls back to the first placement, and the end is stretched to cover the
        // last placement.
        long effectiveStart = sourceStartMs > 0L ? sourceStartMs : sourcePlacements.get(0).timestamp;
        long effectiveEnd = Math.max(sourceEndMs, sourcePlacements.get(sourcePlacements.size() - 1).timestamp);
        long segmentDurationMs = getSegmentDurationMs(segmentSeconds);
        // The +1 makes the span include both ends, and at least one bucket is built even when
        // start equals end.
        int segmentCount = Math.max(1, (int) Math.ceil(Math.max(segmentDurationMs, (effectiveEnd - effectiveStart) + 1L) / (double) segmentDurationMs));
        for (int index = 0; index < segmentCount; index++) {
            long startMs = effectiveStart + (segmentDurationMs * index);
            // The final bucket is cut short at the effective end.
            long endMs = Math.min(effectiveEnd, startMs + segmentDurationMs - 1L);
            segments.add(new SessionSegment(index, startMs, endMs));
        }

        for (SessionPlacement placement : sourcePlacements) {
            long timestamp = placement.timestamp;
            // Placements outside the range are skipped, not clamped into the first or last bucket.
            if (timestamp < effectiveStart || timestamp > effectiveEnd) {
                continue;
            }

            int index = (int) ((timestamp - effectiveStart) / segmentDurationMs);
            if (index < 0) {
                continue;
            }
            // Folds any index past the end into the last bucket.
            if (index >= segments.size()) {
                index = segments.size() - 1;
            }
            segments.get(index).addPlacement(placement, segmentDurationMs);
        }

        for (SessionSegment segment : segments) {
            segment.finish(segmentDurationMs);
        }
        return segments;
    }

    /**
     * Converts the requested seconds to milliseconds, with MIN_GRAPH_BUCKET_MS as the floor;
     * non-positive seconds count as one.
     */
    private long getSegmentDurationMs(int segmentSeconds) {
        return Math.max(MIN_GRAPH_BUCKET_MS, Math.max(1, segmentSeconds) * 1000L);
    }

    /**
     * Reads one JSON file as UTF-8 and normalizes it. I/O and JSON errors return null, so
     * reloadSavedSessions skips the file; the reader is closed on every path.
     */
    private SavedSession readSession(File file) {
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            SavedSession session = GSON.fromJson(reader, SavedSession.class);
            // Gson yields null for an empty document, which is skipped.
            if (session == null) {
                return null;
            }

            normalizeSession(session, file);
            return session;
        } catch (IOException ignored) {
            return null;
        } catch (JsonParseException ignored) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns the new placement list for a delete or trim, or null with a status message when the
     * range holds nothing usable or would leave nothing. The selection is clamped to the first and
     * last timestamps, and its ends may be given in either order. Example: with placements at
     * 1000, 2000, 3000 and 4000, deleting 1500-2500 drops 2000 and moves 3000 and 4000 back by
     * 1001 ms, to 1999 and 2999.
     */
    private List<SessionPlacement> buildEditedPlacements(List<SessionPlacement> sourcePlacements, long startMs, long endMs, boolean keepSelection) {
        if (sourcePlacements == null || sourcePlacements.isEmpty()) {
            archiveStatusText = "There is no session data to edit.";
            return null;
        }

        long minimumTime = sourcePlacements.get(0).timestamp;
        long maximumTime = sourcePlacements.get(sourcePlacements.size() - 1).timestamp;
        long selectionStart = Math.max(minimumTime, Math.min(startMs, endMs));
        long selectionEnd = Math.min(maximumTime, Math.max(startMs, endMs));
        // Inclusive length of the clamped selection. When the clamps cross, for example for a
        // range entirely after the last placement, it becomes 0 and nothing is shifted.
        long removedDuration = Math.max(0L, (selectionEnd - selectionStart) + 1L);

        List<SessionPlacement> edited = new ArrayList<SessionPlacement>(sourcePlacements.size());
        boolean touchedAnyPlacement = false;
        boolean shiftedAnyPlacement = false;

        for (SessionPlacement placement : sourcePlacements) {
            boolean inSelection = placement.timestamp >= selectionStart && placement.timestamp <= selectionEnd;
            if (inSelection) {
                touchedAnyPlacement = true;
            }

            // A trim keeps placements inside the selection and a delete keeps those outside. Kept
            // placements are copies, so the source list is never changed.
            if (keepSelection ? inSelection : !inSelection) {
                SessionPlacement copy = placement.copy();
                if (!keepSelection && removedDuration > 0L && placement.timestamp > selectionEnd) {
                    // Later placements move back by the removed length, but never before the
                    // selection start.
                    copy.timestamp = Math.max(selectionStart, placement.timestamp - removedDuration);
                    shiftedAnyPlacement = true;
                }
                edited.add(copy);
            }
        }

        // A trim with no placement inside fails. A delete with none inside still succeeds if it
        // closed a gap by shifting later placements.
        if (!touchedAnyPlacement && (keepSelection || !shiftedAnyPlacement)) {
            archiveStatusText = "The selected graph range does not contain any placements.";
            return null;
        }
        if (edited.isEmpty()) {
            archiveStatusText = "That edit would remove the whole session, so it was canceled.";
            return null;
        }

        // Recomputes intervals, deltas and rates so the joins created by the cut are consistent.
        reflowEditedPlacements(edited);
        return edited;
    }

    /**
     * An edit that leaves nothing clears the live run entirely; otherwise start and end snap to
     * the first and last placement.
     */
    private void recalculateLiveSessionAfterEdit() {
        if (placements.isEmpty()) {
            clearSession();
            return;
        }

        sessionStartMs = placements.get(0).timestamp;
        sessionEndMs = placements.get(placements.size() - 1).timestamp;
        cachedStats = null;
        invalidateLiveCaches();
    }

    /**
     * Derives count, start, end, duration, stats and tag from the placements, and resets all
     * series caches. The duration becomes the span between the first and last placement, so it can
     * be shorter than the recorded wall-clock duration.
     */
    private void refreshSavedSession(SavedSession session) {
        if (session == null) {
            return;
        }
        if (session.placements == null) {
            session.placements = new ArrayList<SessionPlacement>();
        }

        session.placementCount = session.placements.size();
        // With no placements, the timing collapses onto createdAtMs and the stats report no data.
        if (session.placements.isEmpty()) {
            session.duration = 0.0D;
            session.sessionStartMs = session.createdAtMs;
            session.sessionEndMs = session.createdAtMs;
            session.cachedStats = new ReviewStats();
            session.cachedStats.summaryTag = "Idle-heavy";
            session.summaryTag = session.cachedStats.summaryTag;
        } else {
            session.sessionStartMs = session.placements.get(0).timestamp;
            session.sessionEndMs = session.placements.get(session.placements.size() - 1).timestamp;
            session.duration = Math.max(0.0D, (session.sessionEndMs - session.sessionStartMs) / 1000.0D);
            session.cachedStats = computeReviewStats(session.placements, session.duration);
            session.summaryTag = session.cachedStats.summaryTag;
        }

        session.cachedPlacementsPerSecondSeries = null;
        session.cachedDominantModeSeries = null;
        session.cachedConfidenceSeries = null;
        session.cachedSegments = null;
        // Uses the same sentinels as the SavedSession constructor, which forces the next series
        // request to rebuild.
        session.cachedSeriesPlacementCount = -1;
        session.cachedSeriesEndMs = Long.MIN_VALUE;
        session.cachedSeriesSegmentSeconds = -1;
    }

    /**
     * Walks the list in order and rebuilds each placement's interval, deltas, distances and rate
     * from its predecessor; the first placement gets interval 0 and zero deltas. Timestamps keep
     * their spacing, but each step is at least 1 ms, so equal or backward timestamps are pushed
     * forward: 2000, 2000, 2001 become 2000, 2001, 2002.
     */
    private void reflowEditedPlacements(List<SessionPlacement> editedPlacements) {
        if (editedPlacements == null || editedPlacements.isEmpty()) {
            return;
        }

        long fallbackInterval = Math.max(1L, getAverageInterval(editedPlacements));
        long timestamp = editedPlacements.get(0).timestamp;
        SessionPlacement previous = null;
        for (int index = 0; index < editedPlacements.size(); index++) {
            SessionPlacement placement = editedPlacements.get(index);
            if (index == 0) {
                placement.interval = 0L;
                placement.dx = 0;
                placement.dy = 0;
                placement.dz = 0;
                placement.horizontalDistance = 0.0D;
                placement.verticalDelta = 0.0D;
                // A negative rate on the new first placement becomes 0; a positive rate is kept.
                placement.placementsPerSecond = placement.placementsPerSecond > 0 ? placement.placementsPerSecond : 0;
                previous = placement;
                continue;
            }

            // Measured against the previous placement's already rewritten timestamp, so a push
            // forward carries on to later placements.
            long timestampDelta = Math.max(1L, placement.timestamp - previous.timestamp);
            long nextInterval = timestampDelta > 0L
                    ? timestampDelta
                    : (placement.interval > 0L ? placement.interval : fallbackInterval);
            timestamp += Math.max(1L, nextInterval);
            placement.timestamp = timestamp;
            placement.interval = nextInterval;
            placement.dx = placement.x - previous.x;
            placement.dy = placement.y - previous.y;
            placement.dz = placement.z - previous.z;
            // Horizontal distance uses only the x and z steps; dx 1 and dz 1 give about 1.414.
            placement.horizontalDistance = Math.sqrt((placement.dx * placement.dx) + (placement.dz * placement.dz));
            placement.verticalDelta = placement.dy;
            // Rate from the new interval: 250 ms gives round(1000 / 250) = 4.
            placement.placementsPerSecond = placement.interval > 0L
                    ? (int) Math.round(1000.0D / Math.max(1L, placement.interval))
                    : previous.placementsPerSecond;
            previous = placement;
        }
    }

    /**
     * Fills gaps in a loaded session from its file. The file name becomes fileName, and when the
     * id is missing the name without .json becomes the id. A missing display name falls back to
     * label and then to id, and createdAtMs falls back to the file's modification time.
     * refreshSavedSession then rederives timing and stats from the placements, overriding stored
     * values when placements exist.
     */
    private void normalizeSession(SavedSession session, File file) {
        session.fileName = file.getName();
        if (session.id == null || session.id.isEmpty()) {
            session.id = stripJsonExtension(file.getName());
        }
        if (session.displayName == null || session.displayName.isEmpty()) {
            session.displayName = session.label == null || session.label.isEmpty() ? session.id : session.label;
        }
        session.label = session.displayName;
        if (session.notes == null) {
            session.notes = "";
        }
        if (session.placements == null) {
            session.placements = new ArrayList<SessionPlacement>();
        }
        if (session.createdAtMs <= 0L) {
            session.createdAtMs = file.lastModified();
        }
        if (session.sessionStartMs <= 0L && !session.placements.isEmpty()) {
            session.sessionStartMs = session.placements.get(0).timestamp;
        }
        if (session.sessionEndMs <= 0L && !session.placements.isEmpty()) {
            session.sessionEndMs = session.placements.get(session.placements.size() - 1).timestamp;
        }
        if (session.duration <= 0.0D && session.sessionStartMs > 0L && session.sessionEndMs >= session.sessionStartMs) {
            session.duration = (session.sessionEndMs - session.sessionStartMs) / 1000.0D;
        }

        refreshSavedSession(session);
    }

    /**
     * Writes the session to <id>.json.tmp, then replaces <id>.json by deleting it and renaming the
     * temporary file. On any failure it deletes the temporary file where it can and returns false.
     * Transient cache fields are not written, but cachedStats is.
     */
    private boolean saveSessionFile(SavedSession session) {
        if (session == null) {
            return false;
        }
        if (!sessionsDirectory.isDirectory() && !sessionsDirectory.mkdirs()) {
            return false;
        }

        File finalFile = new File(sessionsDirectory, getSessionFileName(session.id));
        File tempFile = new File(sessionsDirectory, getSessionFileName(session.id) + ".tmp");
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
            GSON.toJson(session, writer);
            writer.flush();
        } catch (IOException ignored) {
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }

        // File.renameTo may not replace an existing target on every platform, so the old file is
        // deleted first.
        if (finalFile.exists() && !finalFile.delete()) {
            tempFile.delete();
            return false;
        }
        if (!tempFile.renameTo(finalFile)) {
            tempFile.delete();
            return false;
        }
        return true;
    }

    /**
     * Returns now while recording; otherwise the frozen end, then the last placement's time, then
     * the start, which is 0 after a clear.
     */
    private long getEffectiveEndMs() {
        if (recording) {
            return System.currentTimeMillis();
        }
        if (sessionEndMs > 0L) {
            return sessionEndMs;
        }
        if (!placements.isEmpty()) {
            return placements.get(placements.size() - 1).timestamp;
        }
        return sessionStartMs;
    }

    /**
     * Example: saved names "One Stack Practice 2" and "One Stack Practice 7" give "One Stack
     * Practice 8". Names whose suffix is not a number are ignored, and with no matches the result
     * ends in 1.
     */
    private String buildIndexedName(String prefix) {
        int highest = 0;
        for (SavedSession session : savedSessions) {
            if (session == null || session.displayName == null) {
                continue;
            }

            String name = session.displayName.trim();
            if (!name.startsWith(prefix + " ")) {
                continue;
            }

            String suffix = name.substring(prefix.length()).trim();
            try {
                highest = Math.max(highest, Integer.parseInt(suffix));
            } catch (NumberFormatException ignored) {
            }
        }
        return prefix + " " + (highest + 1);
    }

    /**
     * Uses the default time zone, and joins hours and minutes with a hyphen rather than a colon.
     */
    private String buildFallbackSessionName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return "Session " + format.format(new Date());
    }

    /**
     * Trims the name and replaces a blank or null name with the fallback.
     */
    private String normalizeSessionName(String sessionName) {
        String trimmed = sessionName == null ? "" : sessionName.trim();
        return trimmed.isEmpty() ? buildFallbackSessionName() : trimmed;
    }

    private String normalizeNote(String note) {
        return note == null ? "" : note.trim();
    }

    /**
     * Removes exactly five characters, the length of ".json".
     */
    private String stripJsonExtension(String fileName) {
        return fileName == null || !fileName.endsWith(".json") ? fileName : fileName.substring(0, fileName.length() - 5);
    }

    private String getSessionFileName(String sessionId) {
        return sessionId + ".json";
    }

    /**
     * Chooses the tag by comparing the weighted One Stack and Speed Bridge shares; Idle weight
     * only enlarges the total. Equal shares give "Mixed", including a run where every placement is
     * Idle and both shares are 0. "Idle-heavy" is used only when there is no data or no weight.
     */
    private String buildSummaryTag(ReviewStats stats) {
        if (stats == null || !stats.hasData()) {
            return "Idle-heavy";
        }

        double weightedTotal = stats.weightedPlacements;
        if (weightedTotal <= 0.0D) {
            return "Idle-heavy";
        }

        double speedBridgeWeight = stats.weightedSpeedBridgeCount / weightedTotal;
        double oneStackWeight = stats.weightedOneStackCount / weightedTotal;
        if (oneStackWeight > speedBridgeWeight) {
            return "One Stack";
        }
        if (speedBridgeWeight > oneStackWeight) {
            return "Speed Bridge";
        }
        return "Mixed";
    }

    /**
     * Computes one placement's weight in the summary. Early placements, low confidence, short
     * streaks and isolated Idle blips count less, geometry that fits the class counts more, and
     * the result never drops below 0.10. Example: the sixth placement, Speed Bridge with
     * confidence 0.8, a streak of 3, horizontal 1.0 and vertical 0, gives 0.91 × 1.20 × 1.12 ≈
     * 1.22.
     */
    private double computeSummaryWeight(List<SessionPlacement> placements, int index) {
        SessionPlacement placement = placements.get(index);
        double weight = 1.0D;
        // The first two placements count at 35% and the third at 70%.
        if (index < 2) {
            weight *= 0.35D;
        } else if (index == 2) {
            weight *= 0.70D;
        }

        double confidence = clamp01(placement.confidence);
        // Confidence, clamped to 0..1, scales the weight from 0.55 up to 1.0.
        weight *= 0.55D + (0.45D * confidence);

        int streak = getClassificationStreak(placements, index);
        if (streak >= 3) {
            weight *= 1.20D;
        } else if (streak == 2) {
            weight *= 1.08D;
        } else {
            weight *= 0.78D;
        }

        PlacementClassification previous = index > 0 ? placements.get(index - 1).classification : null;
        PlacementClassification next = index + 1 < placements.size() ? placements.get(index + 1).classification : null;
        // An Idle placement between two neighbours of the same non-Idle class is scaled to 28%.
        if (placement.classification == PlacementClassification.IDLE && previous != null && previous == next && previous != PlacementClassification.IDLE) {
            weight *= 0.28D;
        }

        if (placement.classification == PlacementClassification.SPEED_BRIDGE) {
            // Speed Bridge gets a bonus when the horizontal distance is at least 0.80 and at least
            // 1.55 times the absolute vertical change.
            if (placement.horizontalDistance >= Math.max(0.80D, Math.abs(placement.verticalDelta) * 1.55D)) {
                weight *= 1.12D;
            }
        } else if (placement.classification == PlacementClassification.ONE_STACK) {
            // One Stack gets a bonus for a clear upward step, and a penalty when it did not rise
            // at all.
            if (placement.verticalDelta >= Math.max(0.90D, placement.horizontalDistance * 0.55D)) {
                weight *= 1.15D;
            } else if (placement.verticalDelta <= 0.0D) {
                weight *= 0.40D;
            }
        }

        return Math.max(0.10D, weight);
    }

    /**
     * Counts, in both directions, the run of equal classifications that contains index.
     * Classifications A, A, B, A, A give 2 at index 0 and 1 at index 2.
     */
    private int getClassificationStreak(List<SessionPlacement> placements, int index) {
        PlacementClassification classification = placements.get(index).classification;
        int streak = 1;
        for (int left = index - 1; left >= 0 && placements.get(left).classification == classification; left--) {
            streak++;
        }
        for (int right = index + 1; right < placements.size() && placements.get(right).classification == classification; right++) {
            streak++;
        }
        return streak;
    }

    /**
     * Empties the series arrays and sets the keys to sentinels. A placement count of -1 never
     * matches a list size, so the next request rebuilds.
     */
    private void invalidateLiveCaches() {
        cachedCurrentSeries = new int[0];
        cachedCurrentModeSeries = new int[0];
        cachedCurrentConfidenceSeries = new int[0];
        cachedCurrentSeriesPlacementCount = -1;
        cachedCurrentSeriesBucket = Long.MIN_VALUE;
        cachedCurrentSeriesSegmentSeconds = -1;
    }

    private double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Result of computeReviewStats. It is also stored inside each SavedSession and written to the
     * session's JSON file.
     */
    public static class ReviewStats {
        public double duration;
        public int placements;
        public long avgInterval;
        public double stdDev;
        public double averagePlacementsPerSecond;
        public double averageWindowPlacementsPerSecond;
        public int oneStackCount;
        public int speedBridgeCount;
        public int idleCount;
        public double weightedPlacements;
        public double weightedOneStackCount;
        public double weightedSpeedBridgeCount;
        public double weightedIdleCount;
        public double averageHorizontalDistance;
        public double averageVerticalDelta;
        public double averageConfidence;
        public String summaryTag;

        public boolean hasData() {
            return placements > 0;
        }

        /**
         * Uses the weighted share when any weight exists, otherwise the raw share, and 0 with no
         * placements. The other two percent getters follow the same rule.
         */
        public double getOneStackPercent() {
            return weightedPlacements > 0.0D ? (weightedOneStackCount * 100.0D) / weightedPlacements : (placements > 0 ? (oneStackCount * 100.0D) / placements : 0.0D);
        }

        public double getSpeedBridgePercent() {
            return weightedPlacements > 0.0D ? (weightedSpeedBridgeCount * 100.0D) / weightedPlacements : (placements > 0 ? (speedBridgeCount * 100.0D) / placements : 0.0D);
        }

        public double getIdlePercent() {
            return weightedPlacements > 0.0D ? (weightedIdleCount * 100.0D) / weightedPlacements : (placements > 0 ? (idleCount * 100.0D) / placements : 0.0D);
        }
    }

    /**
     * Gson form of one saved run; every field not marked transient is written to and read from
     * <id>.json.
     */
    public static class SavedSession {
        public String id;
        public String fileName;
        public String displayName;
        /**
         * Kept equal to displayName by every rename, build and load.
         */
        public String label;
        public String notes;
        public long createdAtMs;
        public long sessionStartMs;
        public long sessionEndMs;
        public double duration;
        public int placementCount;
        public String summaryTag;
        public long targetIntervalMs;
        public double tolerancePercent;
        public String theme;
        public ReviewStats cachedStats;
        public List<SessionPlacement> placements;

        /**
         * Transient, so Gson skips these fields; getSavedPlacementsPerSecondSeries rebuilds them
         * from the placements.
         */
        public transient int[] cachedPlacementsPerSecondSeries;
        public transient int[] cachedDominantModeSeries;
        public transient int[] cachedConfidenceSeries;
        public transient List<SessionSegment> cachedSegments;
        public transient int cachedSeriesPlacementCount;
        public transient long cachedSeriesEndMs;
        public transient int cachedSeriesSegmentSeconds;

        /**
         * Gson uses this no-argument constructor when reading, so the sentinels and the empty list
         * are in place before fields from the file are applied.
         */
        public SavedSession() {
            this.placements = new ArrayList<SessionPlacement>();
            this.cachedSeriesPlacementCount = -1;
            this.cachedSeriesEndMs = Long.MIN_VALUE;
            this.cachedSeriesSegmentSeconds = -1;
        }
    }

    /**
     * One time bucket of a graph. buildSegments creates it empty, addPlacement feeds it and finish
     * completes it, after which its public averages and percentages are valid.
     */
    public static class SessionSegment {
        public final int index;
        public final long startMs;
        public final long endMs;
        public int placementCount;
        public int placementsPerSecond;
        public double averageConfidence;
        public double averageHorizontalDistance;
        public double averageVerticalDelta;
        public double speedBridgePercent;
        public double oneStackPercent;
        public double idlePercent;
        public PlacementClassification dominantClassification;

        private int speedBridgeCount;
        private int oneStackCount;
        private int idleCount;
        private double confidenceSum;
        private double horizontalSum;
        private double verticalSum;

        public SessionSegment(int index, long startMs, long endMs) {
            this.index = index;
            this.startMs = startMs;
            this.endMs = endMs;
            this.dominantClassification = PlacementClassification.IDLE;
        }

        /**
         * Accumulates sums and per-class counts; the rate is updated here too, but finish
         * recomputes it.
         */
        private void addPlacement(SessionPlacement placement, long segmentDurationMs) {
            this.placementCount++;
            this.confidenceSum += placement.confidence;
            this.horizontalSum += placement.horizontalDistance;
            this.verticalSum += placement.verticalDelta;

            if (placement.classification == PlacementClassification.SPEED_BRIDGE) {
                speedBridgeCount++;
            } else if (placement.classification == PlacementClassification.ONE_STACK) {
                oneStackCount++;
            } else {
                idleCount++;
            }

            // Divides by the full bucket length even for a shortened last bucket: 3 placements in
            // a 2000 ms bucket give round(1.5) = 2.
            this.placementsPerSecond = (int) Math.round(this.placementCount * 1000.0D / Math.max(1L, segmentDurationMs));
        }

        /**
         * An empty bucket keeps zero averages and reports IDLE.
         */
        private void finish(long segmentDurationMs) {
            this.placementsPerSecond = (int) Math.round(this.placementCount * 1000.0D / Math.max(1L, segmentDurationMs));
            if (this.placementCount <= 0) {
                this.dominantClassification = PlacementClassification.IDLE;
                return;
            }

            this.averageConfidence = this.confidenceSum / this.placementCount;
            this.averageHorizontalDistance = this.horizontalSum / this.placementCount;
            this.averageVerticalDelta = this.verticalSum / this.placementCount;
            this.speedBridgePercent = (speedBridgeCount * 100.0D) / this.placementCount;
            this.oneStackPercent = (oneStackCount * 100.0D) / this.placementCount;
            this.idlePercent = (idleCount * 100.0D) / this.placementCount;
            // Idle wins whenever it at least ties the larger of the other two counts, and Speed
            // Bridge wins a tie with One Stack. Example: Idle 2, Speed Bridge 2 and One Stack 1
            // give IDLE.
            this.dominantClassification = idleCount >= Math.max(speedBridgeCount, oneStackCount)
                    ? PlacementClassification.IDLE
                    : (speedBridgeCount >= oneStackCount
                    ? PlacementClassification.SPEED_BRIDGE
                    : PlacementClassification.ONE_STACK);
        }
    }

    /**
     * Coaching text returned by generateDrillPlan, with the target interval and tolerance copied
     * from the config; every field is final.
     */
    public static class DrillPlan {
        public final String mainIssue;
        public final String summary;
        public final String actionOne;
        public final String actionTwo;
        public final String actionThree;
        public final long recommendedTarget;
        public final double recommendedTolerance;
        public final boolean enableCueSound;
        public final boolean enableGuidedMode;

        public DrillPlan(String mainIssue,
                         String summary,
                         String actionOne,
                         String actionTwo,
                         String actionThree,
                         long recommendedTarget,
                         double recommendedTolerance,
                         boolean enableCueSound,
                         boolean enableGuidedMode) {
            this.mainIssue = mainIssue;
            this.summary = summary;
            this.actionOne = actionOne;
            this.actionTwo = actionTwo;
            this.actionThree = actionThree;
            this.recommendedTarget = recommendedTarget;
            this.recommendedTolerance = recommendedTolerance;
            this.enableCueSound = enableCueSound;
            this.enableGuidedMode = enableGuidedMode;
        }
    }

    /**
     * One recorded placement in its on-disk form. reflowEditedPlacements may rewrite its
     * timestamp, interval, deltas, distances and rate after a range edit.
     */
    public static class SessionPlacement {
        public long timestamp;
        public long interval;
        public int x;
        public int y;
        public int z;
        public int dx;
        public int dy;
        public int dz;
        public double horizontalDistance;
        public double verticalDelta;
        public double playerHorizontalSpeed;
        public double confidence;
        public PlacementMode mode;
        public PlacementClassification classification;
        public int placementsPerSecond;
        public String hint;

        /**
         * Copies the event field by field. x, y and z come from three accessor calls on event.pos,
         * and the event's dx, dy and dz are rounded to whole numbers.
         */
        public static SessionPlacement fromEvent(PlacementEvent event) {
            SessionPlacement placement = new SessionPlacement();
            placement.timestamp = event.timestamp;
            placement.interval = event.interval;
            placement.x = event.pos.func_177958_n();
            placement.y = event.pos.func_177956_o();
            placement.z = event.pos.func_177952_p();
            placement.dx = (int) Math.round(event.dx);
            placement.dy = (int) Math.round(event.dy);
            placement.dz = (int) Math.round(event.dz);
            placement.horizontalDistance = event.horizontalDistance;
            placement.verticalDelta = event.verticalDelta;
            placement.playerHorizontalSpeed = event.playerHorizontalSpeed;
            placement.confidence = event.confidence;
            placement.mode = event.mode;
            placement.classification = event.classification;
            placement.placementsPerSecond = event.placementsPerSecond;
            placement.hint = event.hint;
            return placement;
        }

        /**
         * Field-by-field copy, used by range edits so the edited list can be rewritten without
         * touching the source placements.
         */
        public SessionPlacement copy() {
            SessionPlacement copy = new SessionPlacement();
            copy.timestamp = this.timestamp;
            copy.interval = this.interval;
            copy.x = this.x;
            copy.y = this.y;
            copy.z = this.z;
            copy.dx = this.dx;
            copy.dy = this.dy;
            copy.dz = this.dz;
            copy.horizontalDistance = this.horizontalDistance;
            copy.verticalDelta = this.verticalDelta;
            copy.playerHorizontalSpeed = this.playerHorizontalSpeed;
            copy.confidence = this.confidence;
            copy.mode = this.mode;
            copy.classification = this.classification;
            copy.placementsPerSecond = this.placementsPerSecond;
            copy.hint = this.hint;
            return copy;
        }
    }
}
