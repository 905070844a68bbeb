/*
 * Holds one order's display fields and the location of its PDF, and lets Android pass it between
 * components through a Parcel. The companion's parseOrder builds an instance from a map produced
 * by Gson, reading the nested "order" and "trip" objects and reformatting both timestamps for
 * display. writeToParcel and ParcelCreator.createFromParcel must handle the fields in the same
 * order.
 */
package app.orders

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.internal.LinkedTreeMap
import java.net.URI
import java.text.SimpleDateFormat

data class OrderInfo(
    val orderNumber : String,
    val vehicleName: String,
    val departureName: String,
    val departureDataTime: String,
    val destinationName: String,
    val destinationDataTime: String,
    val orderPdfDestination: URI
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in constructor order, and createFromParcel reads them back in that same
     * order, so adding or reordering a field means changing both methods. The URI is written as a
     * Serializable.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(orderNumber);
        out.writeString(vehicleName)
        out.writeString(departureName)
        out.writeString(departureDataTime)
        out.writeString(destinationName)
        out.writeString(destinationDataTime)
        out.writeSerializable(orderPdfDestination)
    }

    class ParcelCreator() : Parcelable.Creator<OrderInfo> {
        /**
         * Each readString()!! throws if that slot held null, because every string property is
         * non-null.
         */
        override fun createFromParcel(parcel: Parcel): OrderInfo {
            return OrderInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as URI,
            )
        }

        override fun newArray(size: Int): Array<OrderInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * The map must hold an "order" object with "number" and a "trip" object; the trip needs
         * "departureName", "destinationName", "vehicleName", "departureTime" and "arrivalTime". A
         * missing key or a value of another type makes a cast throw.
         */
        fun parseOrder(hashMap: LinkedHashMap<String, Any>, pdfURL: URI): OrderInfo {
            val orderTree: LinkedTreeMap<String, Any> = hashMap.get("order") as LinkedTreeMap<String, Any>
            val tripTree: LinkedTreeMap<String, Any> = orderTree.get("trip") as LinkedTreeMap<String, Any>

            val orderNumber: String = orderTree.get("number") as String
            val departureName: String = tripTree.get("departureName") as String
            val destinationName: String = tripTree.get("destinationName") as String
            val vehicleName: String = tripTree.get("vehicleName") as String

            // Times arrive as year-month-day with seconds and are shown as day.month.year,
            // followed by hours and minutes, so the seconds are dropped.
            val dateFormat = SimpleDateFormat("dd.MM.yyyy, HH:mm");
            val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            val departureTimeRaw = tripTree.get("departureTime") as String
            val arrivalTimeRaw = tripTree.get("arrivalTime") as String

            // parse throws ParseException if the text does not match the "yyyy-MM-dd HH:mm:ss"
            // pattern.
            val departureDateTime = dateTimeFormat.parse(departureTimeRaw);
            val arrivalDateTime = dateTimeFormat.parse(arrivalTimeRaw)

            val departureDataTime = dateFormat.format(departureDateTime);
            val destinationDataTime = dateFormat.format(arrivalDateTime)

            return OrderInfo(orderNumber, vehicleName, departureName, departureDataTime, destinationName, destinationDataTime, pdfURL);
        }

        @JvmField
        val CREATOR: Parcelable.Creator<OrderInfo> = ParcelCreator()
    }
}
