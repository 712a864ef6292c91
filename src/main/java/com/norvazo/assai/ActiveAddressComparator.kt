/*
 * Sorts strings matching the activity's adresseActive last; all other pairs compare equal, so a
 * stable sort keeps their order.
 */
package com.norvazo.assai

import kotlin.comparisons.compareValues

class ActiveAddressComparator(private val activity: MainActivity) : Comparator<String?> {

    // L'adresse active est classée en dernier.
    override fun compare(x: String?, y: String?): Int {
        return compareValues(if (x == activity.adresseActive) 1 else 0,
            if (y == activity.adresseActive) 1 else 0)
    }
}
