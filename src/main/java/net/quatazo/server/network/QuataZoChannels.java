package net.quatazo.server.network;

/**
 * Plugin message channel identifiers shared between the client mod and this
 * server plugin.
 */
public final class QuataZoChannels {

    /** Client -> server: current mod list to validate against blacklist. */
    public static final String HANDSHAKE = "quatazo:handshake";

    /** Server -> client: periodic challenge request. */
    public static final String CHALLENGE_REQUEST = "quatazo:challenge_request";

    /** Client -> server: challenge response. */
    public static final String CHALLENGE_RESPONSE = "quatazo:challenge_response";

    /** Reward notification. */
    public static final String REWARD_NOTIFY = "quatazo:reward_notify";

    /** Mod file request. */
    public static final String MOD_FILE_REQUEST = "quatazo:mod_file_request";

    /** Chunk of a mod file. */
    public static final String MOD_FILE_CHUNK = "quatazo:mod_file_chunk";

    private QuataZoChannels() {
    }
}
