package qa.tab.walkietalkie.ui.screens.main

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks

internal class CurrentLocationRequest(private val fused: FusedLocationProviderClient) {
    suspend operator fun invoke(): Location? {
        val task = fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
        // Tasks.await blocks the calling thread and throws on the main thread. The result can be
        // null when no fix is obtained.
        return Tasks.await(task)
    }
}
