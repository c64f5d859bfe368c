package mainscreen;

/**
 * Records the voice while the talk button is held.
 */
public class Recorder {
}
