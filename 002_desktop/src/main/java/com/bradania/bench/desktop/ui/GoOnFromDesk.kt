package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.state.Study

/** Lets the study go on with the given record desk. */
internal suspend fun goOnFromDesk(study: Study, desk: RecordDesk) = study.goOn(desk)
