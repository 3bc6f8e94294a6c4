package io.agora.openlive.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Latest call statistics per user id (0 = the local user). Written from engine callbacks, read by
 * the video containers for display.
 */
public class StatsManager {
    private static final String[] QUALITIES = {"unknown", "excellent", "good", "poor", "bad", "very bad", "down"};

    private final Map<Integer, StatsData> mDataMap = new HashMap<>();

    /**
     * Statistics are always collected and shown.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Returns the data of uid, created on first request: LocalStatsData for 0, RemoteStatsData
     * otherwise.
     */
    public synchronized StatsData getStatsData(int uid) {
        StatsData data = mDataMap.get(uid);
        if (data == null) {
            data = uid == 0 ? new LocalStatsData() : new RemoteStatsData();
            mDataMap.put(uid, data);
        }
        return data;
    }

    /**
     * Agora quality rating (0..6) as text; other values give "unknown".
     */
    public String qualityToString(int quality) {
        return quality > 0 && quality < QUALITIES.length ? QUALITIES[quality] : QUALITIES[0];
    }

    public synchronized void clearAllData() {
        mDataMap.clear();
    }
}
