package matcher

import android.view.View

/** Tells whether a view is of one of the classes looked for. */
interface ViewMatcher {
    fun matchesAnyClass(view: View): Boolean
}
