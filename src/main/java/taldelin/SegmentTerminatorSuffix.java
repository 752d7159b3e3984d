/*
 * Line-ending choices that Config.interpretTerminatorSuffix maps to "\n", "\r\n" or an empty
 * string.
 */
package taldelin;

public enum SegmentTerminatorSuffix {
    LF,
    CRLF,
    NONE;
}
