package io.agora.openlive.result;

/**
 * Same reply as ResultV2, used by the question and status requests.
 */
public class ResultV2Str extends ResultV2 {
}
