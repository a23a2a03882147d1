package creative

/** A creative-studio interaction and its config; equal values mean the same loaded creative. */
data class CreativeConfig(val interactionId: String, val configJson: String)
