package qa.tab.walkietalkie.data

/**
 * App configuration.
 */
object AppConfig {
    const val baseURL = "https://walkie.example"
    const val socketURL = "https://walkie.example"
    /**
     * Socket host is configured apart from baseURL, so the two may differ.
     */
    const val socketPath = "/socket.io/"

    const val appVersion = "1.0.0"
    const val appName = "ووكي توكي"
}
