package com.syvefen.readerslauncher.ui

import androidx.compose.runtime.Composable
import com.syvefen.readerslauncher.App

@Composable
fun AppsScreen(nav: Nav, app: App, mode: PickMode) {}

@Composable
fun HiddenScreen(nav: Nav, app: App) {}

@Composable
fun RecentsScreen(nav: Nav, app: App) {}
