/*
 * Drives a three-panel screen through the ActivityHolder companion. The first panel sends two
 * inputs to signIn, the second sends two to register, and the third sends one to
 * requestPasswordReset. onCreateView inflates the layout, starts the background fade and binds the
 * panels, which share view fields and switch by visibility so that one panel shows at a time.
 * Results arrive on an AuthResultCallback and are posted to the UI thread before any view is
 * touched. A finished sign-in or registration hides the keyboard, goes back through the activity's
 * navigationController and then notifies callback.
 */
package app.orders

import app.base.BaseFragment
import app.auth.ActivityHolder
import app.auth.AuthResultCallback
import app.auth.CompletionCallback
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

class PasswordRecoveryFragment : BaseFragment() {

    private var rootLayout: ConstraintLayout? = null

    // Первая панель
    private var firstPanel: ConstraintLayout? = null
    private var firstCloseButton: ImageButton? = null
    private var showThirdPanelButton: Button? = null
    private var showSecondPanelButton: Button? = null
    private var firstInput: EditText? = null
    private var secondInput: EditText? = null
    private var firstSubmitButton: Button? = null

    // Вторая панель
    private var secondPanel: ConstraintLayout? = null
    private var secondCloseButton: ImageButton? = null
    private var backToFirstButton: Button? = null
    private var secondFirstInput: EditText? = null
    private var secondSecondInput: EditText? = null
    private var secondSubmitButton: Button? = null

    // Третья панель
    private var thirdPanel: ConstraintLayout? = null
    private var thirdCloseButton: ImageButton? = null
    private var backToFirstFromThirdButton: Button? = null
    private var thirdInput: EditText? = null
    private var thirdSubmitButton: Button? = null
    private var statusText: TextView? = null

    /**
     * Notified only by the sign-in and registration paths when errorMessage is null; a null
     * callback means nobody is told.
     */
    var callback: CompletionCallback? = null

