package com.norvazo.assai

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import java.util.Locale

class PrefixeWatcher(private val prefixe: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

    override fun afterTextChanged(s: Editable?) {
        if (s != null) {
            val txt = s.toString()

            // Si un schéma http:// ou https:// est saisi dans le texte, on l'enlève et on le
            // reporte dans le préfixe.
            val m = Regex("^ *(https?)://", RegexOption.IGNORE_CASE).find(txt)
            if (m != null) {
                prefixe.text = when (m.groupValues[1].lowercase(Locale.ROOT)) {
                    "https" -> "https://"
                    else -> "http://"
                }
                s.delete(0, m.range.last + 1)
            }
        }
    }
}
