package com.bradania.bench.desktop

import com.bradania.bench.desktop.state.Platform
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.OffsetDateTime
import java.util.Locale
import javax.swing.JFileChooser
import javax.swing.UIManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plataforma de secretária: pastas da app, seletores de pastas e ficheiros e área de
 * transferência, com o AWT e o Swing do JDK. Na macOS, o `FileDialog` do AWT só escolhe
 * pastas com a propriedade `apple.awt.fileDialogForDirectories` ligada, por isso liga-se e
 * desliga-se à volta de cada chamada.
 */
class DesktopPlatform(private val env: (String) -> String? = System::getenv) : Platform {
    /**
     * Root-locale lowercasing keeps the prefix checks below independent of the user's language.
     */
    private val os: String = System.getProperty("os.name").lowercase(Locale.ROOT)

    val isMac: Boolean = os.startsWith("mac")
    private val isWindows: Boolean = os.startsWith("windows")

    /** A janela dona dos diálogos. */
    var window: Window? = null

    override val home: Path = Path.of(System.getProperty("user.home"))

    /** Verdadeiro quando corre de um pacote do jpackage — aí as variáveis de ambiente da app são ignoradas. */
    val isPackaged: Boolean = System.getProperty("jpackage.app-path") != null

    /** A pasta pedida com a variável `BRADANIA_BENCH_FOLDER`. */
    val askedFolder: Path? = switchFolder("BRADANIA_BENCH_FOLDER")?.toAbsolutePath()?.normalize()

    /** Onde a app guarda os seus ficheiros. */
    override val appFolder: Path =
        switchFolder("BRADANIA_BENCH_APP_FOLDER")?.toAbsolutePath()?.normalize()
            ?: when {
                isMac -> home.resolve("Library/Application Support/Bradania Bench")
                // When APPDATA is unset, the usual roaming folder under the home folder is used
                // instead.
                isWindows -> (env("APPDATA")?.let { Path.of(it) } ?: home.resolve("AppData/Roaming"))
                    .resolve("Bradania Bench")
                else -> (env("XDG_CONFIG_HOME")?.takeIf { it.isNotEmpty() }?.let { Path.of(it) }
                    ?: home.resolve(".config")).resolve("bradania-bench")
            }

    /** A localidade do utilizador. */
    override val languages: List<String> = listOf(Locale.getDefault().toLanguageTag())

    /** A pasta do iCloud Drive, se existir. */
    override val iCloudDrive: Path? = (when {
        isMac -> home.resolve("Library/Mobile Documents/com~apple~CloudDocs")
        isWindows -> home.resolve("iCloudDrive")
        else -> null
    })?.takeIf { Files.isDirectory(it) }

    /** Onde se guardam documentos por omissão: o iCloud Drive no Mac, senão Documentos, senão a pasta pessoal. */
    override val usualPlace: Path = switchFolder("BRADANIA_BENCH_PLACE")
        ?: iCloudDrive?.takeIf { isMac }
        ?: home.resolve("Documents").takeIf { Files.isDirectory(it) }
        ?: home

    /**
     * A variable counts only when the app does not run from a jpackage bundle and its value is not
     * blank. Otherwise this returns null, so the callers fall back to their defaults.
     */
    private fun switchFolder(name: String): Path? = env(name)?.takeIf { !isPackaged && it.isNotBlank() }?.let(Path::of)

    override fun now(): OffsetDateTime = OffsetDateTime.now()

    override suspend fun chooseFolder(title: String, from: Path?): Path? =
        withContext(Dispatchers.Main) {
            if (isMac) {
                System.setProperty("apple.awt.fileDialogForDirectories", "true")
                try {
                    val dialog = FileDialog(window as? Frame, title, FileDialog.LOAD)
                    from?.let { dialog.directory = it.toString() }
                    dialog.isVisible = true
                    // The file is null when the user cancels. A null directory leaves just the
                    // file name.
                    dialog.file?.let { Path.of(dialog.directory ?: "", it) }
                } finally {
                    // Reset in finally, even if the dialog throws, so later FileDialogs pick files
                    // again.
                    System.setProperty("apple.awt.fileDialogForDirectories", "false")
                }
            } else {
                // If the system look and feel fails to load, the chooser keeps the current one.
                runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
                JFileChooser(from?.toFile() ?: home.toFile()).apply {
                    dialogTitle = title
                    fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                    isFileHidingEnabled = true
                }.let { chooser ->
                    if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath() else null
                }
            }
        }

