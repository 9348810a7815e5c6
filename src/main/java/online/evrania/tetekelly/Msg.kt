package online.evrania.tetekelly

/**
 * As a data class, equality covers every field, so changing pending changes equality.
 */
data class Msg(val text: String, val fromMe: Boolean, val ts: Long = System.currentTimeMillis(),
               val senderName: String? = null,  // sender's display name
               val senderJid: String? = null,   // sender's jid
               val serverId: Long = 0,          // server-side message id
               val media: String? = null,       // image URL or content:// URI
               var pending: Boolean = false)
