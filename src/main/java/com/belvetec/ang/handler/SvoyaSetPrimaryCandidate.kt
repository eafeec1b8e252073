package com.belvetec.ang.handler

data class SvoyaSetPrimaryCandidate(
    val name: String,
    val available: Boolean,
    val reserve: Boolean,
    val lte: Boolean,
    val globalAuto: Boolean,
    val auto: Boolean,
    val relay: Boolean,
)
