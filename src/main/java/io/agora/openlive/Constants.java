package io.agora.openlive;

/**
 * App-wide constants.
 */
public class Constants {
    /**
     * Agora mirror modes (0 auto, 1 enabled, 2 disabled), indexed by the mirror indices of
     * EngineConfig.
     */
    public static final int[] VIDEO_MIRROR_MODES = {0, 1, 2};
}
