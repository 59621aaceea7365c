package qa.tab.walkietalkie.ui.screens.main

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import kotlinx.coroutines.tasks.await

internal class CurrentLocationRequest(private val fused: FusedLocationProviderClient) {
    suspend operator fun invoke(): Location? {
        val task = fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
        // Suspends until the task completes, on any thread. The result can be null when no fix is
        // obtained.
        return task.await()
    }
}
