/*
 * Turns a time-ordered message list into chat rows with a day separator wherever the local date
 * changes, and draws each separator as a pill labelled relative to today. buildChatItems yields
 * the ChatItem list, and DaySeparator shows a Day item through labelFor, which picks today,
 * yesterday, a weekday or a full date. Both read the device's default time zone, so a message's
 * day and its label agree.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.ArrayList
import java.util.Locale
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.models.Message
import qa.tab.walkietalkie.ui.theme.WTColor

// يبني القائمة المسطحة (فواصل الأيام + الرسائل) من قائمة مرتّبة زمنياً.
internal fun buildChatItems(messages: List<Message>): List<ChatItem> {
    if (messages.isEmpty()) return emptyList()
    val items = ArrayList<ChatItem>()
    val zone = ZoneId.systemDefault()
    var lastDate: LocalDate? = null
    for (message in messages) {
        // Expects an ISO-8601 instant such as one ending in Z; anything unparsable gives null, so
        // that message gets no separator and lastDate stays unchanged.
        val day = runCatching { Instant.parse(message.createdAt).atZone(zone).toLocalDate() }.getOrNull()
        // Only the previous separator is compared, so unsorted input with days A, B, A yields
        // three separators.
        if (day != null && day != lastDate) {
            items.add(ChatItem.Day(day))
            lastDate = day
        }
        items.add(ChatItem.Msg(message))
    }
    return items
}

// تسمية فاصل اليوم حسب مسافة التاريخ عن اليوم
@Composable
private fun labelFor(date: LocalDate): String {
    val locale = LocalContext.current.resources.configuration.locales[0] ?: Locale.getDefault()
    val dayMonth = DateTimeFormatter.ofPattern("d MMMM", locale)
    val dayMonthYear = DateTimeFormatter.ofPattern("d MMMM yyyy", locale)
    val weekday = DateTimeFormatter.ofPattern("EEEE", locale)
    // Arabic uses the Arabic comma between the weekday and the date.
    val sep = if (locale.language == "ar") "، " else ", "
    val today = LocalDate.now()
    return when {
        date == today -> stringResource(R.string.day_today)
        date == today.minusDays(1) -> stringResource(R.string.day_yesterday)
        // Example: a date three days back shows the weekday name alone, while a future date gives
        // a negative count and falls through to the year checks.
        ChronoUnit.DAYS.between(date, today) in 2..6 -> date.format(weekday)
        date.year == today.year -> date.format(weekday) + sep + date.format(dayMonth)
        else -> date.format(weekday) + sep + date.format(dayMonthYear)
    }
}

@Composable
fun DaySeparator(date: LocalDate) {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(WTColor.surfaceAlt).padding(horizontal = 14.dp, vertical = 5.dp),
        ) {
            Text(
                labelFor(date),
                color = WTColor.textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
