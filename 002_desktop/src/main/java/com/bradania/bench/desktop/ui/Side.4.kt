package com.bradania.bench.desktop.ui

import androidx.compose.runtime.Composable
import com.bradania.bench.desktop.state.Phase
import com.bradania.bench.desktop.state.Platform
import com.bradania.bench.desktop.state.RecordItem
import com.bradania.bench.records.Judgment
import com.bradania.bench.records.NextStep
import java.nio.file.Path
import java.time.LocalDate

/** A human word for where one result stands. */
@Composable
fun phaseWords(item: RecordItem, today: LocalDate): String {
    val t = words
    return when (item.phase) {
        Phase.Draft -> t.phaseDraft
        Phase.Running -> item.due?.let { t.phaseRunningUntil(t.day(it, today)) } ?: t.phaseRunning
        // A due result that is not yet judged reads as to judge; otherwise due must be set.
        Phase.Due -> if (item.hasResult && item.judgment == null) t.phaseToJudge else t.phaseDue(t.day(item.due!!, today))
        // The Judged phase requires a judgment.
        Phase.Judged -> item.judgment!!.let { judgment ->
            item.next?.let { t.judgedLine(judgmentWords(judgment), nextWords(it)) }
                ?: judgmentWords(judgment)
        }
        Phase.Newer -> t.phaseNewer
        Phase.Unreadable -> t.phaseUnreadable
        Phase.Predicting -> t.phasePredicting
        Phase.ToJudge -> t.phaseToJudge
    }
}

@Composable
fun judgmentWords(judgment: Judgment): String = with(words) {
    when (judgment) {
        Judgment.AsPredicted -> judgmentAsPredicted
        Judgment.NotAsPredicted -> judgmentNotAsPredicted
        Judgment.Undecided -> judgmentUndecided
    }
}

@Composable
fun nextWords(next: NextStep): String = with(words) {
    when (next) {
        NextStep.Continue -> nextContinue
        NextStep.Change -> nextChange
        NextStep.Stop -> nextStop
    }
}

/** A path, shortened for display.
 *
 *  A place in iCloud Drive is shown from the iCloud name, a home-folder path
 *  from `~`, and any other path as it is. [names] keeps at most that many
 *  names from the end. The parts are joined with "/". */
fun shortPath(path: Path, platform: Platform, names: Int = Int.MAX_VALUE): String {
    val drive = platform.iCloudDrive
    val (start, rest) = when {
        // iCloud is checked before home, so a drive inside home still shows by its iCloud name.
        drive != null && path.startsWith(drive) -> "iCloud Drive" to drive.relativize(path)
        path.startsWith(platform.home) -> "~" to platform.home.relativize(path)
        else -> null to path
    }
    val parts = listOfNotNull(start) +
        rest.map { it.toString() }.filter { it.isNotEmpty() }
    // Example: with home /home/u, /home/u/docs/a.txt gives "~", "docs", "a.txt"; names = 2 keeps
    // "docs/a.txt".
    val shown = parts.takeLast(names)
    // Only a whole absolute path outside home and iCloud gets a leading slash.
    val prefix = if (start != null || shown.size != parts.size || !path.isAbsolute) ""
        else "/"
    return prefix + shown.joinToString("/")
}
