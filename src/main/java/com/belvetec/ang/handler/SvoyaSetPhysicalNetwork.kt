/*
 * Picks a network id from prioritized candidates while favouring stability: the active network is
 * kept, a remembered one is kept unless a validated network has strictly higher priority, and
 * otherwise the best validated or best overall candidate wins.
 */
package com.belvetec.ang.handler

/** Stateless policy for choosing the active physical network. */
object SvoyaSetPhysicalNetwork {
    data class Candidate(
        val id: String,
        val priority: Int,
        val validated: Boolean,
    )

    /**
     * Keeps the active network, then the remembered one unless a validated network
     * has a higher priority; otherwise picks the highest validated, then the highest overall.
     */
    fun select(
        candidates: List<Candidate>,
        active: String,
        previous: String,
    ): String {
        if (candidates.isEmpty()) return ""
        // Never switch away from the currently active network.
        candidates.firstOrNull { it.id == active }?.let { return it.id }
        val remembered = candidates.firstOrNull { it.id == previous }
        val validated = candidates
            .filter { it.validated }
            .maxWithOrNull(compareBy<Candidate> { it.priority }.thenBy { it.id })
        if (remembered != null) {
            // Leave the remembered network only for a higher-priority validated one.
            return if (validated != null && validated.priority > remembered.priority) validated.id else remembered.id
        }
        return validated?.id
            ?: candidates.maxWithOrNull(compareBy<Candidate> { it.priority }.thenBy { it.id })?.id
            ?: ""
    }
}
