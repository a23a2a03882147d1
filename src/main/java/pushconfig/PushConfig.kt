/*
 * Builds an immutable push configuration. A builder never given a sender id yields a config whose
 * senderId is null.
 */
package pushconfig

/** The push settings the SDK registers with: the sender id of its push messages. */
class PushConfig private constructor(val senderId: String?) {

    class Builder {
        private var senderId: String? = null

        fun setSenderId(senderId: String?): Builder = apply { this.senderId = senderId }

        fun build(): PushConfig = PushConfig(senderId)
    }
}
