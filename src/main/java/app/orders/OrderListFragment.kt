/*
 * Shows the offline tickets loaded by TicketHelper in a RecyclerView and displays a ticket's PDF
 * in an embedded PDFView. The primary action on a row loads that ticket's PDF into the view. The
 * secondary action opens a pkpass file that has the same base name. The toggle button hides the
 * PDF if it is shown, and otherwise asks the host's navigation controller to open the details.
 * Every view field is bound in onCreateView and stays null until then.
 */
package app.orders

import app.base.BaseFragment
import app.auth.ActivityHolder
import app.auth.TicketHelper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.barteksc.pdfviewer.PDFView
import java.io.File

class OrderListFragment : BaseFragment() {
    private var ordersList: RecyclerView? = null;
    private var toggleButton: Button? = null
    private var emptyView: TextView? = null

    /**
     * Other classes can read this field but cannot set it; it is null before onCreateView.
     */
    var pdfView: PDFView? = null
        private set

    /**
     * Needs pdfView to be bound; before onCreateView the !! throws.
     */
    private fun onToggleClicked(view: View) {
        if (pdfView!!.visibility == View.GONE) {
            hostActivity()?.navigationController()?.openDetails()
        }
        else {
            pdfView!!.visibility = View.GONE
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_order_list, container, false)

        ordersList = view.findViewById<View>(R.id.orders_list) as RecyclerView
        toggleButton = view.findViewById<View>(R.id.toggle_button) as Button
        emptyView = view.findViewById<View>(R.id.empty_view) as TextView
        pdfView = view.findViewById<View>(R.id.pdfView) as PDFView

        // Throws if ActivityHolder holds no activity at this point.
        val offlineTickets = TicketHelper.loadOfflineTickets(ActivityHolder.getActivity()!!)

        // The empty view stays visible unless at least one ticket was loaded.
        if (!offlineTickets.isNullOrEmpty() && offlineTickets.size > 0)
            emptyView?.visibility = View.GONE

        val adapter = OfflineTicketsAdapter(context!!, offlineTickets,
            object : OfflineTicketsCallback {
                override fun onPrimaryClick(orderInfo: OrderInfo) {
                    // File(URI) accepts only an absolute file: URI and throws
                    // IllegalArgumentException for any other kind.
                    val pdfFile = File(orderInfo.orderPdfDestination)
                    // If the file is missing, the click does nothing.
                    if (pdfFile.exists()) {
                        pdfView!!.visibility = View.VISIBLE
                        pdfView!!.fromFile(pdfFile)
                                .swipeHorizontal(false)
                                .load()
                        pdfView!!.useBestQuality(false)
                    }
                }

                override fun onSecondaryClick(orderInfo: OrderInfo) {
                    val pdfFile = File(orderInfo.orderPdfDestination)
                    if (pdfFile.exists()) {
                        // For example "ticket.pdf" becomes "ticket.pkpass". Every ".pdf" in the
                        // name is replaced, and only the file name is passed, not its directory.
                        val pkpassFilename = pdfFile.name.replace(".pdf", ".pkpass")
                        TicketHelper.openPkPass(ActivityHolder.getActivity()!!, pkpassFilename);
                    }
                }
            }
        )

        ordersList?.layoutManager = LinearLayoutManager(context!!)
        ordersList?.adapter = adapter

        toggleButton?.setOnClickListener{
            onToggleClicked(it)
        }

        return view
    }
}
