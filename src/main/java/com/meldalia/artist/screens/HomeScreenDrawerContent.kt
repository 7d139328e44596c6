/*
 * Wraps the home screen's navigation drawer in a class with a composable invoke, so it can be
 * passed wherever drawer content is expected. Each composition reads the login, name and
 * profile-image state holders and passes their values to CustomNavigationDrawer, along with a
 * trailing lambda that closes the drawer.
 */
package com.meldalia.artist.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.meldalia.artist.utils.TokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Drawer content for the home screen; closing the drawer runs in the given scope.
internal class HomeScreenDrawerContent(
    private val navController: NavController,
    private val tokenManager: TokenManager,
    private val isLoggedInState: MutableState<Boolean>,
    private val userNameState: MutableState<String?>,
    private val userProfileImageState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) {
    @Composable
    operator fun invoke() {
        // These values are read inside the composable, so any later write to one of the three
        // state holders recomposes the drawer.
        val isLoggedIn = isLoggedInState.value
        val userName = userNameState.value
        val userProfileImage = userProfileImageState.value
        CustomNavigationDrawer(
            navController = navController,
            tokenManager = tokenManager,
            isLoggedIn = isLoggedIn,
            userName = userName,
            userProfileImage = userProfileImage
        ) {
            // DrawerState.close() is a suspend function, so it runs in the captured scope, and the
            // lambda returns at once.
            scope.launch {
                drawerState.close()
            }
        }
    }
}
