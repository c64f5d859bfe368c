package model;

/**
 * One voice message: 16-bit PCM audio and who sent it.
 */
public class VoiceMessage {
    public long id;
    /**
     * No sample rate is stored; playback takes 8 kHz mono.
     */
    public byte[] audio;
    public String sender;
    public boolean verified;
    // Received and kept, so it can be replayed
    public boolean saved;
}
