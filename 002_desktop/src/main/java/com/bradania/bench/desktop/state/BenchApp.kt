package com.bradania.bench.desktop.state

import com.bradania.bench.scripts.Scripts
import com.bradania.bench.desktop.services.BenchFamilyFiles
import com.bradania.bench.desktop.services.Services
import com.bradania.bench.desktop.texts.AppLanguage
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.figures.FontSource
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.records.DataFileKind
import com.bradania.bench.records.RecordException
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.workbench.Entitlement
import com.bradania.bench.workbench.ExportLedger
import com.bradania.bench.workbench.Workbench
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app. It opens a study, starts a new one, and keeps the list of recent
 * ones.
 */
class BenchApp(
  val platform: Platform,
  private val version: String,
  private val scope: CoroutineScope,
  private val files: CoroutineDispatcher,
  private val drawing: CoroutineDispatcher,
  private val fonts: FontSource = FontSource.machine,
  /** The scope an open study's workbench does its work in. */
  private val work: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
  private val entitlement: Entitlement = object : Entitlement { override val isPro = false },
  /** The outside services; all of them off unless given. */
  val services: Services = Services.off(),
) {
  val store = SettingsStore(platform.appFolder.resolve("settings.json"))

  /** The machine's id. */
  private val device = Device.id(platform.appFolder)

  private val unsaved = UnsavedStore(platform.appFolder.resolve("unsaved"))

  /** The shared library, reading the family's folder when there is one. */
  val share =
    ReaderShare(
      files = services.family?.folder?.let { BenchFamilyFiles(it) },
      store = store,
      scope = scope,
      io = files,
      device = device,
      now = platform::now,
      isPro = { isPro },
      signals = services.signals,
      studies = {
        // The open study first, then the recent ones.
        listOfNotNull(getStudy()?.folder?.root) + store.settings.value.recent.map { Path.of(it.path) }
      },
      open = { getStudy() },
    )

  private val state = MutableStateFlow<Place>(Place.Start())

  /** Where the app is. */
  val place: StateFlow<Place> = state

  private val settingsOpen = MutableStateFlow(false)

  /** Whether settings is open over the home screen. */
  val showsSettings: StateFlow<Boolean> = settingsOpen

  /**
   * Counts the presses of Find. It is a number and not a flag, so pressing
   * twice in a row is still seen twice.
   */
  private val finding = MutableStateFlow(0)

  /** How many times Find has been pressed. */
  val findAsked: StateFlow<Int> = finding

  /** Asks for the search field to have the cursor. */
  fun find() {
    // Pressing Find adds one to the count, so each press changes the value.
    finding.update { it + 1 }
  }

  /** The open study, if one is open. */
  fun getStudy(): Study? = (state.value as? Place.Open)?.study

  /** The scene behind the example cards on the home screen, once it is drawn. */
  private val sample = MutableStateFlow<Scene?>(null)

  /** The example figure, to be looked at and not saved. Null until [wantSampleFigure]. */
  val sampleFigure: StateFlow<Scene?> = sample

  /** Starts drawing the example, so a card can show it. Nothing is saved. */
  fun wantSampleFigure() {
    // Once a scene is drawn, later calls keep it.
    if (sample.value != null) return
    scope.launch { sample.value = withContext(drawing) { SampleFigure.scene() } }
  }

  /** Whether Pro is on. */
  val isPro: Boolean get() = entitlement.isPro

  /**
   * Starts the services, then opens [asked], or else reopens the last study
   * when the settings say to.
   */
  suspend fun start(asked: Path? = null) {
    services.start()
    // Looking around runs on IO without being awaited, so start does not wait on the network.
    scope.launch(Dispatchers.IO) { services.lookAround() }
    share.start()
    // The first recent study is reopened only when the settings ask for it. A path given by the
    // caller wins over it.
    val last = store.settings.value.takeIf { it.reopen }?.recent?.firstOrNull()?.path?.let { Path.of(it) }
    (asked ?: last)?.let { open(it) }
  }

  /** Lets the user choose a folder, then opens it. */
  suspend fun chooseAndOpen() {
    val texts = texts()
    val current = getStudy()?.folder?.root?.parent ?: store.settings.value.recent.firstOrNull()?.let { Path.of(it.path).parent }
    // The dialog starts beside the open or most recent study, or in the usual place when that
    // folder no longer exists.
    val chosen = platform.chooseFolder(texts.openDialogTitle, current.takeIf { it != null && Files.exists(it) } ?: platform.usualPlace)
    chosen?.let { open(it) }
  }

  /** Opens the study at [path], or says why not. */
  suspend fun open(path: Path) {
    // The folder is looked up on the files dispatcher. A failure leaves any open study and shows
    // the start screen with the problem.
    val (folder, problem) = withContext(files) { find(path) }
    if (folder != null) return open(folder)
    leaveStudy()
    state.value = Place.Start(problem)
  }

  // Returns a folder or a problem, never both. A missing path is Missing, an unreadable directory
  // is CannotRead, and anything else that is not a study is NoStudy.
  private fun find(path: Path): Pair<ResearchFolder?, OpenProblem?> {
    fun problem(kind: OpenProblem.Kind): Pair<ResearchFolder?, OpenProblem?> = null to OpenProblem(kind, path)
    return try {
      if (!Files.exists(path)) return problem(OpenProblem.Kind.Missing)
      val folder =
        ResearchFolder.find(path)
          ?: return if (Files.isDirectory(path) && !Files.isReadable(path)) problem(OpenProblem.Kind.CannotRead)
          else problem(OpenProblem.Kind.NoStudy)
      // Reads the info here, so a disk error surfaces as a problem.
      folder.info
      folder to null
    } catch (e: Exception) {
      // Only disk errors become a CannotRead problem. Any other exception reaches the caller.
      if (!e.isOfTheDisk()) throw e
      problem(OpenProblem.Kind.CannotRead)
    }
  }

  private suspend fun open(folder: ResearchFolder) {
    // The study that was open leaves before the new workbench is built, so two studies are never
    // open at once.
    leaveStudy()
    val texts = texts()
    val bench =
      Workbench(
        folder = folder,
        version = version,
        device = device,
        exports = ExportLedger(platform.appFolder.resolve("exports.json")),
        entitlement = entitlement,
        fonts = fonts,
        work = work,
        now = platform::now,
        locale = texts.locale,
        scripts = Scripts,
      )
    val study =
      Study(
        folder,
        bench,
        device,
        version,
        fonts,
        unsaved,
        scope,
        files,
        drawing,
        platform::now,
        texts.locale,
        services.signals,
        share::bound,
        share::changed,
      )
    // The study is refreshed and its first page opened before it becomes the open place, so the
    // screen never shows it empty.
    study.refresh()
    study.openFirst()
    // This records the study at the head of the recent list, which start() later reopens.
    store.opened(folder.root, study.view.value.title)
    state.value = Place.Open(study)
    // Watched only once the study is the open one.
    study.watch()
  }

  /** Makes a study of the folder at [path] and opens it. */
  suspend fun makeStudyOf(path: Path) {
    val made =
      withContext(files) {
        try {
          ResearchFolder.create(path, path.name, folderLanguage())
        } catch (e: Exception) {
          // Disk and record errors end as null, shown as CannotWrite for the path. Other errors
          // are thrown.
          if (!e.isOfTheDisk() && e !is RecordException) throw e
          null
        }
      }
    if (made == null) {
      state.value = Place.Start(OpenProblem(OpenProblem.Kind.CannotWrite, path))
      return
    }
    open(made)
    services.signals.studyCreated("folder")
  }

  /** Removes a study from the recent list, and never touches its files. */
  fun forget(path: Path) {
    store.forget(path.toString())
    state.value = Place.Start()
  }

  /** The language a new study's first words are written in. */
  private fun folderLanguage(): String = texts().language.id.takeIf { it in NewStudyForm.languages } ?: "en"

  /** Starts making a new study. */
  fun beginStudy() {
    // A second press keeps the form already shown, so its `from` still points back to the place
    // before it.
    if (state.value is Place.NewStudy) return
    state.value =
      Place.NewStudy(
        NewStudyForm(platform.usualPlace, folderLanguage()),
        from = state.value,
      )
  }

  /** Leaves making a study as it was. */
  fun back() {
    val place = state.value
    // This does nothing outside the new-study form.
    if (place is Place.NewStudy) state.value = place.from
  }

  /** Opens a folder choice, for where a study goes. */
  suspend fun choosePlace(form: NewStudyForm) {
    val texts = texts()
    val chosen = platform.chooseFolder(texts.newStudyPlaceDialog, form.view.value.place) ?: return
    form.place(chosen)
  }

  /**
   * Starts making an example study, in Japanese when the interface is in
   * Japanese and in English otherwise.
   */
  fun beginSample() {
    val texts = texts()
    state.value =
      Place.NewStudy(
        NewStudyForm(
          platform.usualPlace,
          title = texts.sampleFolder,
          language = if (texts.language == AppLanguage.JA) "ja" else "en",
          isSample = true,
        ),
        from = state.value,
      )
  }

  /**
   * Creates the folder, opens it, and lands where the kind of study asked for
   * lands: an example is drawn, an empty one is ready to take a record.
   */
  suspend fun create(form: NewStudyForm) {
    // When the form makes no folder, nothing changes and the form stays on screen.
    val folder = withContext(files) { form.create() } ?: return
    open(folder)
    services.signals.studyCreated(if (form.isSample) "sample" else "new")
    val study = getStudy()
    if (form.isSample) {
      study?.drawAll()
    } else {
      study?.newRecord()
    }
  }

  /**
   * Makes a new study in the usual place, named after today, opens it and
   * starts a first figure. Returns the study, or null when it could not be
   * made.
   */
  suspend fun figureFirst(): Study? {
    val texts = texts()
    val place = platform.usualPlace
    val folder =
      withContext(files) {
        try {
          val date = platform.now().toLocalDate().toString()
          // The date-based name is turned into a name that no entry in the usual place already
          // has.
          val name = Names.free(Names.of(texts.ui("figureFirstFolder", "date" to date))) { Files.exists(place.resolve(it)) }
          ResearchFolder.create(place.resolve(name), null, folderLanguage())
        } catch (e: Exception) {
          if (!e.isOfTheDisk() && e !is RecordException) throw e
          null
        }
      }
    if (folder == null) {
      state.value = Place.Start(OpenProblem(OpenProblem.Kind.CannotWrite, place))
      return null
    }
    open(folder)
    services.signals.studyCreated("figureFirst")
    val study = getStudy() ?: return getStudy()
    study.newFigure()
    return getStudy()
  }

  /**
   * Opens a study dropped on the application, or turns a dropped table into a
   * record of whichever study is on screen. With no study open, a new one is
   * made to take it.
   */
  suspend fun drop(paths: List<Path>) {
    // A folder is opened only when no table came with it.
    val folder = paths.firstOrNull { it.isDirectory() }
    // A folder is opened only when no table came with it. Otherwise the table wins.
    if (folder != null && paths.none { it.isTable() }) {
      open(folder)
      return
    }
    val table = paths.firstOrNull { it.isTable() } ?: return
    // With no study open, one is made first. If that fails, the drop is ignored.
    val study = getStudy() ?: figureFirst() ?: return
    // The table goes into the record on screen, if there is one.
    val onto =
      (study.page.value as? Page.Record)?.desk?.view?.value?.record?.file
        ?: (study.page.value as? Page.NewFigure)?.record
    study.importFile(table, onto)
  }

  // The text after the last dot is compared in lower case, so "Data.CSV" gives "csv". A name
  // without a dot gives "".
  private fun Path.isTable(): Boolean = isRegularFile() && DataFileKind.of(name) != null

  /** Looks for changes now, rather than soon. */
  fun lookNow() {
    getStudy()?.lookNow()
    share.lookNow()
    scope.launch(Dispatchers.IO) { services.lookAround() }
  }

  /** Leaves the open study, stops reopening it at start, and returns to the start. */
  suspend fun closeStudy() {
    leaveStudy()
    // Turning off reopen stops start() from opening this study again.
    store.change { it.copy(reopen = false) }
    state.value = Place.Start()
  }

  /** Leaves the open study, also when it waits behind the new-study form. */
  private suspend fun leaveStudy() {
    val now = state.value
    // A study waiting behind the new-study form counts as open, so it is left too.
    val open = now as? Place.Open ?: (now as? Place.NewStudy)?.from as? Place.Open
    open?.study?.leave()
  }

  /** Leaves the open study before the app closes. */
  suspend fun quit() {
    leaveStudy()
  }

  /** Shows or hides settings. */
  fun showSettings(show: Boolean) {
    settingsOpen.value = show
  }

  /** Our own interface text, in the chosen language or the best the platform allows. */
  fun texts(settings: Settings = store.settings.value): Texts {
    // A language set in settings wins. Otherwise the best of the platform's languages with ready
    // texts is used.
    val chosen = settings.language?.let(AppLanguage::of) ?: AppLanguage.resolve(platform.languages, Texts.ready)
    return Texts.of(chosen, platform.languages)
  }

  /** Runs [what] in the app's scope, so it outlives the caller. */
  fun act(what: suspend () -> Unit) {
    // The work runs in the app's scope, so it is not cancelled when the caller goes away.
    scope.launch { what() }
  }
}
