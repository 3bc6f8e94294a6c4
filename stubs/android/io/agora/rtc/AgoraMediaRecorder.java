// Stand-in for the Agora RTC SDK 3.x AgoraMediaRecorder (not served by any registry): a plain stand-in, the type of an unused field only.
package io.agora.rtc;

public abstract class AgoraMediaRecorder {
}
