package online.evrania.tetekelly

/** A member card. */
data class Member(
    val jid: String,
    val name: String,
    val gender: String,
    val age: String,
    val bio: String,
    val photo: String?,
    val approved: Boolean,
    val verified: Boolean = false,
    val online: Boolean = false,
    val allowDms: Boolean = true,
    val allowCalls: Boolean = true
)
