package ma.orx.stream.data

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private val http = OkHttpClient()

    /**
     * Setting the base URL builds a new api, which Repository picks up on its next call.
     */
    var baseUrl: String = "https://stream-site.example/"
        set(value) {
            field = value
            api = build(value)
        }

    var api: OrxApi = build(baseUrl)
        private set

    private fun build(url: String): OrxApi = Retrofit.Builder()
        .baseUrl(url)
        .client(http)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(OrxApi::class.java)

    /**
     * Null or blank gives null and an http(s) URL is kept; a relative path is joined to the base
     * URL with exactly one slash between them.
     */
    fun absoluteUrl(path: String?): String? = when {
        path.isNullOrBlank() -> null
        path.startsWith("http://") || path.startsWith("https://") -> path
        else -> baseUrl.trimEnd('/') + "/" + path.trimStart('/')
    }
}
