package app.dorvavio.android.store

import app.dorvavio.protocol.ContactCard
import app.dorvavio.protocol.Membership

/**
 * Map an owner pubkey to a displayable member tile (name, emoji). A linked owner
 * shows the PERSON's own card name/emoji.
 *
 * Fallbacks: unlinked owner with no card → "Garden owner"; linked person with no
 * name → "Someone".
 */
object LinkedMembers {

    /**
     * [Shown] (always non-null). [person] is the linked person's pubkey when the
     * owner is linked into the garden, else null; [deviceName] is the name of the
     * device from the owner's card `device`, else null.
     */
    data class Shown(
        val displayName: String,
        val emoji: String,
        val person: String?,
        val deviceName: String?,
    )

    fun shown(
        pubkey: String,
        card: ContactCard?,
        state: Membership.State,
        me: String,
        myCard: ContactCard,
    ): Shown {
        val person = state.linked[pubkey]
        if (person == null) {
            return Shown(card?.displayName ?: "Garden owner", card?.emoji ?: "\uD83C\uDF31", null, null)
        }
        val personCard = if (person == me) myCard else state.members[person]
        return Shown(
            displayName = personCard?.displayName?.takeIf { it.isNotBlank() } ?: "Someone",
            emoji = personCard?.emoji?.takeIf { it.isNotBlank() } ?: "\uD83C\uDF31",
            person = person,
            deviceName = card?.device?.name,
        )
    }

    /**
     * Whether [sender] belongs to ME: my own key, my person's key, or a key whose
     * person ([personOf]) is my person.
     */
    fun isMine(
        sender: String,
        me: String,
        myPerson: String,
        personOf: (String) -> String?,
    ): Boolean {
        if (sender == me) return true                       // my own key
        if (sender == myPerson) return true                 // my person's key
        return personOf(sender) == myPerson                 // a linked device of my person
    }
}
