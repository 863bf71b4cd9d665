/*
 * Starts the desktop app by building the platform, the account and the BenchApp, reading the saved
 * window frame once, and then running a Compose application with one window whose title, menus and
 * content follow the app's current place. Closing the window, the Quit menu item and the macOS
 * quit handler all call the same remembered onQuit, which leads to quit. quit writes the window
 * frame back to the store through remember, gives quitApp up to five seconds, and then exits.
 * windowPlace turns the saved frame into the starting WindowState, and menuKey picks the shortcut
 * modifier for each platform.
 */
package com.bradania.bench.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import com.bradania.bench.desktop.account.DesktopAccount
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.Place
import com.bradania.bench.desktop.state.WindowPlace
import com.bradania.bench.desktop.ui.BenchContent
import com.bradania.bench.desktop.ui.LocalAccount
import java.awt.Desktop
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull

/** The desktop entry point: wires the platform, the store, the account, the menus,
 *  the window, and launches into whatever the app's place is. */
public fun main() {
  // These properties are set first, before the platform, the app or any window is created.
  System.setProperty("apple.awt.application.name", "Bradania Bench")
  System.setProperty("apple.awt.application.appearance", "system")

  val platform = DesktopPlatform()
  val account = DesktopAccount.create(
    appFolder = platform.appFolder,
    home = platform.home,
    version = DesktopBuild.VERSION,
    build = DesktopBuild.BUILD,
    CoroutineScope(SupervisorJob() + Dispatchers.Default),
  )
  // The app's scope runs on the Main dispatcher, and the account's runs on Default. The files and
  // drawing dispatchers are limited to parallelism 1, so work sent to each one runs a single task
  // at a time.
  val app = BenchApp(
    platform = platform,
    version = DesktopBuild.VERSION,
    scope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    files = Dispatchers.IO.limitedParallelism(1),
    drawing = Dispatchers.Default.limitedParallelism(1),
    entitlement = account,
    services = DesktopServices.create(platform),
  )
  // The saved frame is read once, before the application starts.
  val place = windowPlace(app.store.settings.value.window)

  application {
    LaunchedEffect(Unit) { account.startApp(app, platform) }
    val now by app.place.collectAsState()
    val study = (now as? Place.Open)?.study
    val view = study?.view?.collectAsState()?.value
    // The lambda is kept across recompositions, keyed on the app, the window state and the
    // application scope. It is shared by the window's close request, the menus and the macOS quit
    // handler.
    val onQuit = remember(app, place, this) { { quit(app, place, this@application) } }

    // Closing the window quits the app.
    Window(
      onCloseRequest = onQuit,
      state = place,
      title = view?.let { "${it.title} — Bradania Bench" } ?: "Bradania Bench",
    ) {
      // This runs once per window. It hands the AWT window to the platform and clears it on
      // disposal, so the platform never keeps a window that is gone.
      DisposableEffect(Unit) {
        window.minimumSize = SMALLEST
        window.iconImages = windowIcons()
        platform.window = window
        onDispose { platform.window = null }
      }
      val focused = LocalWindowInfo.current.isWindowFocused
      // This runs on every focus change, including the first; a gain has the app and the account look now.
      LaunchedEffect(focused) { lookNowIfFocused(focused, app, account) }
      // Keying on the appearance re-runs applyAppearance each time that setting changes.
      val appearance = app.store.settings.collectAsState().value.appearance
      LaunchedEffect(appearance) { applyAppearance(appearance) }
      Menus(app, platform, now, onQuit)
      CompositionLocalProvider(LocalAccount provides account) { BenchContent(app) }
    }
  }
}

/** The initial window frame: a saved frame (at least the smallest size) whose title bar
 *  still shows on some screen is reused, maximized if it was; otherwise the window is
 *  centered, 1360 wide and at most 960 high, fitting the first screen. */
private fun windowPlace(last: WindowPlace?): WindowState {
  val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
  val screens = env.screenDevices.map { it.defaultConfiguration.bounds }
  // Only the size is raised to the minimum, and the position is kept. For example, a saved 800×600
  // frame becomes 1000×700.
  val saved = last?.let { Rectangle(it.x, it.y, it.width.coerceAtLeast(SMALLEST.width), it.height.coerceAtLeast(SMALLEST.height)) }
  val onScreen = saved != null && screens.any { screen ->
    val bar = screen.intersection(Rectangle(saved.x, saved.y, saved.width, 40))
    bar.width >= 200 && bar.height >= 20
  }
  return if (saved != null && onScreen) {
    WindowState(
      placement = if (last?.maximized == true) WindowPlacement.Maximized else WindowPlacement.Floating,
      position = WindowPosition(saved.x.dp, saved.y.dp),
      size = DpSize(saved.width.dp, saved.height.dp),
    )
  } else {
    WindowState(
      position = WindowPosition(Alignment.Center),
      size = DpSize(
        width = 1360.dp,
        height = 960.dp.coerceAtMost((screens.first().height - 80).dp),
      ),
    )
  }
}

