/*
 * Checks two things: how buildChatItems puts a day heading before each message list's new local
 * day, and the labels DaySeparator shows for today and yesterday. Message times are built in the
 * JVM's default zone, so the dates the test expects match those the code derives.
 */
package qa.tab.walkietalkie.ui.screens.channel

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import qa.tab.walkietalkie.data.models.Message

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DaySeparatorTest {

    @get:Rule val compose = createComposeRule()

    private fun message(id: Int, createdAt: String) =
        Message(id = id, channelId = 1, userId = 1, content = "m$id", type = "TEXT", isRead = true, createdAt = createdAt)

    /**
     * One hour past local midnight, written as a UTC instant string, so the time parses back to a
     * moment that falls inside [day] in the system zone.
     */
    private fun startOf(day: LocalDate) = day.atStartOfDay(ZoneId.systemDefault()).toInstant().plusSeconds(3600).toString()

    @Test
    fun aSeparatorStartsEachNewDayAndAnUnreadableDateStartsNone() {
        val day1 = LocalDate.of(2026, 3, 3)
        val day2 = day1.plusDays(1)
        val items = buildChatItems(
            listOf(message(1, startOf(day1)), message(2, startOf(day1)), message(3, "not a date"), message(4, startOf(day2))),
        )
        // Message 3 has no readable date, so it opens no day and stays under day1. Message 4 on
        // day2 brings the second heading, which gives six items in all.
        assertEquals(
            listOf("Day $day1", "Msg 1", "Msg 2", "Msg 3", "Day $day2", "Msg 4"),
            items.map { if (it is ChatItem.Day) "Day ${it.date}" else "Msg ${(it as ChatItem.Msg).message.id}" },
        )
        // An empty message list gives no items at all, not even a heading.
        assertEquals(emptyList<ChatItem>(), buildChatItems(emptyList()))
    }

    @Test
    fun theLabelNamesTodayAndYesterday() {
        compose.setContent {
            // Both labels are composed side by side, so one content block serves both checks.
            DaySeparator(LocalDate.now())
            DaySeparator(LocalDate.now().minusDays(1))
        }
        compose.onNodeWithText("Today").assertExists()
        compose.onNodeWithText("Yesterday").assertExists()
    }
}
