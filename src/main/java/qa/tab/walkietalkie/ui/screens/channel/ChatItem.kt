package qa.tab.walkietalkie.ui.screens.channel

import java.time.LocalDate
import qa.tab.walkietalkie.data.models.Message

// عنصر قائمة دردشة: فاصل يوم أو رسالة.
sealed class ChatItem {
    /**
     * Separator marking the start of a calendar day in the system time zone.
     */
    data class Day(
        val date: LocalDate,
    ) : ChatItem()

    data class Msg(
        val message: Message,
    ) : ChatItem()
}
