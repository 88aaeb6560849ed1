/*
 * Supplies the packages React Native loads, here only MainReactPackage; each read of packages
 * builds a new mutable list, so a caller's additions never persist.
 */
package com.facebook.react

import android.app.Application

import com.facebook.react.shell.MainReactPackage

/**
 * What React Native's Gradle plugin generates from autolinking. This app links no other native
 * package, so only the core MainReactPackage is listed.
 */
class PackageList(private val application: Application) {
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(MainReactPackage())
}
