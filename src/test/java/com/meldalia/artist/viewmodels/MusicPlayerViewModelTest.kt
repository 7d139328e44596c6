package com.meldalia.artist.viewmodels

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.TestServer
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.runFor
import com.meldalia.artist.runUntil
import com.meldalia.artist.utils.MusicPlayerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class MusicPlayerViewModelTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val songs = (1..3).map { SongData("$it", "T$it", "Artist", null, "uploads/songs/none.wav") }
    private fun vm(index: Int, mode: Int) = MusicPlayerViewModel().apply { initialize(context); setQueue(songs, index); setRepeatMode(mode) }
    private val MusicPlayerViewModel.index get() = playerState.value.currentQueueIndex
    private val MusicPlayerViewModel.id get() = playerState.value.currentSongId

    @After fun reset() { MusicPlayerManager.stop(); MusicPlayerManager.repeatMode = 0 }

    @Test
    fun neighboursIgnoreRepeatMode() {
        val vm = vm(2, 1)
        assertNull(vm.getNextSong())
        assertEquals("2", vm.getPreviousSong()?.id)
        vm.setQueue(songs, 0)
        assertNull(vm.getPreviousSong())
        assertEquals("2", vm.getNextSong()?.id)
        vm.clearQueue()
        assertNull(vm.getNextSong())
        assertNull(vm.getCurrentSong())
    }

    @Test
    fun nextAndPreviousFollowRepeatMode() {
        // Off: steps on; at either end the manager's own queue is stepped instead
        val vm = vm(1, 0)
        vm.next()
        assertEquals(2, vm.index); assertEquals("3", vm.id); assertEquals("3", MusicPlayerManager.currentSongId)
        MusicPlayerManager.setQueue(listOf(com.meldalia.artist.utils.SongData("m1"), com.meldalia.artist.utils.SongData("m2")), 0)
        vm.next()
        assertEquals(2, vm.index); assertEquals(1, MusicPlayerManager.currentQueueIndex)
        vm.setQueue(songs, 0)
        vm.previous()
        assertEquals(0, vm.index); assertEquals(0, MusicPlayerManager.currentQueueIndex)
        // All (also set on the manager): wraps both ways
        vm.setRepeatMode(1)
        assertEquals(1, MusicPlayerManager.repeatMode)
        vm.previous()
        assertEquals(2, vm.index); assertEquals("3", vm.id)
        vm.next()
        assertEquals(0, vm.index); assertEquals("1", vm.id)
        // One: next plays the current song again, previous still steps back
        vm.setRepeatMode(2)
        vm.setQueue(songs, 1)
        vm.next()
        assertEquals(1, vm.index); assertEquals("2", vm.id)
        vm.previous()
        assertEquals(0, vm.index)
        // Without a context nothing plays
        val bare = MusicPlayerViewModel().apply { setQueue(songs, 0); next() }
        assertEquals(0, bare.index); assertEquals("", bare.id)
    }

    @Test
    fun songEndReplaysOnRepeatOneElseMovesOn() {
        val vm = vm(1, 2)
        vm.onSongComplete()
        assertEquals(1, vm.index); assertEquals("2", vm.id)
        vm.setRepeatMode(0)
        vm.onSongComplete()
        assertEquals(2, vm.index); assertEquals("3", vm.id)
        vm.setRepeatMode(1)
        vm.onSongComplete()
        assertEquals(0, vm.index); assertEquals("1", vm.id)
    }

    @Test
    fun singleSongKeepsTheQueueAndCountsThePlay() {
        val vm = vm(2, 0)
        vm.playSong(context, "1", "uploads/songs/none.wav", "Sunrise", "Lumo Beats", "")
        assertEquals(songs, vm.getQueue()); assertEquals(2, vm.index)
        assertTrue(runUntil(15_000) { vm.playerState.value.plays > 0 })
    }

    // What a screen hands in: its activity, which must go once it is destroyed (as on rotation)
    private fun playFromDestroyedActivity(vm: MusicPlayerViewModel): WeakReference<Activity> {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        vm.initialize(controller.get())
        vm.playSong(controller.get(), "1", "uploads/songs/none.wav", "Sunrise", "Lumo Beats", "")
        controller.pause().stop().destroy()
        return WeakReference(controller.get())
    }

    @Test
    fun activityPassedInIsNotKeptAfterItIsDestroyed() {
        val vm = MusicPlayerViewModel()
        val activity = playFromDestroyedActivity(vm)
        runFor(1_000)
        assertTrue(runUntil(5_000) { System.gc(); activity.get() == null })
        assertEquals("1", vm.id)   // the view model lives on
    }

    @Test
    fun shuffleKeepsTheCurrentSong() {
        val many = (1..8).map { SongData("$it", "T$it", "Artist", null, "uploads/songs/none.wav") }
        val vm = MusicPlayerViewModel().apply { setQueue(many, 5); updateSongInfo("T6", "Artist", "", "6") }
        vm.setShuffle(true)
        val s = vm.playerState.value
        assertTrue(s.isShuffled)
        assertEquals(many.toSet(), s.queue.toSet())
        assertEquals("6", s.queue[s.currentQueueIndex].id)
        // Off keeps the shuffled order
        vm.setShuffle(false)
        assertFalse(vm.playerState.value.isShuffled)
        assertEquals(s.queue, vm.getQueue())
        // A current song not in the queue: the first
        vm.updateSongInfo("X", "Artist", "", "99")
        vm.setShuffle(true)
        assertEquals(0, vm.index)
    }
}
