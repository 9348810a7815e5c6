/*
 * One entry of the groups list; a kind of "community" makes it a header row.
 */
package online.evrania.tetekelly

data class GroupRow(
    val id: Int, val name: String, val kind: String, val gender: String,
    val icon: String, val members: Int, val joined: Boolean,
    val lastText: String?, val lastTs: String?
)
