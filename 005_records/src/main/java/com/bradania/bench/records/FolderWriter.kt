package com.bradania.bench.records

import com.bradania.bench.records.RecordException.Reason

/**
 * Edits `.bradania/folder.yaml` in place: the title and the language.
 *
 * The text is changed through `YamlEdit` and written back through
 * `FileWriting.replace`; an edit that adds a problem is not written at all.
 */
class FolderWriter(private val folder: ResearchFolder) {

  /** Sets the title. A blank title removes the key. */
  fun setTitle(read: FolderInfo, title: String?): FolderInfo {
    // Checked before stripping, so a line break inside is refused rather than trimmed away.
    require(title == null || '\n' !in title && '\r' !in title) { "a title is one line" }
    val clean = title?.strip()?.nfc().orEmpty()
    return edit(read) { yamlEdit ->
      if (clean.isEmpty()) yamlEdit.remove(listOf("title"))
      else yamlEdit.set(listOf("title"), clean)
    }
  }

  /** Sets the language. */
  fun setLanguage(read: FolderInfo, language: String): FolderInfo =
    edit(read) { yamlEdit -> yamlEdit.set(listOf("language"), language) }

  private fun edit(read: FolderInfo, change: (YamlEdit) -> Unit): FolderInfo {
    // A file written by a newer version, or one that is not a research
    // folder file, is not rewritten.
    if (read.isNewer || read.values["bradania"] != "research_folder") {
      throw RecordException(Reason.ReadOnly, ".bradania/folder.yaml")
    }
    val text = read.bytes.decodeUtf8()
    // An IllegalArgumentException from building, changing or finishing the edit is reported as a
    // layout problem of the file.
    val after = try {
      val yamlEdit = YamlEdit(text) { path -> JsonSchema.folder.keysAt(path) }
      change(yamlEdit)
      yamlEdit.finish()
    } catch (bad: IllegalArgumentException) {
      throw RecordException(Reason.FrontMatterLayout, ".bradania/folder.yaml: ${bad.message}")
    }
    // An edit that changes nothing writes nothing and returns the same read.
    if (after == text) return read
    val bytes = after.toByteArray()
    // The new text is read again so its problems can be compared with the old ones.
    val edited = FolderInfo(bytes)
    // What was there before may already have problems: what must not
    // happen is the edit adding one.
    edited.problems.firstOrNull { it !in read.problems }?.let { introduced ->
      throw RecordException(Reason.InvalidFrontMatter, "$introduced")
    }
    // The bytes first read go along with the new text.
    FileWriting.replace(folder.root.resolve(".bradania/folder.yaml"), read.bytes, after)
    return edited
  }
}
