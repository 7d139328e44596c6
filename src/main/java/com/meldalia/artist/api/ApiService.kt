/*
 * Declares the server's endpoints for Retrofit, where each method only builds a Call and each path
 * resolves against ApiClient's base URL. Requests go out as form fields (@FormUrlEncoded, @Field),
 * as a JSON body written by ApiClient's Gson (@Body), or as multipart parts for uploads
 * (@Multipart, @Part). Replies are parsed by the same Gson into the model named in each Call type,
 * except the two @Streaming downloads, which return the raw ResponseBody. Paging starts at page 1
 * in getArtistSongs but at page 0 in getArtists and getAlbums, each with a limit of 20.
 */
package com.meldalia.artist.api

import com.meldalia.artist.api.models.AlbumDetailResponse
import com.meldalia.artist.api.models.AlbumListResponse
import com.meldalia.artist.api.models.ApiResponse
import com.meldalia.artist.api.models.ArtistAlbumsResponse
import com.meldalia.artist.api.models.ArtistDetailResponse
import com.meldalia.artist.api.models.ArtistListResponse
import com.meldalia.artist.api.models.ArtistPageResponse
import com.meldalia.artist.api.models.ArtistSongsResponse
import com.meldalia.artist.api.models.DashboardResponse
import com.meldalia.artist.api.models.DeleteSongRequest
import com.meldalia.artist.api.models.ForgotPasswordResponse
import com.meldalia.artist.api.models.GenreSongsResponse
import com.meldalia.artist.api.models.GetPlansResponse
import com.meldalia.artist.api.models.GoogleAuthResponse
import com.meldalia.artist.api.models.HomeResponse
import com.meldalia.artist.api.models.NewReleasesResponse
import com.meldalia.artist.api.models.PaymentStatusResponse
import com.meldalia.artist.api.models.PlayResponse
import com.meldalia.artist.api.models.ProfileResponse
import com.meldalia.artist.api.models.SearchResponse
import com.meldalia.artist.api.models.SimilarArtistsResponse
import com.meldalia.artist.api.models.SimpleArtistResponse
import com.meldalia.artist.api.models.SongResponse
import com.meldalia.artist.api.models.SongUploadResponse
import com.meldalia.artist.api.models.SubscribeResponse
import com.meldalia.artist.api.models.TrackPlayRequest
import com.meldalia.artist.api.models.TrackResponse
import com.meldalia.artist.api.models.UpdateProfileRequest
import com.meldalia.artist.api.models.UpdateSongRequest
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * A Call can run only once, so use clone() to retry it. Kotlin fills in the default values below
 * before Retrofit sees the call, so an omitted argument is still sent, for example
 * table=pay_songs.
 */
interface ApiService {

    // ========== AUTHENTICATION ==========
    @FormUrlEncoded
    @POST("api/login.php")
    fun login(
        @Field("email") email: String,
        @Field("password") password: String
    ): Call<ApiResponse>

    /**
     * Password and confirmation go out as two separate form fields, and nothing here compares
     * them.
     */
    @FormUrlEncoded
    @POST("api/register.php")
    fun register(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("confirm_password") confirmPassword: String,
        @Field("phone") phone: String
    ): Call<ApiResponse>

    @FormUrlEncoded
    @POST("api/forgot_password.php")
    fun forgotPassword(@Field("email") email: String): Call<ForgotPasswordResponse>

    @GET("api/google_login.php")
    fun getGoogleAuthUrl(): Call<GoogleAuthResponse>

    // ========== PROFILE ==========
    @GET("api/get_profile.php")
    fun getProfile(@Query("user_id") userId: Int): Call<ProfileResponse>

    /**
     * The Gson converter turns the whole request object into the JSON body, and no form fields or
     * query values are added.
     */
    @POST("api/update_profile.php")
    fun updateProfile(@Body request: UpdateProfileRequest): Call<ApiResponse>

