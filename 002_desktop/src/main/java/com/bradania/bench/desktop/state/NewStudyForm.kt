package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordException
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.SectionNames
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * A form for a brand new study: its title, the place its folder goes, and its language.
 * [create] checks the folder before creating it; a folder that is in the way is noted as a
 * [Problem] in the form.
 */
class NewStudyForm(
    place: Path,
    language: String,
    title: String = "",
    val isSample: Boolean = false,
) {
    enum class Problem { NoName, Exists, CannotWrite }

    data class View(
        val title: String = "",
        val place: Path,
        val language: String,
        val problem: Problem? = null,
    ) {
        /** The folder this study will live in, or null if the title gives no usable name. */
        val folder: Path?
            get() = Names.of(title).takeIf { it.isNotEmpty() }
                ?.let { place.resolve(it) }
    }

    private val state = MutableStateFlow(View(title, place, language))
    val view: StateFlow<View> = state

    /**
     * Line breaks become one space, so "a\r\nb" gives "a b"; editing title or place clears a noted
     * problem, but a language change does not.
     */
    fun title(text: String) = state.update { it.copy(title = text.replace(Regex("[\\r\\n]+"), " "), problem = null) }
    fun place(path: Path) = state.update { it.copy(place = path, problem = null) }
    fun language(tag: String) = state.update { it.copy(language = tag) }

    /** Create the study; null with a problem noted, or the folder that now holds it. */
    internal fun create(): ResearchFolder? {
        // The whole check reads one snapshot of the form.
        val v = state.value
        val folder = v.folder
        val problem = when {
            folder == null -> Problem.NoName
            // A sample skips the Exists check; disk errors become CannotWrite, and any other
            // exception propagates.
            isSample -> try {
                return SampleStudy.copy(v.place, folder.name, v.language)
            } catch (e: Exception) {
                if (!e.isOfTheDisk()) throw e
                Problem.CannotWrite
            }
            // Only an empty directory may be reused.
            Files.exists(folder) &&
                (!Files.isDirectory(folder) || Files.newDirectoryStream(folder).use { it.any() }) -> Problem.Exists
            else -> try {
                return ResearchFolder.create(folder, v.title, v.language)
            } catch (e: Exception) {
                // A RecordException is also noted as CannotWrite rather than thrown.
                if (!e.isOfTheDisk() && e !is RecordException) throw e
                Problem.CannotWrite
            }
        }
        // A problem is noted only on failure; success returns before the form changes.
        state.update { it.copy(problem = problem) }
        return null
    }

    companion object {
        /** The languages to choose from, sorted; the default table ("") is the English one. */
        val languages: List<String> = SectionNames.languages.map { it.ifEmpty { "en" } }.sorted()
    }
}
