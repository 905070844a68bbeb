/*
 * A WebViewClient whose only hook is page completion. There it updates views outside the WebView
 * from the sign-in state held in ActivityHolder.
 */
package app.orders

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import app.auth.ActivityHolder

/**
 * When a page has finished, the splash is hidden and the logout button is shown for a signed-in
 * user, the login button otherwise.
 */
class PageLoadClient(activity: Activity, private val splash: View, private val logoutButton: View, private val loginButton: View) :
    WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        splash.visibility = View.GONE
        // A null login and an empty one both count as signed out, which leaves only the login
        // button shown.
        val signedIn = !ActivityHolder.getUserLogin().isNullOrEmpty()
        logoutButton.visibility = if (signedIn) View.VISIBLE else View.GONE
        loginButton.visibility = if (signedIn) View.GONE else View.VISIBLE
    }
}
