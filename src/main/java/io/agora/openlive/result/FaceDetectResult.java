/*
 * Holds a face detection result: an int code, a float confidence, a list of numeric thresholds and
 * an is_fake flag. Unset primitives default to 0 and false.
 */
package io.agora.openlive.result;

import java.util.List;

public class FaceDetectResult {

    private int code;
    private float confidence;
    private List<Number> thresholds;
    private boolean is_fake;

    public boolean isIs_fake() {
        return is_fake;
    }

    public void setIs_fake(boolean is_fake) {
        this.is_fake = is_fake;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public float getConfidence() {
        return confidence;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    /**
     * Returns a raw List, so callers receive elements as Object and must cast them to Number.
     */
    public List getThresholds() {
        return thresholds;
    }

    public void setThresholds(List thresholds) {
        this.thresholds = thresholds;
    }
}