    // Typed, so that Kotlin takes the Java field and not the nested class of the same name.
    private val activityHolder: ActivityHolder.Companion = ActivityHolder.Companion

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_password_recovery, container, false)

        rootLayout = rootView.findViewById<View>(R.id.rootLayout) as ConstraintLayout
        // The layout must give rootLayout a TransitionDrawable background, or this cast throws;
        // startTransition(400) fades from its first to its second layer over 400 ms.
        val drawable = rootLayout!!.background as TransitionDrawable
        drawable.startTransition(400)
        // Clicks that reach the root layout itself, rather than being consumed by a child view,
        // close the screen the same way the close buttons do.
        rootLayout?.setOnClickListener {
            hideKeyboardAndGoBackFromRoot(rootView, it)
        }

        // Привязываем панели
        bindFirstPanel(rootView)
        bindSecondPanel(rootView)
        bindThirdPanel(rootView)

        return rootView
    }

    private fun bindFirstPanel(root: View) {
        firstPanel = root.findViewById<View>(R.id.firstPanel) as ConstraintLayout

        firstCloseButton = root.findViewById<View>(R.id.firstCloseButton) as ImageButton
        showThirdPanelButton = root.findViewById<View>(R.id.showThirdPanelButton) as Button
        showSecondPanelButton = root.findViewById<View>(R.id.showSecondPanelButton) as Button
        firstSubmitButton = root.findViewById<View>(R.id.firstSubmitButton) as Button
        firstInput = root.findViewById<View>(R.id.firstInput) as EditText
        secondInput = root.findViewById<View>(R.id.secondInput) as EditText

        // The first panel is the entry state; bindSecondPanel and bindThirdPanel hide the other
        // two, so after onCreateView only this one shows.
        firstPanel?.visibility = View.VISIBLE

        // Every handler receives root rather than the clicked button, because the keyboard is
        // hidden through root's window token; the clicked view is passed along but never read.
        firstCloseButton?.setOnClickListener {
            hideKeyboardAndGoBackFromFirst(root, it)
        }

        showThirdPanelButton?.setOnClickListener {
            showThirdPanel(root, it)
        }

        showSecondPanelButton?.setOnClickListener {
            showSecondPanel(root, it)
        }

        firstSubmitButton?.setOnClickListener {
            onFirstPanelSubmit(root, it)
        }
    }

    private fun bindSecondPanel(root: View) {
        secondPanel = root.findViewById<View>(R.id.secondPanel) as ConstraintLayout

        secondCloseButton = root.findViewById<View>(R.id.secondCloseButton) as ImageButton
        backToFirstButton = root.findViewById<View>(R.id.backToFirstButton) as Button
        secondFirstInput = root.findViewById<View>(R.id.secondFirstInput) as EditText
        secondSecondInput = root.findViewById<View>(R.id.secondSecondInput) as EditText
        secondSubmitButton = root.findViewById<View>(R.id.secondSubmitButton) as Button

        secondPanel?.visibility = View.GONE

        secondCloseButton?.setOnClickListener {
            hideKeyboardAndGoBackFromSecond(root, it)
        }

        backToFirstButton?.setOnClickListener {
            onBackFromSecondPanel(root, it)
        }

        secondSubmitButton?.setOnClickListener {
            onSecondPanelSubmit(root, it)
        }
    }

    private fun bindThirdPanel(root: View) {
        thirdPanel = root.findViewById<View>(R.id.thirdPanel) as ConstraintLayout

        thirdCloseButton = root.findViewById<View>(R.id.thirdCloseButton) as ImageButton
        backToFirstFromThirdButton = root.findViewById<View>(R.id.backToFirstFromThirdButton) as Button
        thirdInput = root.findViewById<View>(R.id.thirdInput) as EditText
        thirdSubmitButton = root.findViewById<View>(R.id.thirdSubmitButton) as Button
        statusText = root.findViewById<View>(R.id.statusText) as TextView

        thirdPanel?.visibility = View.GONE
        // The status line stays hidden until the first reset response, then remains visible with
        // whichever text and colour the latest response set.
        statusText?.visibility = View.GONE

        thirdCloseButton?.setOnClickListener {
            hideKeyboardAndGoBackFromThird(root, it)
        }

        backToFirstFromThirdButton?.setOnClickListener {
            onBackFromThirdPanel(root, it)
        }

        thirdSubmitButton?.setOnClickListener {
            onThirdPanelSubmit(root, it)
        }
    }

    // ==== ЛОГИКА ПЕРЕХОДОВ МЕЖДУ ПАНЕЛЯМИ ====

    private fun showThirdPanel(view: View, clicked: View) {
        // Each transition sets all three panels explicitly, so the one-visible-panel rule holds
        // whichever panel was showing before; hidden panels are GONE and keep their typed text.
        firstPanel?.visibility = View.GONE
        secondPanel?.visibility = View.GONE
        thirdPanel?.visibility = View.VISIBLE
    }

    private fun showSecondPanel(view: View, clicked: View) {
        firstPanel?.visibility = View.GONE
        secondPanel?.visibility = View.VISIBLE
        thirdPanel?.visibility = View.GONE
    }

    private fun onBackFromSecondPanel(view: View, clicked: View) {
        firstPanel?.visibility = View.VISIBLE
        secondPanel?.visibility = View.GONE
        thirdPanel?.visibility = View.GONE
    }

    private fun onBackFromThirdPanel(view: View, clicked: View) {
        // Same end state as onBackFromSecondPanel: the first panel again, with its inputs
        // untouched.
        firstPanel?.visibility = View.VISIBLE
        secondPanel?.visibility = View.GONE
        thirdPanel?.visibility = View.GONE
    }

    private fun onFirstPanelSubmit(view: View, clicked: View) {
        // No trimming or empty check is done here, so blank fields are sent to signIn as they are.
        val input1 = firstInput?.text.toString()
        val input2 = secondInput?.text.toString()
        activityHolder.signIn(input1, input2, object : AuthResultCallback {
            override fun onResult(success: Boolean, errorMessage: String?) {
                // View work is posted with runOnUiThread; if activity is null when the result
                // arrives, the ?. call skips the block and the result is dropped.
                activity?.runOnUiThread {
                    // Only errorMessage decides the outcome and the success flag is not read, so a
                    // null message counts as done and any message goes to the error dialog.
                    if (errorMessage == null) {
                        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(view.windowToken, 0)
                        activity?.navigationController?.goBack()
                        // callback is notified after goBack has been called, and only on this
                        // path.
                        callback?.onComplete()
                    } else {
                        showErrorDialog(errorMessage)
                    }
                }
            }
        })
    }

    private fun onSecondPanelSubmit(view: View, clicked: View) {
        val input1 = secondFirstInput?.text.toString()
        val input2 = secondSecondInput?.text.toString()
        // Same flow as onFirstPanelSubmit but through register, including the null-errorMessage
        // test for completion and the error dialog otherwise.
        activityHolder.register(input1, input2, object : AuthResultCallback {
            override fun onResult(success: Boolean, errorMessage: String?) {
                activity?.runOnUiThread {
                    if (errorMessage == null) {
                        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(view.windowToken, 0)
                        activity?.navigationController?.goBack()
                        callback?.onComplete()
                    } else {
                        showErrorDialog(errorMessage)
                    }
                }
            }
        })
    }

    private fun onThirdPanelSubmit(view: View, clicked: View) {
        // The single field goes to requestPasswordReset unchanged; this panel never closes the
        // screen and only updates statusText.
        val text = thirdInput?.text.toString()
        activityHolder.requestPasswordReset(text, object : AuthResultCallback {
            override fun onResult(success: Boolean, errorMessage: String?) {
                activity?.runOnUiThread {
                    // The branch is chosen by success first and errorMessage second. Success with
                    // a message shows that message in red, and success with no message shows the
                    // fixed red text. Success false shows the black text whatever errorMessage
                    // holds; for example, onResult(false, "x") lands in the last branch.
                    if (success && errorMessage != null) {
                        // Технический текст от сервера
                        statusText?.setTextColor(Color.RED)
                        statusText?.text = errorMessage
                        statusText?.visibility = View.VISIBLE
                    } else if (success) {
                        // Сообщение отсутствует — фиксированный текст ошибки
                        statusText?.setTextColor(Color.RED)
                        statusText?.text = "Некорректный ответ сервера"
                        statusText?.visibility = View.VISIBLE
                    } else {
                        // Успех
                        statusText?.setTextColor(Color.BLACK)
                        statusText?.text = "На указанный электронный\nадрес была отправлена ссылка\nдля восстановления пароля"
                        statusText?.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * The four hideKeyboardAndGoBack handlers do the same thing: hide the soft keyboard for root's
     * window, then ask the activity's navigationController to go back. They require an attached
     * fragment, since context!! throws otherwise.
     */
    private fun hideKeyboardAndGoBackFromFirst(view: View, clicked: View) {
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        activity?.navigationController?.goBack()
    }

    private fun hideKeyboardAndGoBackFromSecond(view: View, clicked: View) {
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        activity?.navigationController?.goBack()
    }

    private fun hideKeyboardAndGoBackFromThird(view: View, clicked: View) {
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        activity?.navigationController?.goBack()
    }

    private fun hideKeyboardAndGoBackFromRoot(view: View, clicked: View) {
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        activity?.navigationController?.goBack()
    }

    private fun showErrorDialog(message: String) {
        // activity!! requires the fragment to still be attached; both callers reach this only from
        // inside activity?.runOnUiThread, where activity was non-null when the block was posted.
        val builder = AlertDialog.Builder(activity!!)
        // The dialog can be closed by the back key or an outside tap as well as by the positive
        // button, whose handler only dismisses it.
        builder.setMessage(message)
            .setCancelable(true)
            .setPositiveButton("Принять") { dialog, id ->
                dismissDialog(dialog, id)
            }

        val alert = builder.create()
        alert.setTitle("Ошибка")
        alert.show()
    }

    private fun dismissDialog(dialog: DialogInterface, id: Int) {
        // The button id is ignored; closing the error leaves the current panel and its inputs as
        // they were, so the user can correct them and submit again.
        dialog.dismiss()
    }
}
