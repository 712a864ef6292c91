/*
 * Immutable account record whose two boolean flags default to false; equality compares all five
 * fields.
 */
package com.norvazo.assai

data class Compte(val id: String, val nom: String, val ident: String, val garde: Boolean = false, val empreinte: Boolean = false)
