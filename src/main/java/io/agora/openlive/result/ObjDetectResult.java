package io.agora.openlive.result;

/**
 * Reply of the algorithm server's object detection. The app ignores its content.
 */
public class ObjDetectResult {
}
