/*
 * Receives clicks on a ticket and passes on the OrderInfo of the ticket clicked.
 */
package app.orders

interface OfflineTicketsCallback {
    fun onPrimaryClick(orderInfo: OrderInfo)

    fun onSecondaryClick(orderInfo: OrderInfo)
}
