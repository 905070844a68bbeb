/*
 * Binds a nullable list of OrderInfo tickets into RecyclerView cells inflated from
 * offline_ticket_cell, with one OrderViewHolder per cell. onCreateViewHolder builds the holder.
 * onBindViewHolder fills the holder's text views from one ticket and wires its two buttons. Each
 * button click passes that ticket to the OfflineTicketsCallback given at construction.
 */
package app.orders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class OfflineTicketsAdapter(context: Context, tickets: List<OrderInfo?>?, offlineTicketsAdapterCallback: OfflineTicketsCallback) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var tickets : List<OrderInfo?>? = null
    private val context: Context
    private val callback: OfflineTicketsCallback

    init {
        this.tickets = tickets
        this.context = context
        callback = offlineTicketsAdapterCallback
    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so RecyclerView asks for no cells and onBindViewHolder
        // never indexes into it.
        return if (tickets != null) tickets!!.size else 0
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever builds OrderViewHolder, so this check only guards against
        // other holder types.
        if (!(viewHolder is OrderViewHolder)) {
            return
        }
        // A null entry skips all binding, so the holder keeps whatever texts and click listeners
        // it had before.
        val ticket: OrderInfo? = tickets?.get(position)
        if (ticket != null) {
            viewHolder.orderNumberView.text = ticket.orderNumber
            viewHolder.vehicleNameView.text = "${ticket.departureName} - ${ticket.destinationName}"
            viewHolder.statusView.text = ticket.vehicleName

            viewHolder.departureTimeView.text = ticket.departureDataTime
            viewHolder.departureNameView.text = ticket.departureName

            viewHolder.destinationTimeView.text = ticket.destinationDataTime
            viewHolder.destinationNameView.text = ticket.destinationName

            // Listeners are set again on every bind, so each click reports the ticket at this
            // position rather than one a reused holder showed earlier.
            viewHolder.detailsButton.setOnClickListener {notifyPrimaryClick(ticket, it)}
            viewHolder.pdfButton.setOnClickListener {notifySecondaryClick(ticket, it)}
        }


    }

    private fun notifyPrimaryClick(ticket: OrderInfo, v: View) {
        callback.onPrimaryClick(ticket)
    }

    private fun notifySecondaryClick(ticket: OrderInfo, v: View) {
        callback.onSecondaryClick(ticket)

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.offline_ticket_cell, viewGroup, false)
        return OrderViewHolder(view)
    }
}
