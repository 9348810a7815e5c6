/*
 * One conversation-list entry: its type, peer, title, photo and last message.
 */
package online.evrania.tetekelly

data class Convo(
    val type: String,
    val peerJid: String?,
    val title: String,
    val photo: String?,
    val lastText: String,
    val lastTs: String
)
