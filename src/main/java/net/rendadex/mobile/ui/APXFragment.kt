/*
 * Fragment base whose canCommitTransaction is false until the first onResume and becomes false
 * again once onSaveInstanceState runs.
 */
package net.rendadex.mobile.ui

import android.os.Bundle
import android.support.v4.app.Fragment

open class APXFragment : Fragment() {
    var canCommitTransaction: Boolean = false
        private set

    override fun onResume() {
        super.onResume()
        canCommitTransaction = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        canCommitTransaction = false
    }
}
