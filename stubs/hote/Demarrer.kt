/*
 * The start. Robolectric stands in for the device: this installs the keystore stand-in, launches the
 * activity that the manifest's launcher intent names, and prints what its screen shows. With
 * -Dadresse=<address> it then types that address on the address screen, saves it and prints again.
 * Run by the README's start command (surefire runs it only when named with -Dtest=Demarrer).
 */
package com.norvazo.assai.stubs

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.norvazo.assai.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Demarrer {
    @Test
    fun demarrer() {
        MagasinAndroid.installer()
        val app = RuntimeEnvironment.getApplication()
        val lanceur = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val classe = Class.forName(lanceur.component!!.className).asSubclass(Activity::class.java)
        val activite = Robolectric.buildActivity(classe, lanceur).setup().get()
        montrer(activite)
        System.getProperty("adresse")?.let {
            activite.requireViewById<TextView>(R.id.champAdresse).text = it
            activite.requireViewById<View>(R.id.btnEnregistrerAdresse).performClick()
            montrer(activite)
        }
    }

    private fun montrer(a: Activity) {
        val ecrans = listOf("adresse" to R.id.vueAdresse, "serveurs" to R.id.vueServeurs, "page" to R.id.webView)
        println("écran : " + ecrans.filter { a.requireViewById<View>(it.second).visibility == View.VISIBLE }.joinToString { it.first })
        println("page : " + shadowOf(a.requireViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