    @Multipart
    @POST("api/upload_profile_image.php")
    fun uploadProfileImage(
        @Part("user_id") userId: Int,
        @Part image: MultipartBody.Part
    ): Call<ApiResponse>

    // ========== DASHBOARD & STATS ==========
    @GET("api/dashboard.php")
    fun getDashboard(@Query("user_id") userId: Int): Call<DashboardResponse>

    // ========== SONGS ==========
    @Multipart
    @POST("api/upload_song.php")
    fun uploadSong(
        @Part("user_id") userId: RequestBody,
        @Part("artist") artist: RequestBody,
        @Part("title") title: RequestBody,
        @Part("album") album: RequestBody,
        @Part("genre") genre: RequestBody,
        @Part("release_date") releaseDate: RequestBody,
        @Part("use_web_artwork") useWebArtwork: RequestBody,
        @Part song_file: MultipartBody.Part,
        @Part cover_image: MultipartBody.Part
    ): Call<SongUploadResponse>

    @POST("api/update_song.php")
    fun updateSong(@Body request: UpdateSongRequest): Call<ApiResponse>

    /**
     * Deletion is sent as a JSON body rather than form fields and is answered with the generic
     * ApiResponse.
     */
    @POST("api/delete_song.php")
    fun deleteSong(@Body request: DeleteSongRequest): Call<ApiResponse>

    // ========== PLAYBACK ==========
    @POST("api/track_play.php")
    fun trackPlayLegacy(@Body request: TrackPlayRequest): Call<PlayResponse>

    /**
     * Int and String form fields are sent as their toString text, and leaving userId out sends
     * user_id=0 rather than no field.
     */
    @FormUrlEncoded
    @POST("api/track_download.php")
    fun trackDownload(
        @Field("song_id") songId: String,
        @Field("table") table: String = "pay_songs",
        @Field("user_id") userId: Int = 0
    ): Call<TrackResponse>

    // Download pay song with user_id
    @Streaming
    @FormUrlEncoded
    @POST("api/download_pay_song.php")
    fun downloadPaySong(
        @Field("song_id") songId: String,
        @Field("user_id") userId: Int = 0
    ): Call<ResponseBody>

    @Streaming
    @FormUrlEncoded
    @POST("api/download_song_old.php")
    fun downloadSongOld(
        @Field("song_id") songId: String,
        @Field("user_id") userId: Int = 0
    ): Call<ResponseBody>

    /**
     * Uses the same song_id and table pair as trackDownload and trackPlay, with the same pay_songs
     * default.
     */
    @FormUrlEncoded
    @POST("api/get_song_counts.php")
    fun getSongCounts(
        @Field("song_id") songId: String,
        @Field("table") table: String = "pay_songs"
    ): Call<TrackResponse>

    /**
     * Shares its path with trackPlayLegacy but sends form fields instead of a JSON body and parses
     * TrackResponse instead of PlayResponse.
     */
    @FormUrlEncoded
    @POST("api/track_play.php")
    fun trackPlay(
        @Field("song_id") songId: String,
        @Field("table") table: String = "pay_songs"
    ): Call<TrackResponse>

    /**
     * Here the song id is an Int query value, whereas the tracking and download calls post it as a
     * String field.
     */
    @GET("api/get_song.php")
    fun getSong(@Query("id") songId: Int): Call<SongResponse>

    // ========== FOR YOU PAGE ==========
    @GET("api/new_releases.php")
    fun getNewReleases(): Call<NewReleasesResponse>

    @GET("api/artist_page_simple.php")
    fun getSimpleArtist(@Query("user_id") userId: Int): Call<SimpleArtistResponse>

    @GET("api/similar_artists.php")
    fun getSimilarArtists(@Query("artist_id") artistId: Int): Call<SimilarArtistsResponse>

    @FormUrlEncoded
    @POST("api/like_artist.php")
    fun likeArtist(
        @Field("user_id") userId: Int,
        @Field("artist_id") artistId: Int
    ): Call<ApiResponse>

