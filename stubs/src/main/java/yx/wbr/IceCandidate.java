package yx.wbr;

/**
 * Stand-in for the WebRTC IceCandidate (package yx.wbr): not the real library. The stand-in call
 * exchanges no candidates, so this is only the type the app passes along.
 */
public class IceCandidate {
}
