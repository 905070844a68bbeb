package app.orders

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Caches each row's child views once, when the holder is created, so binding a row needs no
 * further lookups. The layout inflated for a row must contain every ID used here.
 */
class OrderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val orderNumberView: TextView = itemView.findViewById(R.id.order_number);
    val vehicleNameView: TextView = itemView.findViewById(R.id.vehicle_name);
    val statusView: TextView = itemView.findViewById(R.id.status);
    val departureNameView: TextView = itemView.findViewById(R.id.departure_name);
    val departureTimeView: TextView = itemView.findViewById(R.id.departure_time);
    val destinationNameView: TextView = itemView.findViewById(R.id.destination_name);
    val destinationTimeView: TextView = itemView.findViewById(R.id.destination_time);
    val detailsButton: Button = itemView.findViewById(R.id.details_button);
    val pdfButton: Button = itemView.findViewById(R.id.pdf_button);
}
