package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.Page
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.texts.Texts

import java.nio.file.Path

/**
 * Pide el fichero con el diálogo de la plataforma y, si lo hay, lo importa.
 * Si chooseFile devuelve null (diálogo cancelado) no se hace nada.
 */
internal suspend fun chooseAndImport(
  app: BenchApp,
  t: Texts,
  study: Study,
  page: Page.Import,
) {
  // The dialog starts in the study's root folder, and its title comes from the "new.dialog" text.
  val picked: Path? = app.platform.chooseFile(
    t.ui("new.dialog"),
    study.folder.root,
  )
  // A null result imports nothing and leaves the page unchanged.
  if (picked != null) study.importFile(picked, page.record)
}
