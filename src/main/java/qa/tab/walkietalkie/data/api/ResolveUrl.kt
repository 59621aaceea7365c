package qa.tab.walkietalkie.data.api

import qa.tab.walkietalkie.data.AppConfig

/** A server path such as /uploads/x.m4a becomes an absolute URL on the server; absolute URLs and null stay. */
fun String?.resolveUrl(): String? = when {
    this == null -> null
    startsWith("http://") || startsWith("https://") -> this
    else -> AppConfig.baseURL.trimEnd('/') + "/" + trimStart('/')
}

@JvmName("resolvePath")
fun resolveUrl(path: String?): String? = path.resolveUrl()
