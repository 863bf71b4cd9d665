package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.records.FigureKind
import com.bradania.bench.workbench.FigureState

//
// *
// * A study's figure: the test matrix above, the design controls editing
// * what it names, the canvas ranking beside it. Disabled controls
// * explain themselves.
// *


@Composable
private fun Aside(app: BenchApp, study: Study, work: FigureWork, s: FigureState, isReadOnly: Boolean, modifier: Modifier) {
    val t = words
    Card(modifier, contentPadding = 20.dp, gap = 14.dp) {
        // The look over the default: a representative pick before the
        // work lands.
        Part(t.ui("figure.parts.look"), false, null, {
            H3(t.ui("figure.design.title"))
            if (isReadOnly) {
                // In read-only mode this notice takes the caption's place, so the reason the
                // controls are disabled shows where the caption would be.
                O4(t.ui("drawer.readOnly"))
            } else {
                O4(t.ui("figure.design.caption"))
            }
            // The read-only flag is passed through so the controls are still shown but disabled.
            DesignControls(work, s, isReadOnly)
        })
    }
}

@Composable
private fun TestPart(app: BenchApp, study: Study, work: FigureWork, s: FigureState, isReadOnly: Boolean) {
    val t = words
    // Panels have no test matrix to show.
    if (s.kind == FigureKind.Panels) {
        return
    }
    Part(t.ui("figure.test"), body = {
        // The condition rules: create / author from profile
        // (collapsible) / edit (accordion, with duplicate and
        // remove per rule).
        // The study keeps the default, the figure shows a different
        // schema. Named plainly with an offer — adopt the study schema.
        val studySchema = s.test.rules.map { it.schemaName }.distinct()
        val figureSchema = s.test.rules.map { it.schemaName }.toSet()
        if (studySchema.size != 1 || (figureSchema.size != 1 || figureSchema != studySchema.toSet())) {
            StatusLine(t.ui("figure.schema.mixed"), StatusTone.Note)
            // The adopt offer sits directly under the note and acts on the study by its id.
            OutlinedButton({ app.adopt(study.id) }) {
                Text(t.ui("figure.schema.adopt"), fontSize = 11.sp, color = voice.inkRaised)
            }
            Spacer(Modifier.height(6.dp))
        }
        RuleCards(work, app, s.test.rules, isReadOnly)
    }, actions = {
        CanvasesButton(app, study, s, isReadOnly)
    })
}