@Composable
private fun FrameWindowScope.Menus(
  app: BenchApp,
  platform: DesktopPlatform,
  place: Place,
  onQuit: () -> Unit,
) {
  val settings by app.store.settings.collectAsState()
  // The texts are rebuilt only when the language changes, not on other settings changes.
  val t = remember(settings.language) { app.texts(settings) }
  val study = (place as? Place.Open)?.study

  // When this holds, the system app menu supplies Settings and Quit, so the File menu leaves them
  // out further down.
  val appMenu = platform.isMac && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_PREFERENCES)
  if (appMenu) {
    DisposableEffect(Unit) {
      val desktop = Desktop.getDesktop()
      desktop.setPreferencesHandler { app.showSettings(true) }
      // The system quit is cancelled so that onQuit can save the frame and exit through
      // exitApplication.
      desktop.setQuitHandler { _, response ->
        response.cancelQuit() // the app's own quit runs instead
        onQuit()
      }
      onDispose {
        desktop.setPreferencesHandler(null)
        desktop.setQuitHandler(null)
      }
    }
  }

  MenuBar {
    Menu(t.menuFile) {
      Item(
        t.menuNewRecord,
        shortcut = menuKey(platform, Key.N),
        enabled = study != null && !study.view.value.isNewer,
      ) { study?.let { app.act { newRecord(it) } } }
      Item(t.menuNewStudy) { app.beginStudy() }
      Separator()
      Item(t.menuOpen, shortcut = menuKey(platform, Key.O)) { app.act { chooseAndOpen(app) } }
      if (settings.recent.isNotEmpty()) {
        Menu(t.menuRecent) {
          // There is one item for each recent entry, in the order the settings hold them.
          for (recent in settings.recent) Item(recent.title) { app.act { openRecent(app, recent) } }
        }
      }
      Item(t.menuShowFolder, enabled = study != null) { study?.let { platform.show(it.folder.root) } }
      Item(t.menuCloseStudy, enabled = study != null) { app.act { closeStudy(app) } }
      if (!appMenu) {
        Separator()
        Item(t.menuSettings, shortcut = menuKey(platform, Key.Comma)) { app.showSettings(true) }
        Item(t.menuQuit, shortcut = menuKey(platform, Key.Q)) { onQuit() }
      }
    }
    Menu(t.menuEdit) {
      Item(t.menuFind, shortcut = menuKey(platform, Key.F), enabled = study != null) { app.find() }
    }
  }
}

/** The one place a real quit begins. */
private fun quit(app: BenchApp, place: WindowState, applicationScope: ApplicationScope) {
  app.act {
    remember(app, place)
    // If quitApp has not finished within five seconds, the result is null and the app exits
    // anyway.
    withTimeoutOrNull(5.seconds) { quitApp(app) }
    applicationScope.exitApplication()
  }
}

/**
 * This is the file's own remember, picked by its BenchApp and WindowState arguments, not
 * Compose's. If the position is unspecified, nothing is written and the previously saved frame
 * stays.
 */
private fun remember(app: BenchApp, state: WindowState) {
  if (state.position.isSpecified) {
    // Any placement other than Floating, such as Maximized or Fullscreen, is saved as maximized.
    val maximized = state.placement != WindowPlacement.Floating
    app.store.change {
      // While maximized, the window's bounds cover the screen, so an existing saved frame keeps
      // its floating bounds and only gains the flag.
      val reused = if (maximized && it.window != null) it.window.copy(maximized = true)
      else WindowPlace(state.position.x.value.toInt(), state.position.y.value.toInt(), state.size.width.value.toInt(), state.size.height.value.toInt(), maximized)
      it.copy(window = reused)
    }
  }
}

/**
 * For example, Key.N gives Cmd+N on macOS and Ctrl+N elsewhere.
 */
private fun menuKey(platform: DesktopPlatform, key: Key): KeyShortcut =
  KeyShortcut(key, meta = platform.isMac, ctrl = !platform.isMac)

private val SMALLEST = Dimension(1_000, 700) // the window's minimum size
