package com.bradania.bench.workbench

/**
 * The questions, candidate tests and notes worked out for a dataset shape and the
 * answers given so far.
 */
class TestChoice(
    val shape: TestShape,
    val answers: TestAnswers = TestAnswers(),
) {
    /** The questions asked so far. */
    val questions: List<Question>
    /** The tests on offer for the answers given. */
    val candidates: List<Candidate>
    /** Notes shown to the researcher alongside the questions. */
    val notes: List<Message>

    init {
        // The Maker runs once per choice and all three lists come from that run; with() builds a
        // new choice instead of changing this one.
        val made = Maker(shape, answers).apply { make() }
        questions = made.questions
        candidates = made.candidates
        notes = made.notes
    }

    /** A new choice over the same shape with other answers. */
    fun with(answers: TestAnswers) = TestChoice(shape, answers)
}
