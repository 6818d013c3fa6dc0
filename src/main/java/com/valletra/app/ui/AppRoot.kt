/*
 * Sets up the app's navigation: a NavHost of the four tab screens plus the coser detail and web
 * page destinations, inside a Scaffold whose bottom bar shows only on tab routes. The container
 * and a link opener are provided as composition locals. Any screen can therefore reach the
 * repository or open a page in the in-app web destination without extra parameters.
 */
package com.valletra.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.valletra.app.AppContainer

/**
 * Reading this outside AppRoot's provider throws with this message.
 */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> { error("AppRoot provides the AppContainer") }

/** Opens a page in the web destination: (title, url). */
val LocalOpenLink = staticCompositionLocalOf<(String, String) -> Unit> { { _, _ -> } }

private val bottomNavItems = listOf(
    BottomNavItem(AppRoutes.Hot, "热门", Icons.Rounded.Whatshot),
    BottomNavItem(AppRoutes.Discover, "发现", Icons.Rounded.Explore),
    BottomNavItem(AppRoutes.Coser, "Coser", Icons.Rounded.Face),
    BottomNavItem(AppRoutes.Profile, "我的", Icons.Rounded.Person),
)

@Composable
fun AppRoot(container: AppContainer) {
    val nav = rememberNavController()
    // Remembered per controller, so screens get a stable lambda; title and url are URI-encoded, so
    // an & or = inside the url cannot split the route's query arguments.
    val openLink: (String, String) -> Unit = remember(nav) {
        { title, url -> nav.navigate("${AppRoutes.Web}?title=${Uri.encode(title)}&url=${Uri.encode(url)}") }
    }
    // The matched route pattern, such as the coser detail pattern with {id}; it is null before the
    // first destination.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    CompositionLocalProvider(LocalAppContainer provides container, LocalOpenLink provides openLink) {
        Scaffold(bottomBar = {
            if (bottomNavItems.any { it.route == route }) NavigationBar {
                bottomNavItems.forEach { item ->
                    NavigationBarItem(
                        selected = route == item.route,
                        onClick = {
                            nav.navigate(item.route) {
                                // Tabs pop back to Hot and save the popped tabs' state, so after a
                                // tab tap the stack holds Hot plus at most that tab.
                                popUpTo(AppRoutes.Hot) { saveState = true }
                                // Together with saveState, restoreState brings back a tab's
                                // earlier screen state when it is reselected, and launchSingleTop
                                // avoids a second copy of the current tab.
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { Text(item.label) },
                    )
                }
            }
        }) { padding ->
            NavHost(nav, startDestination = AppRoutes.Hot, modifier = Modifier.padding(padding)) {
                composable(AppRoutes.Hot, content = hotVideosEntry)
                composable(AppRoutes.Discover) { DiscoverScreen() }
                composable(AppRoutes.Coser) { CoserScreen { nav.navigate("${AppRoutes.CoserDetail}/$it") } }
                composable("${AppRoutes.CoserDetail}/{id}", listOf(navArgument("id") { type = NavType.IntType })) {
                    // A missing id argument falls back to 0.
                    CoserDetailScreen(it.arguments?.getInt("id") ?: 0) { nav.popBackStack() }
                }
                composable(AppRoutes.Profile, content = profilePortalEntry)
                composable("${AppRoutes.Web}?title={title}&url={url}") {
                    // Absent title or url arguments become empty strings.
                    WebPageScreen(it.arguments?.getString("title").orEmpty(), it.arguments?.getString("url").orEmpty()) {
                        nav.popBackStack()
                    }
                }
            }
        }
    }
}