    override suspend fun chooseFile(title: String, from: Path?): Path? =
        withContext(Dispatchers.Main) {
            if (isMac || isWindows) {
                // no Windows, a máscara no nome do ficheiro filtra os tipos aceites
                val dialog = FileDialog(window as? Frame, title, FileDialog.LOAD)
                from?.let { dialog.directory = it.toString() }
                // On Windows the mask in the name field limits the files listed.
                if (isWindows) dialog.file = "*.csv;*.tsv;*.txt;*.xlsx;*.xlsm"
                dialog.isVisible = true
                dialog.file?.let { Path.of(dialog.directory ?: "", it) }
            } else {
                runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
                JFileChooser(from?.toFile() ?: home.toFile()).apply {
                    dialogTitle = title
                }.let { chooser ->
                    if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath() else null
                }
            }
        }

    override fun copy(text: String, html: String?) {
        // Without a system clipboard the copy does nothing. Failures while setting the contents
        // are also ignored.
        val clipboard = runCatching { Toolkit.getDefaultToolkit().systemClipboard }.getOrNull() ?: return
        runCatching {
            clipboard.setContents(
                if (html == null) StringSelection(text) else Formatted(text, html),
                null,
            )
        }
    }

    /**
     * Null when the clipboard is unavailable or holds no text.
     */
    override fun clipboardText(): String? = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
    }.getOrNull()

    override fun clipboardHtml(): String? {
        val clipboard = runCatching { Toolkit.getDefaultToolkit().systemClipboard }.getOrNull() ?: return null
        // The flavours are tried in order. A blank result counts as missing, so the next flavour
        // gets its turn.
        for (flavor in HTML) {
            val html = runCatching {
                if (clipboard.isDataFlavorAvailable(flavor)) clipboard.getData(flavor) as? String else null
            }.getOrNull()
            if (!html.isNullOrBlank()) return html
        }
        return null
    }

    /** Mostra o caminho no Finder ou no Explorador, selecionado; se não existir, sobe até
     *  à primeira pasta acima dele que exista. */
    override fun show(path: Path) {
        // Walks up through the parents until one exists. If none does, as with a relative path
        // whose ancestors are all missing, nothing is shown.
        val there = generateSequence(path) { it.parent }.firstOrNull(Files::exists) ?: return
        try {
            when {
                isMac -> ProcessBuilder("open", "-R", there.toString()).start()
                // Explorer takes the switch and the path as one argument, joined by the comma.
                isWindows -> ProcessBuilder("explorer.exe", "/select,$there").start()
                else -> Desktop.getDesktop().open((if (Files.isDirectory(there)) there else there.parent).toFile())
            }
        } catch (_: IOException) {
            // sem gestor de ficheiros disponível, não se mostra nada
        } catch (_: UnsupportedOperationException) {
        }
    }

    private companion object {
        /**
         * If a flavour cannot be built, it is left out of the list.
         */
        val HTML: List<DataFlavor> = listOfNotNull(
            DataFlavor.allHtmlFlavor,
            runCatching { DataFlavor("text/html;class=java.lang.String") }.getOrNull(),
            DataFlavor.fragmentHtmlFlavor,
        )
    }

    /** Põe texto simples e HTML na área de transferência de uma vez. */
    private class Formatted(private val text: String, private val html: String) : Transferable {
        /**
         * A new DataFlavor built from the same MIME string is equal to this one, so lookups by
         * equality match it.
         */
        private val flavors = arrayOf(DataFlavor("text/html;class=java.lang.String"), DataFlavor.stringFlavor)

        override fun getTransferDataFlavors(): Array<DataFlavor> = flavors

        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavors.any { it == flavor }

        override fun getTransferData(flavor: DataFlavor): Any = when (flavor) {
            // The HTML fragment is wrapped in a full document before it is handed over.
            flavors[0] -> "<html><body>$html</body></html>"
            DataFlavor.stringFlavor -> text
            else -> throw UnsupportedFlavorException(flavor)
        }
    }
}
