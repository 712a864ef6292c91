/*
 * Immutable record of an id, name, address list and flag.
 */
package com.norvazo.assai

/**
 * Equality compares all four fields; auto is false when omitted.
 */
data class Serveur(
    val id: String,
    val nom: String,
    val adresses: List<String>,
    val auto: Boolean = false,
)
