/*
 * Groups six compile-time string constants, each a route name, in one object.
 */
package com.valletra.app.ui

object AppRoutes {
    const val Hot = "hot"
    const val Discover = "discover"
    const val Profile = "profile"
    const val CoserDetail = "coser_detail"
    const val Coser = "coser"
    const val Web = "web"
}
