/*
 * Turns biometric prompt outcomes into two callbacks: the authenticated Cipher goes to ok, while
 * errors or a missing cipher send a message to ko.
 */
package com.norvazo.assai

import androidx.biometric.BiometricPrompt
import javax.crypto.Cipher

class BiometricCallback(
    private val ok: (Cipher) -> Unit,
    private val ko: (String) -> Unit
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        try {
            // An exception thrown by ok itself is also reported through ko.
            ok(result.cryptoObject!!.cipher!!)
        } catch (e: Exception) {
            ko("échec du chiffrement")
        }
    }

    override fun onAuthenticationError(code: Int, message: CharSequence) {
        ko(message.toString())
    }
}
