package com.bradania.bench.desktop.ui

import com.bradania.bench.workbench.ImportSession

/**
 * Vuelve a leer la sesión de importación.
 */
internal suspend fun readAgainSession(session: ImportSession) {
  // Only the session is read again; the study and UI state are not touched here.
  session.readAgain()
}
