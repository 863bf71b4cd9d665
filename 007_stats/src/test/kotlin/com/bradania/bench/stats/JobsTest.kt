/*
 * Checks each statistics job against reference numbers from R, or from scipy for Dunnett, on
 * classic data sets. The data sets are kept as fields, either as lists of groups or as flat values
 * with parallel labels, because those are the two input shapes the jobs take. Each test passes a
 * data set into one job and checks the fields of its result one at a time through near. A few
 * tests loosen the tolerance where the reference numbers carry fewer digits or come from a
 * numerical approximation.
 */
package com.bradania.bench.stats

import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * One test a job, each against values R 4.2 gives for a classic data set (the data sets of R's
 * `datasets` package, `survival::aml`, and the examples of R's help pages).
 */
class JobsTest {
    /**
     * Passes only when actual is non-null and differs by at most tol times the larger of 1 and the
     * absolute expected value. With the default tol, expected 1433.024256 allows a gap of about
     * 0.00143, while expected 0.0792 allows an absolute 1e-6. A null actual fails with the message
     * rather than throwing.
     */
    private fun near(expected: Double, actual: Double?, tol: Double = 1e-6) =
        assertTrue(actual != null && abs(expected - actual) <= tol * maxOf(1.0, abs(expected)), "expected $expected, got $actual")

    /**
     * The vararg already arrives as a DoubleArray, so each data set can be written as a literal
     * list.
     */
    private fun d(vararg v: Double) = v

    // sleep: extra hours of sleep under drugs 1 and 2.
    private val sleep1 = d(0.7, -1.6, -0.2, -1.2, -0.1, 3.4, 3.7, 0.8, 0.0, 2.0)
    /**
     * The two arrays pair by position, so the paired t-test treats the i-th entries as one
     * subject.
     */
    private val sleep2 = d(1.9, 0.8, 1.1, 0.1, -0.1, 4.4, 5.5, 1.6, 4.6, 3.4)

    // PlantGrowth: ctrl, trt1, trt2.
    private val plants = listOf(
        d(4.17, 5.58, 5.18, 6.11, 4.50, 4.61, 5.17, 4.53, 5.33, 5.14),
        d(4.81, 4.17, 4.41, 3.59, 5.87, 3.83, 6.03, 4.89, 4.32, 4.69),
        d(6.31, 5.12, 5.54, 5.50, 5.37, 5.29, 4.92, 6.15, 5.80, 5.26),
    )
    /**
     * Flattens the groups in ctrl, trt1, trt2 order, and plantLabels must repeat each label ten
     * times in that same order to stay aligned.
     */
    private val plantValues = plants.flatMap { it.asIterable() }.toDoubleArray()
    private val plantLabels = listOf("ctrl", "trt1", "trt2").flatMap { g -> List(10) { g } }

    @Test fun `descriptive summary`() {
        // Eight finite values plus one NaN; n is 8 and excluded is 1, so the NaN is dropped rather
        // than counted. The mean is 40/8 = 5 and the squared deviations sum to 32, so sd =
        // sqrt(32/7) ≈ 2.138 and sem = 2.138/sqrt(8) ≈ 0.756. Interpolating at position 1 + 0.25·7
        // = 2.75 gives q1 = 4.0, and at 6.25 gives q3 = 5 + 0.25·(7 − 5) = 5.5.
        val s = Descriptive.summarize(d(2.0, 4.0, 4.0, 4.0, 5.0, 5.0, 7.0, 9.0, Double.NaN))
        assertEquals(listOf(8, 1), listOf(s.n, s.excluded))
        listOf(5.0 to s.mean, 2.138089935 to s.sd, 0.755928946 to s.sem, 3.212512082 to s.ciLow, 6.787487918 to s.ciHigh,
            4.0 to s.q1, 4.5 to s.median, 5.5 to s.q3).forEach { near(it.first, it.second) }
    }

    @Test fun `student, welch and paired t-tests`() {
        // t.test(extra ~ group, sleep) with var.equal TRUE and FALSE, then paired.
        val student = TTests.student(sleep1, sleep2)
        // The Student df is 10 + 10 − 2 = 18.
        near(-1.860813467, student.statistic); near(18.0, student.df); near(0.07918671422, student.pValue)
        near(-3.363874032, student.ciLow); near(0.2038740323, student.ciHigh)
        val welch = TTests.welch(sleep1, sleep2)
        // The Welch df is fractional (17.78) because it comes from the two group variances rather
        // than from the counts alone.
        near(17.77647352, welch.df); near(0.07939414019, welch.pValue); near(-3.365483231, welch.ciLow)
        val paired = TTests.paired(sleep1, sleep2)
        near(-4.062127683, paired.statistic); near(0.002832890197, paired.pValue)
        // The estimate −1.58 is the mean of sleep1 − sleep2 (the differences sum to −15.8 over 10
        // pairs), so the argument order sets its sign.
        near(-1.58, paired.estimate); near(-2.459885763, paired.ciLow); near(-0.7001142367, paired.ciHigh)
    }

    @Test fun `mann-whitney and wilcoxon signed rank`() {
        // The examples of R's wilcox.test help page.
        val mw = RankTests.mannWhitney(d(0.80, 0.83, 1.89, 1.04, 1.45, 1.38, 1.91, 1.64, 0.73, 1.46), d(1.15, 0.88, 0.90, 0.74, 1.21))
        // W counts pairs where the first sample's value exceeds the second's, out of 10·5 = 50
        // possible pairs.
        near(35.0, mw.w); near(0.2544122544, mw.pValue)
        val sr = RankTests.wilcoxonSignedRank(d(1.83, 0.50, 1.62, 2.48, 1.68, 1.88, 1.55, 3.06, 1.30),
            d(0.878, 0.647, 0.598, 2.05, 1.06, 1.29, 1.06, 3.14, 1.29))
        // V can be at most 9·10/2 = 45. The p-value 0.0390625 equals 20/512, a multiple of 2^-9,
        // as an exact distribution over nine signs gives.
        near(40.0, sr.v); near(0.0390625, sr.pValue)
    }

    @Test fun `one-way and welch anova`() {
        val a = OneWay.anova(plants)
        // df 2 and 27 come from 3 groups and 30 values. F = (3.76634/2)/(10.49209/27) ≈
        // 1.883/0.3886 ≈ 4.846.
        near(4.846087862, a.statistic, 1e-5); assertEquals(2 to 27, a.df1 to a.df2); near(0.01590995, a.pValue, 1e-5)
        near(3.76634, a.ssBetween, 1e-5); near(10.49209, a.ssWithin, 1e-5)
        val w = OneWay.welch(plants)
        near(5.180972408, w.statistic); near(17.12841862, w.df2); near(0.01739282149, w.pValue)
    }

    @Test fun `tukey, dunnett and pairwise t with holm`() {
        // TukeyHSD(aov(weight ~ group, PlantGrowth)): trt1-ctrl, trt2-ctrl, trt2-trt1.
        val tukey = Tukey.hsd(plants)
        assertEquals("tukey", tukey.method)
        // The zip requires the comparisons in trt1-ctrl, trt2-ctrl, trt2-trt1 order. Each diff is
        // the later group's mean minus the earlier's, for example 4.661 − 5.032 = −0.371.
        tukey.comparisons.zip(listOf(-0.371 to 0.3908711442, 0.494 to 0.1979959913, 0.865 to 0.0120064240)).forEach { (c, r) ->
            near(r.first, c.diff); near(r.second, c.pAdjusted, 1e-4)
        }
        near(-1.0622160514, tukey.comparisons[0].lower, 1e-4); near(1.5562160514, tukey.comparisons[2].upper, 1e-4)
        // scipy.stats.dunnett(trt1, trt2, control=ctrl).
        val dunnett = Dunnett.test(plantValues, plantLabels, "ctrl")
        assertEquals(listOf("trt1", "trt2"), dunnett.comparisons.map { it.group })
        // Dunnett p-values and intervals rest on a multivariate t integral, hence the 1e-3
        // tolerance.
        near(-1.3307908, dunnett.comparisons[0].t); near(0.32273, dunnett.comparisons[0].p, 1e-3)
        near(0.15346, dunnett.comparisons[1].p, 1e-3); near(-1.02174218, dunnett.comparisons[0].ciLow, 1e-3)
        // pairwise.t.test(weight, group, p.adjust = "holm").
        val pairwise = Pairwise.tTests(plants)
        // Under Holm, the smallest raw p is tripled, the next doubled and the largest kept. The
        // trt2-trt1 value 0.01338 is therefore about 3 × 0.00446.
        pairwise.comparisons.zip(listOf(0.1943878801, 0.1753633501, 0.01337770781)).forEach { (c, p) -> near(p, c.pAdjusted) }
    }

    @Test fun `kruskal-wallis and dunn with holm`() {
        val kw = KruskalWallis.test(plantValues, plantLabels)
        // df is 3 groups − 1 = 2.
        near(7.988228749, kw.statistic); assertEquals(2, kw.df); near(0.01842375573, kw.pValue)
        // Dunn's z on the mean ranks with the tie correction, holm-adjusted by R's p.adjust.
        val dunn = Dunn.test(plantValues, plantLabels, DunnAdjustment.Holm)
        // Dunn's z is the earlier group minus the later one, opposite to Tukey's diff: ctrl − trt1
        // is positive, while ctrl − trt2 and trt1 − trt2 are negative.
        dunn.comparisons.zip(listOf(1.117725454 to 0.2636842679, -1.689289607 to 0.1823278881, -2.807015062 to 0.01500087111))
            .forEach { (c, r) -> near(r.first, c.z); near(r.second, c.pAdjusted) }
    }

    // warpbreaks without rows 1, 2, 3, 20 and 40, so the cells are unbalanced.
    private val breaks = listOf(
        "A" to "L" to d(25.0, 70.0, 52.0, 51.0, 26.0, 67.0), "A" to "M" to d(18.0, 21.0, 29.0, 17.0, 12.0, 18.0, 35.0, 30.0, 36.0),
        "A" to "H" to d(36.0, 24.0, 18.0, 10.0, 43.0, 28.0, 15.0, 26.0), "B" to "L" to d(27.0, 14.0, 29.0, 19.0, 29.0, 31.0, 41.0, 20.0, 44.0),
        "B" to "M" to d(42.0, 26.0, 19.0, 39.0, 28.0, 21.0, 39.0, 29.0), "B" to "H" to d(20.0, 21.0, 24.0, 17.0, 13.0, 15.0, 15.0, 16.0, 28.0),
    )
    /**
     * This gives 49 values in cell order, with wool and tension as label lists aligned to them by
     * position.
     */
    private val bValues = breaks.flatMap { it.second.asIterable() }.toDoubleArray()
    private val wool = breaks.flatMap { (cell, v) -> List(v.size) { cell.first } }
    private val tension = breaks.flatMap { (cell, v) -> List(v.size) { cell.second } }

    @Test fun `two-way anova of types I, II and III`() {
        // anova(), car::Anova(type = 2) and car::Anova(type = 3) of lm(breaks ~ wool * tension) with contr.sum.
        val expected = mapOf(
            TwoWayAnova.SumOfSquares.TypeI to listOf(320.3910, 1845.4204, 0.0977545, 0.0009269),
            TwoWayAnova.SumOfSquares.TypeII to listOf(433.6945, 1845.4204, 0.0553781, 0.0009269),
            TwoWayAnova.SumOfSquares.TypeIII to listOf(540.021, 2168.657, 0.03341716, 0.00033428),
        )
        for ((type, e) in expected) {
            // All three types must agree on the interaction, residual and cell counts; only the A
            // and B rows differ.
            val r = TwoWayAnova.test(bValues, wool, tension, type, interaction = true)
            assertEquals(type.id, r.method)
            near(e[0], r.a.sumSq, 1e-6); near(e[1], r.b.sumSq, 1e-6); near(e[2], r.a.p, 1e-4); near(e[3], r.b.p, 1e-4)
            // F = (1382.6821/2)/(4808.4861/43) ≈ 691.34/111.83 ≈ 6.18.
            near(1382.6821, r.interaction!!.sumSq, 1e-6); near(6.18233, r.interaction!!.f, 1e-5)
            // The residual df is 49 values − 6 cells = 43.
            assertEquals(listOf(1, 2, 2, 43), listOf(r.a.df, r.b.df, r.interaction!!.df, r.residualDf))
            near(4808.4861, r.residualSumSq, 1e-6)
            // Rows are wool A and B, columns are tension L, M and H in first-seen order; the
            // removed rows leave counts 6, 9, 8 and 9, 8, 9.
            assertEquals(listOf(listOf(6, 9, 8), listOf(9, 8, 9)), r.cellCounts)
        }
        // Without the interaction: car::Anova(lm(breaks ~ wool + tension), type = 2).
        val main = TwoWayAnova.test(bValues, wool, tension, TwoWayAnova.SumOfSquares.TypeII, interaction = false)
        assertNull(main.interaction)
        // Without the interaction, the residual df is 49 − 1 − 1 − 2 = 45.
        near(3.15227, main.a.f, 1e-5); near(0.0028234, main.b.p, 1e-4); assertEquals(45, main.residualDf)
    }

    @Test fun `two-way comparisons within each level`() {
        // Tukey among the tensions within wool A, on the full table's residual (ptukey/qtukey in R).
        val r = TwoWayComparisons.within(bValues, wool, tension, TwoWayComparisons.Scope.WithinA,
            method = TwoWayComparisons.Method.Tukey)
        // The mse is the full table's 4808.4861/43 ≈ 111.825, not a residual from wool A alone.
        assertEquals(43, r.df); near(111.825257, r.mse)
        val a = r.families.first { it.within == "A" }.comparisons
        assertEquals(listOf(CellRef("A", "L"), CellRef("A", "M")), listOf(a[0].first, a[0].second))
        // Cell means are A-L 291/6 = 48.5, A-M 216/9 = 24 and A-H 200/8 = 25. Each diff is first
        // minus second: 24.5, 23.5 and −1.0.
        a.zip(listOf(24.5 to 0.0002066845693, 23.5 to 0.0004957043495, -1.0 to 0.979346984)).forEach { (c, e) ->
            near(e.first, c.diff); near(e.second, c.pAdjusted, 1e-4)
        }
        near(10.97095368, a[0].ciLow, 1e-4)
    }

    @Test fun `pearson and spearman`() {
        // cor.test examples (Hollander & Wolfe).
        val x = d(44.4, 45.9, 41.9, 53.3, 44.7, 44.1, 50.7, 45.2, 60.1)
        val y = d(2.6, 3.1, 2.5, 5.0, 3.6, 4.0, 5.2, 2.8, 3.8)
        val p = Correlation.pearson(x, y)
        // With n − 2 = 7, t = r·sqrt(7)/sqrt(1 − r²) ≈ 0.5712·2.6458/0.8208 ≈ 1.841.
        near(0.5711815576, p.r); near(1.841082638, p.t); near(0.1081730543, p.pValue)
        near(-0.149742633, p.ciLow); near(0.8955794618, p.ciHigh)
        val s = Correlation.spearman(x, y)
        // rho = 1 − 6S/(n(n² − 1)) = 1 − 288/720 = 0.6.
        near(0.6, s.rho); near(48.0, s.s); near(0.09679783951, s.pValue)
    }

    // women: height and weight.
    private val height = DoubleArray(15) { 58.0 + it }
    private val weight = d(115.0, 117.0, 120.0, 123.0, 126.0, 129.0, 132.0, 135.0, 139.0, 142.0, 146.0, 150.0, 154.0, 159.0, 164.0)

    @Test fun `linear fit with bands`() {
        val fit = LinearRegression.fit(height, weight)
        near(-87.51666667, fit.intercept.estimate); near(0.09113649547, fit.slope.se); near(3.253111572, fit.slope.ciLow)
        // F equals the slope's t squared; with slope 3.45, t = 3.45/0.09114 ≈ 37.86, and 37.86² ≈
        // 1433.
        near(0.9910098327, fit.rSquared); near(1433.024256, fit.f); near(1.525005254, fit.sigma)
        // The fit at 60 is −87.51667 + 3.45·60 = 119.4833. The prediction band must be wider than
        // the confidence band because it adds sigma for a new observation.
        val band = LinearRegression.bands(fit, d(60.0))[0]
        listOf(119.4833333 to band.fit, 118.1822797 to band.confLow, 120.784387 to band.confHigh,
            115.9411651 to band.predLow, 123.0255015 to band.predHigh).forEach { near(it.first, it.second) }
    }

    @Test fun `linear fit through the origin with bands`() {
        val fit = LinearRegression.throughOrigin(height, weight)
        // Without an intercept, R's R squared is taken against the uncentred sum of squares, so it
        // exceeds the fit with intercept (0.998 against 0.991).
        near(2.109512214, fit.slope.estimate); near(0.0245152369, fit.slope.se); near(0.9981128094, fit.rSquared)
        near(7404.434571, fit.f); near(6.185180181, fit.sigma)
        // The fit at 70 is 2.109512214·70 ≈ 147.666.
        val band = LinearRegression.bands(fit, d(70.0))[0]
        listOf(147.665855 to band.fit, 143.9852582 to band.confLow, 151.3464518 to band.confHigh,
            133.8988406 to band.predLow, 161.4328694 to band.predHigh).forEach { near(it.first, it.second) }
    }

    @Test fun `four-parameter dose-response with the ec50 interval`() {
        // DNase run 1, nls(density ~ SSfpl(log(conc), A, B, xmid, scal)): e = exp(xmid), b = -1/scal;
        // the profile interval is exp(confint(fit, "xmid")).
        val conc = d(0.048828125, 0.1953125, 0.390625, 0.78125, 1.5625, 3.125, 6.25, 12.5).flatMap { listOf(it, it) }.toDoubleArray()
        val density = d(0.017, 0.018, 0.121, 0.124, 0.206, 0.215, 0.377, 0.374, 0.614, 0.609, 1.019, 1.001, 1.334, 1.364, 1.730, 1.710)
        val r = DoseResponse.fit(conc, density)
        // Since c is near zero, near's 1e-4 tolerance acts as an absolute bound there.
        near(4.514990412, r.e.estimate, 1e-5); near(2.377239021, r.d.estimate, 1e-5); near(-0.007897193675, r.c.estimate, 1e-4)
        near(-1 / 1.062578718, r.b.estimate, 1e-5); near(0.0198058387, r.sigma, 1e-5)
        near(3.718681902, r.eInterval.low, 1e-3); near(5.950881791, r.eInterval.high, 1e-3)
        // The profile interval is asymmetric around 4.515 (−0.80, +1.44). The Wald one is
        // symmetric on the log scale: ln 4.515 ≈ 1.5074 ± 0.2224 gives 3.615 and 5.640.
        near(3.614632405, r.eWald.low, 1e-5); near(5.639615909, r.eWald.high, 1e-5)
    }

    // survival::aml: weeks to relapse under maintained and non-maintained chemotherapy.
    private val amlTime = d(9.0, 13.0, 13.0, 18.0, 23.0, 28.0, 31.0, 34.0, 45.0, 48.0, 161.0,
        5.0, 5.0, 8.0, 8.0, 12.0, 16.0, 23.0, 27.0, 30.0, 33.0, 43.0, 45.0)
    /**
     * Status 1 marks a relapse and 0 a censored time, aligned by position with amlTime.
     */
    private val amlStatus = d(1.0, 1.0, 0.0, 1.0, 1.0, 0.0, 1.0, 1.0, 0.0, 1.0, 0.0,
        1.0, 1.0, 1.0, 1.0, 1.0, 0.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0)
    private val amlGroup = List(11) { "Maintained" } + List(12) { "Nonmaintained" }

    @Test fun `kaplan-meier and log-rank`() {
        // survfit(Surv(time, status) ~ x, aml) with its default log interval; survdiff for the log-rank test.
        val km = Survival.kaplanMeier(amlTime, amlStatus, amlGroup)
        val maintained = km.curves.first { it.group == "Maintained" }
        val at23 = maintained.steps.first { it.time == 23.0 }
        assertEquals(7, at23.nRisk)
        // Product-limit: 10/11 at 9, ×9/10 at 13, the censored 13 leaves, ×7/8 at 18, then ×6/7 at
        // 23 gives 0.6136. Seven are at risk at 23: times 23, 28, 31, 34, 45, 48 and 161.
        near(0.613636, at23.surv, 1e-5); near(0.3768671, at23.lower, 1e-5); near(0.999158, at23.upper, 1e-5)
        // Time 28 is censored. At 31, five are at risk, so 0.6136·4/5 ≈ 0.491 is the first value
        // below 0.5, which makes 31 the median.
        near(31.0, maintained.median)
        val lr = Survival.logRank(amlTime, amlStatus, amlGroup)
        // df is 2 groups − 1.
        near(3.396388699, lr.chiSquared); assertEquals(1, lr.df); near(0.06533932204, lr.pValue)
        near(10.68933599, lr.groups.first { it.group == "Maintained" }.expected)
    }
}
