package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.Study

/**
 * Cancela la importación en curso desde la pantalla de importar.
 */
internal suspend fun cancelImportFromScreen(study: Study) {
  // This is the same call as the decisions cancel, so both paths behave alike.
  study.cancelImport()
}
