/*
 * Gathers small helpers used by activities: a network check that blocks the screen with a
 * retry-or-exit dialog, storage of offline tickets as one JSON list in private shared preferences,
 * opening a stored pass file in an external viewer, and an exit confirmation. The save and load
 * methods share one preferences file and the key "OfflineTickets", so both must keep using the
 * same names. The other helpers each work alone and need no call order.
 */
package app.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.orders.OrderInfo
import com.google.gson.Gson
import java.io.File

object TicketHelper {
    /**
     * Check the connection
     */
    @JvmStatic
    fun checkConnection(activity: Activity, positiveCompletion: (Any?) -> Unit): Boolean {
        val connectivityManager = activity.getSystemService(AppCompatActivity.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // Online only when an active network exists and its state is CONNECTED; a connecting
        // network counts as offline.
        val isOnline = networkInfo != null && networkInfo.state == NetworkInfo.State.CONNECTED
        if (!isOnline) {
            // The dialog is not cancelable, so the user must pick retry, which hands null to the
            // callback, or exit, which finishes the activity.
            val dlg = AlertDialog.Builder(activity).setCancelable(false).setTitle(activity.getString(R.string.no_internet_connection))
                    .setPositiveButton(activity.getString(R.string.try_again)) { _, _ ->
                        positiveCompletion(null)
                    }
                    .setNegativeButton(activity.getString(R.string.exit)) { _, _ ->
                        activity.finish()
                    }
            dlg.show()
        }
        // Returned at once, before the user answers, because the dialog does not block.
        return isOnline
    }

    /**
     * Save Offline ticket
     */
    fun saveOfflineTicket(activity: AppCompatActivity, orderInfo: OrderInfo) {
        val gson = Gson()
        val sPref = activity.getSharedPreferences("lanvenex.com.avibusmobile", Context.MODE_PRIVATE)
        val editor = sPref.edit()
        val eventsListData = sPref.getString("OfflineTickets", "")
        // When nothing is stored yet, a new list holding just this ticket is written.
        if (eventsListData.isNullOrEmpty()) {
            val ticketList = listOf(orderInfo)
            editor.putString("OfflineTickets", gson.toJson(ticketList))
            editor.apply()
        }
        else {
            // Otherwise the stored JSON is parsed, this ticket is appended, and the whole list is
            // rewritten under the same key.
            val ticketList = gson.fromJson(eventsListData, ArrayList::class.java) as MutableList<OrderInfo>
            ticketList.add(orderInfo)
            editor.putString("OfflineTickets", gson.toJson(ticketList))
            editor.apply()
        }
    }

    /**
     * Load Offline Tickets
     */
    fun loadOfflineTickets(activity: AppCompatActivity): List<OrderInfo>? {
        val sPref = activity.getSharedPreferences("lanvenex.com.avibusmobile", Context.MODE_PRIVATE)
        val currentEventsListData =  sPref.getString("OfflineTickets", "")
        val gson = Gson()
        // Gives null rather than an empty list when nothing has been saved, so callers must handle
        // null.
        return if (currentEventsListData != null && currentEventsListData.isNotEmpty()) gson.fromJson(currentEventsListData, Array<OrderInfo>::class.java).toList() else null
    }

    /**
     * Open pkpass
     */
    fun openPkPass(activity: AppCompatActivity, pkPassName: String) {
        // The file is shared through the FileProvider authority
        val packageManager: PackageManager = activity.packageManager
        val packageName: String = activity.packageName
        try {
            val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            val internalDirectory: String? = packageInfo.applicationInfo?.dataDir
            // The pass is looked up under the app's data directory in "files", so it must have
            // been written there first.
            val pkPassFile = File("$internalDirectory/files/$pkPassName")
            // The authority must match the FileProvider declared for the app, or no content URI is
            // produced.
            val uri1: Uri = FileProvider.getUriForFile(activity.applicationContext, "avubis.com.avibusmobile.irkutsk.provider", pkPassFile)
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_VIEW
            shareIntent.setDataAndType(uri1, "application/vnd.apple.pkpass")
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The read grant lets the external viewer open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(shareIntent)
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Show dialog and exit
     */
    fun showDialogAndExit(activity: Activity) {
        // Cancel passes no listener, so it only dismisses the dialog and the activity stays open.
        AlertDialog.Builder(activity).setTitle(activity.getString(R.string.exit_confirmation))
                .setPositiveButton(activity.getString(R.string.ok)) { _, _ ->
                    activity.finish()
                }
                .setNegativeButton(activity.getString(R.string.cancel), null).show()
    }
}