    // ========== HOME, SEARCH, GENRE, ARTIST ==========
    @GET("api/home.php")
    fun getHomeData(@Query("user_id") userId: Int = 0): Call<HomeResponse>

    /**
     * Retrofit URL-encodes both query values, and type is always sent, as all when omitted.
     */
    @GET("api/search.php")
    fun search(
        @Query("q") query: String,
        @Query("type") type: String = "all"
    ): Call<SearchResponse>

    @GET("api/genre.php")
    fun getGenreSongs(@Query("genre") genre: String): Call<GenreSongsResponse>

    /**
     * Shares its path with getArtistByNameAlt, so the server receives either an id or a name
     * query, and both parse ArtistDetailResponse.
     */
    @GET("api/artist.php")
    fun getArtistById(@Query("id") id: Int): Call<ArtistDetailResponse>

    @GET("api/artist.php")
    fun getArtistByNameAlt(@Query("name") name: String): Call<ArtistDetailResponse>

    /**
     * artist_page.php is queried by artist_name here and by artist_id in getArtistPage, and both
     * parse ArtistPageResponse.
     */
    @GET("api/artist_page.php")
    fun getArtistByName(@Query("artist_name") artistName: String): Call<ArtistPageResponse>

    @GET("api/artist_page.php")
    fun getArtistPage(@Query("artist_id") artistId: Int): Call<ArtistPageResponse>

    // ========== ARTIST MANAGEMENT ==========
    @GET("api/artist_songs.php")
    fun getArtistSongs(
        @Query("artist_id") artistId: Int,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): Call<ArtistSongsResponse>

    // ========== ALL ARTISTS (BROWSE) ==========
    @GET("api/artists.php")
    fun getArtists(
        @Query("page") page: Int = 0,
        @Query("limit") limit: Int = 20
    ): Call<ArtistListResponse>

    // ========== ALL ALBUMS (BROWSE) ==========
    @GET("api/albums.php")
    fun getAlbums(
        @Query("page") page: Int = 0,
        @Query("limit") limit: Int = 20
    ): Call<AlbumListResponse>

    @GET("api/album.php")
    fun getAlbum(@Query("id") albumId: Int): Call<AlbumDetailResponse>

    /**
     * The next method overloads this one with a user id and an artist name, and Kotlin picks
     * between them by argument types, so a single Int selects this one.
     */
    @GET("api/artist_albums.php")
    fun getArtistAlbums(@Query("artist_id") artistId: Int): Call<ArtistAlbumsResponse>

    // ========== ARTIST LIST ==========
    @GET("artist_albums.php")
    fun getArtistAlbums(@Query("user_id") userId: Int, @Query("artist") artistName: String): Call<ArtistAlbumsResponse>

    // ========== SUBSCRIPTION ==========
    @GET("api/get_plans.php")
    fun getPlans(): Call<GetPlansResponse>

    @FormUrlEncoded
    @POST("api/subscribe.php")
    fun subscribe(
        @Field("user_id") userId: Int,
        @Field("plan_id") planId: Int,
        @Field("network") network: String,
        @Field("phone") phone: String
    ): Call<SubscribeResponse>

    /**
     * Sends deposit_id and user_id as query parameters of a GET, while checkPaymentStatusPost
     * posts the same pair as form fields to the same path and parses the same
     * PaymentStatusResponse.
     */
    @GET("api/check_payment_status.php")
    fun checkPaymentStatus(
        @Query("deposit_id") depositId: String,
        @Query("user_id") userId: Int
    ): Call<PaymentStatusResponse>

    @FormUrlEncoded
    @POST("api/check_payment_status.php")
    fun checkPaymentStatusPost(
        @Field("deposit_id") depositId: String,
        @Field("user_id") userId: Int
    ): Call<PaymentStatusResponse>
}
