package qa.tab.walkietalkie.data.api

/** A call the server refused: its message (from ErrorResponse) and the HTTP status; null status when none came. */
class ApiError(message: String?, val statusCode: Int?) : Exception(message)
