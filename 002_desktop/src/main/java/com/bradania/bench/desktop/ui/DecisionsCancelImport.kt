package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.Study

/**
 * Cancela la importación en curso desde las decisiones.
 */
internal suspend fun cancelImportFromDecisions(study: Study) {
  // This is the same call as the import screen's cancel, so both paths behave alike.
  study.cancelImport()
}
