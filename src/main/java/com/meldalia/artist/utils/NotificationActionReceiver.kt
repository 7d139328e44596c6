/*
 * Takes broadcast intents carrying one of four action strings and forwards each to
 * MusicPlayerManager, then refreshes or removes the notification through NotificationHelper. Each
 * player call has its own try, so the notification step still runs when that call throws. An outer
 * try swallows anything else, including failures in the notification step.
 */
package com.meldalia.artist.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 通知栏操作广播接收器
 * 处理播放/暂停、下一首、上一首、停止等操作
 */
class NotificationActionReceiver : BroadcastReceiver() {
    
    /**
     * An intent whose action differs from all four of these strings matches no branch, so nothing
     * happens.
     */
    companion object {
        const val ACTION_TOGGLE = "com.meldalia.artist.ACTION_TOGGLE"
        const val ACTION_NEXT = "com.meldalia.artist.ACTION_NEXT"
        const val ACTION_PREVIOUS = "com.meldalia.artist.ACTION_PREVIOUS"
        const val ACTION_STOP = "com.meldalia.artist.ACTION_STOP"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // A null action also matches no branch.
            when (intent.action) {
                ACTION_TOGGLE -> {
                    try {
                        MusicPlayerManager.togglePlayPause()
                    } catch (e: Exception) {
                        // 忽略播放/暂停错误
                    }
                    // 更新通知栏
                    NotificationHelper.updateNotification(context)
                }
                
                ACTION_NEXT -> {
                    try {
                        MusicPlayerManager.playNext()
                    } catch (e: Exception) {
                        // 忽略下一首错误
                    }
                    // 更新通知栏
                    NotificationHelper.updateNotification(context)
                }
                
                ACTION_PREVIOUS -> {
                    try {
                        MusicPlayerManager.playPrevious()
                    } catch (e: Exception) {
                        // 忽略上一首错误
                    }
                    // 更新通知栏
                    NotificationHelper.updateNotification(context)
                }
                
                // Stop only pauses playback, then removes the notification instead of refreshing
                // it.
                ACTION_STOP -> {
                    try {
                        MusicPlayerManager.pause()
                    } catch (e: Exception) {
                        // 忽略停止错误
                    }
                    // 取消通知栏
                    NotificationHelper.cancelNotification(context)
                }
            }
        } catch (e: Exception) {
            // 捕獲所有异常，防止應用崩溃
        }
    }
}
