package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.FigureItem
import com.bradania.bench.desktop.state.FigurePicture
import com.bradania.bench.desktop.state.Hit
import com.bradania.bench.desktop.state.SearchPlace
import com.bradania.bench.records.FigureKind

/**
 * One side-list row: the thumbnail, then a column with the name, at most one status marker and the
 * search hit.
 */
@Composable
private fun FigureRow(item: FigureItem, picture: FigurePicture, hit: Hit?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val t = words
        FigureThumb(picture)
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Say(
                if (item.kind == FigureKind.Panels) t.sidePanels(item.name) else item.name,
                style = type.listName, lines = 3,
            )
            // A stopped picture whose data changed gets a marker; otherwise a draft is marked as such.
            if (picture is FigurePicture.Stopped && picture.dataChanged) {
                Say(t.sideDataChanged, style = type.tinyStrong, color = look.accent)
            } else if (item.isDraft) {
                Say(t.sideDraftFigure, style = type.tiny, color = look.ink2)
            }
            HitWords(hit)
        }
    }
}

/** Why a search row matched, in the words of the field it matched in. */
@Composable
private fun placeWords(place: SearchPlace): String {
    val w = words
    // With no else branch, each new SearchPlace value needs a label here before this compiles.
    return when (place) {
        // Title and Name matches get the same label.
        SearchPlace.Title, SearchPlace.Name -> w.fieldTitle
        SearchPlace.Question -> w.fieldQuestion
        SearchPlace.Prediction -> w.fieldPrediction
        SearchPlace.Criteria -> w.fieldCriteria
        SearchPlace.Tried -> w.fieldTried
        SearchPlace.Result -> w.fieldResult
        SearchPlace.Judgment -> w.fieldJudgment
        SearchPlace.Next -> w.fieldNext
        SearchPlace.Why -> w.fieldWhy
        SearchPlace.Own -> w.hitOwn
        SearchPlace.Legend -> w.hitLegend
        SearchPlace.DataFile -> w.hitData
        SearchPlace.Columns -> w.hitColumns
    }
}
