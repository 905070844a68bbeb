/*
 * Checks three rules that need no server: CompletionTracker's run-once action,
 * OrderInfo.parseOrder on a reply read by Gson, and appending to the saved offline tickets.
 * Robolectric supplies the activity that gives TicketHelper its storage.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.orders.OrderInfo;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void trackerRunsItsActionOnceWhenTheCountIsBackAtZero() {
        AtomicInteger runs = new AtomicInteger();
        CompletionTracker tracker = new CompletionTracker();
        tracker.increment();
        tracker.increment();
        // Set while two replies are still pending, so it must wait for both of them.
        tracker.setOnComplete(runs::incrementAndGet);
        tracker.decrement();
        assertEquals(0, runs.get());
        tracker.decrement();
        assertEquals(1, runs.get());
        // The action was cleared when it ran, so another return to zero runs nothing.
        tracker.increment();
        tracker.decrement();
        assertEquals(1, runs.get());

        // both replies came before the action was set
        CompletionTracker late = new CompletionTracker();
        late.increment();
        late.decrement();
        // The count is already back at zero, so setting the action runs it at once. runs is shared
        // by both trackers, hence 2.
        late.setOnComplete(runs::incrementAndGet);
        assertEquals(2, runs.get());
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, Object> details(String departure) {
        String json = "{\"errorStatus\": false, \"order\": {\"number\": \"A1\", \"trip\": {\"departureName\": \"North\","
                + " \"destinationName\": \"South\", \"vehicleName\": \"Coach\", \"departureTime\": \"" + departure + "\","
                + " \"arrivalTime\": \"2026-01-02 03:04:05\"}}}";
        // With a raw map as the target, Gson turns the nested order and trip objects into maps
        // too.
        return new Gson().fromJson(json, LinkedHashMap.class);
    }

    @Test
    public void orderDetailsAreParsedWithTheirTimesReformatted() {
        URI pdf = URI.create("file:/data/files/A1.pdf");
        // Times change from year-first with seconds to day-first with a comma, and the seconds are
        // dropped: 2025-12-31 23:59:00 becomes 31.12.2025, 23:59.
        assertEquals(new OrderInfo("A1", "Coach", "North", "31.12.2025, 23:59", "South", "02.01.2026, 03:04", pdf),
                OrderInfo.Companion.parseOrder(details("2025-12-31 23:59:00"), pdf));
        // A departure time already in display form does not match the expected input form, so it
        // raises ParseException.
        assertThrows(ParseException.class, () -> OrderInfo.Companion.parseOrder(details("31.12.2025 23:59"), pdf));
    }

    @Test
    public void offlineTicketsAreAppendedToTheSavedList() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // With nothing saved yet, loading gives null rather than an empty list.
        assertNull(TicketHelper.INSTANCE.loadOfflineTickets(activity));
        OrderInfo first = new OrderInfo("A1", "Coach", "North", "01.01.2026, 10:00", "South", "01.01.2026, 12:00", URI.create("file:/f/A1.pdf"));
        OrderInfo second = new OrderInfo("B2", "Bus", "South", "02.01.2026, 10:00", "East", "02.01.2026, 11:00", URI.create("file:/f/B2.pdf"));
        TicketHelper.INSTANCE.saveOfflineTicket(activity, first);
        assertEquals(List.of(first), TicketHelper.INSTANCE.loadOfflineTickets(activity));
        // Each save appends, and the list keeps the order of saving.
        TicketHelper.INSTANCE.saveOfflineTicket(activity, second);
        assertEquals(List.of(first, second), TicketHelper.INSTANCE.loadOfflineTickets(activity));
    }
}
