package com.meldalia.artist.utils

import android.net.Uri
import androidx.navigation.NavController

/**
 * 导航工具类 - 統一处理导航逻辑
 */
object NavigationUtils {

    /**
     * 导航到播放页面
     * @param navController NavController
     * @param songId 歌曲ID
     * @param title 歌曲标题
     * @param artist 歌手
     * @param cover 封面URL
     * @param filePath 文件路径/URL
     * @param source 来源标识 ("songs" 或 "pay_songs")
     */
    fun navigateToPlay(
        navController: androidx.navigation.NavController,
        songId: String,
        title: String,
        artist: String,
        cover: String,
        filePath: String,
        source: String = "songs"
    ) {
        // 如果 source 无效，根据 songId 判断来源；为空时原样传递
        val actualSource = if (source.isEmpty() || source == "songs" || source == "pay_songs") {
            // Empty, "songs" and "pay_songs" pass through unchanged. Any other value is replaced
            // by a guess from songId: "42" gives "pay_songs", while "abc" or "12345678901" (too
            // large for Int) give "songs".
            source
        } else {
            // 如果 songId 是数字，说明可能来自 pay_songs，否则默认为 songs
            if (songId.toIntOrNull() != null) {
                "pay_songs"
            } else {
                "songs"
            }
        }
        
        // Uri.encode escapes "/", so a cover URL or file path stays one route segment instead of
        // splitting the path. songId is inserted unencoded.
        val encodedTitle = Uri.encode(title)
        val encodedArtist = Uri.encode(artist)
        val encodedCover = Uri.encode(cover)
        val encodedFile = Uri.encode(filePath)
        
        navController.navigate(
            "play/$songId/$encodedTitle/$encodedArtist/$encodedCover/$encodedFile?source=$actualSource"
        )
    }

    /**
     * 导航到下载页面
     * @param navController NavController
     * @param songId 歌曲ID
     * @param title 歌曲标题
     * @param artist 歌手
     * @param cover 封面URL
     * @param source 来源标识 ("songs" 或 "pay_songs")
     */
    fun navigateToDownload(
        navController: androidx.navigation.NavController,
        songId: String,
        title: String,
        artist: String,
        cover: String,
        source: String = "songs"
    ) {
        // 如果 source 无效，根据 songId 判断来源；为空时原样传递
        val actualSource = if (source.isEmpty() || source == "songs" || source == "pay_songs") {
            source
        } else {
            // 如果 songId 是数字，说明可能来自 pay_songs，否则默认为 songs
            if (songId.toIntOrNull() != null) {
                "pay_songs"
            } else {
                "songs"
            }
        }
        
        // Same encoding as navigateToPlay, with no file segment.
        val encodedTitle = Uri.encode(title)
        val encodedArtist = Uri.encode(artist)
        val encodedCover = Uri.encode(cover)
        
        navController.navigate(
            "download/$songId/$encodedTitle/$encodedArtist/$encodedCover?source=$actualSource"
        )
    }
}
