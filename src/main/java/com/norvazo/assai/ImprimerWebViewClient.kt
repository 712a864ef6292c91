package com.norvazo.assai

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class ImprimerWebViewClient(private val titre: String, private val activity: MainActivity) : WebViewClient() {

    // Lance l'impression de la page une fois chargée.
    override fun onPageFinished(view: WebView, url: String?) {
        // A blank title falls back to "AssAI" for both the document adapter and the print job.
        val titreImpr = titre.ifBlank { "AssAI" }
        val adaptateur = view.createPrintDocumentAdapter(titreImpr)
        // Page au format A4.
        val format = PrintAttributes.MediaSize.ISO_A4
        val attributs = PrintAttributes.Builder().setMediaSize(format).build()
        // Le service d'impression est pris sur le contexte d'origine s'il existe, sinon sur l'activité.
        val gestionnaire = (activity.contexteOrigine ?: activity)
            .getSystemService(Context.PRINT_SERVICE) as PrintManager
        try {
            // Any exception from the print call, including the one thrown on a null job, only
            // shows a toast.
            gestionnaire.print(titreImpr, adaptateur, attributs)!!
        } catch (e: Exception) {
            Toast.makeText(activity, activity.getString(R.string.imprimer_ko), Toast.LENGTH_LONG).show()
        }
    }
}
