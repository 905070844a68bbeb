/*
 * Lets a fragment reach its host as AppActivity, and reach that host's navigation controller. Both
 * come back null when the host is any other activity.
 */
package app.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import lanvenex.com.avibusmobile.AppActivity

/**
 * A screen shown in AppActivity's fragment container.
 */
open class BaseFragment : Fragment() {
    fun hostActivity(): AppActivity? = activity as? AppActivity

    val FragmentActivity.navigationController: AppActivity.NavigationController?
        get() = (this as? AppActivity)?.navigationController()
}
