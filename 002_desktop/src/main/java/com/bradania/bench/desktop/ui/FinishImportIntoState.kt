package com.bradania.bench.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.workbench.ImportSession
import com.bradania.bench.workbench.Message

/**
 * Termina la importación de la sesión y deja en el estado los mensajes de fallo que devuelve.
 */
internal suspend fun finishImportIntoState(
  study: Study,
  session: ImportSession,
  failed: MutableState<List<Message>>,
) {
  // If finishImport throws, failed keeps its previous messages, because the assignment below never
  // runs.
  val outcome = study.finishImport(session)
  // This replaces the whole list, so older failures are dropped and an empty result clears them.
  failed.value = outcome.orEmpty()
}
