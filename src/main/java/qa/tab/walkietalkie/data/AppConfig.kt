package qa.tab.walkietalkie.data

/**
 * App configuration.
 */
object AppConfig {
    /**
     * The server. The Java system properties walkie.baseURL and walkie.socketURL, read once, point the
     * app at another one (the tests and the start use a server on this machine).
     */
    val baseURL: String = System.getProperty("walkie.baseURL") ?: "https://walkie.example"
    val socketURL: String = System.getProperty("walkie.socketURL") ?: "https://walkie.example"
    /**
     * Socket host is configured apart from baseURL, so the two may differ.
     */
    const val socketPath = "/socket.io/"

    const val appVersion = "1.0.0"
    const val appName = "ووكي توكي"
}
