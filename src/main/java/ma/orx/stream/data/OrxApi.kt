/*
 * Declares the backend's HTTP endpoints for Retrofit as suspend functions, each returning a parsed
 * response model. Detail and resolve each have one path shared by three methods that differ only
 * in the defaulted type query and the key: movies go by numeric id, series and anime by slug, and
 * resolve adds an episode number for the latter two. Retrofit leaves out any query whose value is
 * null. The auth calls send JSON bodies, except auth-me, which takes the token in a header.
 */
package ma.orx.stream.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface OrxApi {

    @GET("api/home")
    suspend fun home(): HomeResponse

    /**
     * Genre, year and lang are optional filters, and passing null drops them from the query
     * string.
     */
    @GET("api/browse")
    suspend fun browse(
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("genre") genre: String? = null,
        @Query("year") year: String? = null,
        @Query("lang") lang: String? = null,
    ): BrowseResponse

    @GET("api/genres")
    suspend fun genres(@Query("type") type: String): GenresResponse

    @GET("api/search")
    suspend fun search(@Query("q") q: String): SearchResponse

    @GET("api/detail")
    suspend fun movieDetail(
        @Query("type") type: String = "movie",
        @Query("id") id: Int,
    ): DetailResponse

    @GET("api/detail")
    suspend fun seriesDetail(
        @Query("type") type: String = "series",
        @Query("slug") slug: String,
    ): DetailResponse

    @GET("api/detail")
    suspend fun animeDetail(
        @Query("type") type: String = "anime",
        @Query("slug") slug: String,
    ): DetailResponse

    @GET("api/resolve")
    suspend fun resolveMovie(
        @Query("type") type: String = "movie",
        @Query("id") id: Int,
        @Query("v") v: String? = null,
    ): ResolveResponse

    @GET("api/resolve")
    suspend fun resolveSeries(
        @Query("type") type: String = "series",
        @Query("slug") slug: String,
        @Query("ep") ep: Int,
        @Query("v") v: String? = null,
    ): ResolveResponse

    @GET("api/resolve")
    suspend fun resolveAnime(
        @Query("type") type: String = "anime",
        @Query("slug") slug: String,
        @Query("ep") ep: Int,
        @Query("v") v: String? = null,
    ): ResolveResponse

    @GET("api/messages")
    suspend fun messages(): MessagesResponse

    @POST("api/auth-login")
    suspend fun authLogin(@Body body: AuthLoginRequest): AuthResponse

    @POST("api/auth-register")
    suspend fun authRegister(@Body body: AuthRegisterRequest): AuthResponse

    /**
     * The header value is sent exactly as given, so the caller must add the scheme;
     * Repository.authMe prefixes "Bearer ".
     */
    @GET("api/auth-me")
    suspend fun authMe(@Header("Authorization") auth: String): AuthResponse

    @POST("api/auth-logout")
    suspend fun authLogout(@Body body: AuthTokenRequest): AuthResponse

    @POST("api/auth-resend")
    suspend fun authResend(@Body body: AuthResendRequest): AuthResponse
}
