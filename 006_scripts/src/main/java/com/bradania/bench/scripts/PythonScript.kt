package com.bradania.bench.scripts

import kotlin.collections.LinkedHashSet

/** Writes the Python script for a [Page]. */
class PythonScript(private val page: Page) {

  private val py = PythonSyntax
  private val code = Code(py)
  /**
   * These are the names of the HELPERS entries in use. Because this is a set, a helper asked for
   * twice is still held once, and its place is where it was first added.
   */
  private val helpers = LinkedHashSet<String>()
  /**
   * These are the import lines the chosen helpers need, each kept once in the order it was first
   * added. Several helpers list the same line: p_dunnett, rank_sum_test and kaplan_meier all carry
   * "from scipy import stats", and the set holds it a single time.
   */
  private val imports = LinkedHashSet<String>()

  /**
   * These values are built once for the class, not once for each script. BRACKET_IN is spliced
   * into the text of the bracket function at that time. There a bracket of height 1 stands 0.155 -
   * 0.09 = 0.065 inch above the top of the axes, and one of height 2 stands 0.22 inch, so each
   * step is 0.155 inch higher. HELPERS is a linkedMapOf, so it iterates in the order the functions
   * are written here.
   */
  private companion object {
    const val NOTE_AT = 60

    /** How far apart, in inches, brackets stand one above another. */
    const val BRACKET_IN = 0.155

    /** Sans-serif fonts with CJK glyphs. */
    val CJK_FONTS = listOf(
      "Arial Unicode MS",
      "Hiragino Sans",
      "Yu Gothic",
      "Microsoft YaHei",
      "Malgun Gothic",
      "Noto Sans CJK JP",
    )

    // The leading U+0001 is a control character that ordinary Python text does not contain. This
    // key therefore cannot equal any name in HELPERS or any line listed in IMPORTS_OF.
    const val IMPORTS = "\u0001imports"

    /** The imports each helper needs. */
    val IMPORTS_OF = mapOf(
      "edge" to listOf("from matplotlib.colors import to_rgb"),
      "p_dunnett" to listOf("from scipy import stats", "from scipy.integrate import quad"),
      "q_dunnett" to listOf("from scipy import stats", "from scipy.optimize import brentq"),
      "solve_outwards" to listOf("from scipy.optimize import brentq"),
      "rank_sum_test" to listOf("from scipy import stats"),
      "signed_rank_test" to listOf("from scipy import stats"),
      "p_spearman" to listOf("import itertools", "from scipy import stats"),
      "kaplan_meier" to listOf("from scipy import stats"),
    )

    /** The Python functions the script may call, each by its name. */
    val HELPERS: Map<String, String> = linkedMapOf(
      "spread" to """
                def spread(ax, y, size, room=0.45):
                    ${"\"\"\""}Where the points of a column stand: side by side when they would cover one another, each as near to the middle as there
                    is room. `size` is a symbol's, in inches; `room` is how far from the middle the column goes.${"\"\"\""}
                    up = ax.transData.transform(np.column_stack([np.zeros(len(y)), y]))[:, 1] / ax.figure.dpi
                    x, order = np.zeros(len(y)), np.argsort(up, kind="stable")
                    for k, i in enumerate(order):
                        near = [j for j in order[:k] if up[i] - up[j] < size]
                        reach = np.sqrt(size**2 - (up[i] - up[near]) ** 2)
                        spots = np.r_[0, x[near] + reach, x[near] - reach]
                        x[i] = min((s for s in spots if np.all(abs(s - x[near]) > 0.999 * reach)), key=abs)
                    for run in np.split(order, np.flatnonzero(np.diff(up[order]) >= size) + 1):   # points that touch are one run
                        x[run] -= (x[run].min() + x[run].max()) / 2
                    x *= np.diff(ax.get_xlim())[0] / (ax.bbox.width / ax.figure.dpi)
                    return x * min(1, room / max(abs(x).max(), room))
            """,
      /** The edge of a symbol: a darker shade of its colour. */
      "edge" to """
                def edge(color):
                    ${"\"\"\""}The edge of a symbol: a darker shade of its colour.${"\"\"\""}
                    return tuple(0.6 * part for part in to_rgb(color))
            """,
      "error_bar" to """
                def error_bar(ax, x, low, high, cap, **how):
                    ax.vlines(x, low, high, zorder=4, **how)
                    for end in low, high:
                        ax.hlines(end, x - cap, x + cap, zorder=4, **how)
            """,
      "violin" to """
                def violin(y, widest):
                    ${"\"\"\""}A Gaussian kernel density with Silverman's bandwidth, from the lowest to the highest value.${"\"\"\""}
                    q1, q3 = np.percentile(y, [25, 75])
                    spread = min(y.std(ddof=1), (q3 - q1) / 1.34) or y.std(ddof=1)
                    bandwidth = 0.9 * spread * len(y) ** -0.2
                    at = np.linspace(y.min(), y.max(), 201)
                    density = np.exp(-(((at[:, None] - y) / bandwidth) ** 2) / 2).sum(axis=1)
                    return at, widest * density / density.max()
            """,
      "p_label" to """
                def p_label(p):
                    ${"\"\"\""}A P value as it stands in the figure: two digits, a power of ten below 0.0001, and never 1.${"\"\"\""}
                    if p < 2.2e-308:
                        return "${'$'}P${'$'} < 0.0001"
                    digits, power = f"{p:.1e}".split("e")
                    if int(power) == 0:
                        return "${'$'}P${'$'} > 0.99"
                    return f"${'$'}P${'$'} = {p:#.2g}" if int(power) >= -4 else f"${'$'}P${'$'} = {digits} × 10${'$'}^{{{int(power)}}}${'$'}"
            """,
      "stars" to """
                def stars(p):
                    return "****" if p < 0.0001 else "***" if p < 0.001 else "**" if p < 0.01 else "*" if p < 0.05 else "ns"
            """,
      "r_label" to """
                def r_label(r):
                    ${"\"\"\""}A correlation has two decimals, and more when it would look perfect and is not.${"\"\"\""}
                    digits = 2
                    while abs(r) < 1 and round(abs(r), digits) == 1 and digits < 15:
                        digits += 1
                    return f"{r:.{digits}f}".replace("-", "−")
            """,
      "three_digits" to """
                def three_digits(x):
                    return np.format_float_positional(x, precision=3, unique=False, fractional=False, trim="k").removesuffix(".")
            """,
      /** A comparison above the plot: a bracket from one column to another, the higher the larger `height` is. */
      "bracket" to """
                def bracket(ax, left, right, height, label, lw):
                    ${"\"\"\""}A comparison above the plot: a bracket from one column to another, the higher the larger `height` is.${"\"\"\""}
                    inch = ax.figure.dpi / ax.bbox.height
                    y = 1 + (${BRACKET_IN} * height - 0.09) * inch
                    above = dict(transform=ax.get_xaxis_transform(), clip_on=False)
                    ax.plot(np.array([left, left, right, right]) + [0.03, 0.03, -0.03, -0.03], [y - 0.03 * inch, y, y, y - 0.03 * inch], color="black", lw=lw, **above)
                    ax.text((left + right) / 2, y, label, ha="center", va="bottom", **above)
            """,
      /** Dunnett's P value: the chance that the largest of several |t|, all against the same control, reaches `t` when there is no
      difference at all. Any two of these t have the correlation share[i] * share[j], because they have the control in common;
      given the control's part z and the residual SD s they are independent, and the rest is summed over z and s.
      scipy.stats.dunnett estimates the same probability with random numbers, so its result varies from run to run. */
      "p_dunnett" to """
                def p_dunnett(t, share, df):
                    ${"\"\"\""}Dunnett's P value: the chance that the largest of several |t|, all against the same control, reaches `t` when there is no
                    difference at all. Any two of these t have the correlation share[i] * share[j], because they have the control in common;
                    given the control's part z and the residual SD s they are independent, and the rest is summed over z and s.
                    scipy.stats.dunnett estimates the same probability with random numbers, so its result varies from run to run.${"\"\"\""}
                    z = np.linspace(-8, 8, 801)
                    a = np.asarray(share)[:, None]
                    rest = np.sqrt(1 - a**2)

                    def given_sd(s):
                        outside = stats.norm.cdf((-t * s - a * z) / rest) + stats.norm.cdf((-t * s + a * z) / rest)
                        none_outside = np.log1p(-np.minimum(outside, 1 - 1e-16)).sum(axis=0)
                        return (stats.norm.pdf(z) * -np.expm1(none_outside)).sum() * (z[1] - z[0])

                    ends = np.sqrt([stats.chi2.ppf(1e-12, df) / df, stats.chi2.isf(1e-12, df) / df])
                    return quad(lambda s: given_sd(s) * 2 * df * s * stats.chi2.pdf(df * s**2, df), *ends, epsabs=0, epsrel=1e-9, limit=500)[0]
            """,
      "q_dunnett" to """
                def q_dunnett(alpha, share, df):
                    ${"\"\"\""}The |t| that has the P value `alpha`.${"\"\"\""}
                    if len(share) == 1:
                        return stats.t.isf(alpha / 2, df)
                    return brentq(lambda t: p_dunnett(t, share, df) - alpha, stats.t.isf(alpha / 2, df), stats.t.isf(alpha / 2 / len(share), df))
            """,
      "rank_sum_test" to """
                def rank_sum_test(x, y, alternative):
                    ${"\"\"\""}The Mann-Whitney test when values are tied. The exact P value comes from counting in how many ways each rank sum can arise
                    when the ranks at hand (tied values share theirs) are dealt out at random. scipy's exact method is for values without
                    ties, and its approximate one gives another P value.${"\"\"\""}
                    ranks = np.rint(2 * stats.rankdata(np.r_[x, y])).astype(int)    # doubled, so that shared ranks are whole numbers
                    ways = np.zeros((len(x) + 1, ranks.sum() + 1))                  # ways[k, s]: how many choices of k ranks have the sum s
                    ways[0, 0] = 1
                    for rank in ranks:
                        ways[1:, rank:] += ways[:-1, :-rank].copy()
                    chance = ways[-1] / ways[-1].sum()
                    observed = ranks[:len(x)].sum()
                    less, greater = chance[:observed + 1].sum(), chance[observed:].sum()
                    p = {"less": less, "greater": greater, "two-sided": min(1, 2 * min(less, greater))}[alternative]
                    return observed / 2 - len(x) * (len(x) + 1) / 2, p
            """,
      "signed_rank_test" to """
                def signed_rank_test(difference, alternative):
                    ${"\"\"\""}The Wilcoxon signed-rank test when differences are tied or zero. The exact P value comes from counting in how many ways each
                    sum can arise when every difference is as likely positive as negative. Zeros have their ranks and count for neither side
                    (Pratt). scipy's exact method is for differences without ties and zeros, and its approximate one gives another P value.${"\"\"\""}
                    ranks = np.rint(2 * stats.rankdata(abs(difference))).astype(int)   # doubled, so that shared ranks are whole numbers
                    ways = np.ones(1)                                                  # ways[s]: how many choices of signs give the sum s
                    for rank in ranks[difference != 0]:
                        ways = np.r_[ways, np.zeros(rank)] + np.r_[np.zeros(rank), ways]
                    chance = ways / ways.sum()
                    observed = ranks[difference > 0].sum()
                    less, greater = chance[:observed + 1].sum(), chance[observed:].sum()
                    p = {"less": less, "greater": greater, "two-sided": min(1, 2 * min(less, greater))}[alternative]
                    return observed / 2, p
            """,
      /** P for Spearman's rho when no values are tied: every order of the ranks is as likely as any other. Up to 9 pairs all orders
      are counted; for more there is the series of Best and Roberts (1975), Applied Statistics 24, 377-379. scipy's spearmanr
      takes the t distribution in every case; with ties, and for more than 1290 pairs, so does this. */
      "p_spearman" to """
                def p_spearman(x, y, p_from_t):
                    ${"\"\"\""}P for Spearman's rho when no values are tied: every order of the ranks is as likely as any other. Up to 9 pairs all orders
                    are counted; for more there is the series of Best and Roberts (1975), Applied Statistics 24, 377-379. scipy's spearmanr
                    takes the t distribution in every case; with ties, and for more than 1290 pairs, so does this.${"\"\"\""}
                    n = len(x)
                    if len(set(x)) < n or len(set(y)) < n or n > 1290:
                        return p_from_t
                    s = ((stats.rankdata(x) - stats.rankdata(y)) ** 2).sum()
                    s = max(s, n * (n**2 - 1) / 3 - s)                      # both tails are the same
                    if n <= 9:
                        orders = np.array(list(itertools.permutations(range(n))))
                        tail = (((orders - np.arange(n)) ** 2).sum(axis=1) >= s).mean()
                    else:
                        z = (6 * (s - 1) / (n * (n**2 - 1)) - 1) * np.sqrt(n - 1)
                        b, u = 1 / n, z**2
                        series = 0.2274 + b * (0.2531 + 0.1745 * b) + u * (-0.0758 + b * (0.1033 + 0.3932 * b)
                            - u * b * (0.0879 + 0.0151 * b - u * (0.0072 - 0.0831 * b + u * b * (0.0131 - 4.6e-4 * u))))
                        tail = min(1, max(0, z * b * series / np.exp(u / 2) + stats.norm.sf(z)))
                    return min(1, 2 * tail)
            """,
      "solve_outwards" to """
                def solve_outwards(f, start, step):
                    ${"\"\"\""}Where f reaches 0, going from `start` in the direction of `step`.${"\"\"\""}
                    while f(start + step) < 0:
                        step *= 2
                        if abs(step) > 100:
                            return step * np.inf
                    return brentq(f, start, start + step, xtol=1e-12)
            """,
      /** Kaplan-Meier: the share that survives each time, with its confidence interval: on the log scale, from Greenwood's variance. */
      "kaplan_meier" to """
                def kaplan_meier(time, event, level):
                    ${"\"\"\""}The share that survives each time, with its confidence interval: on the log scale, from Greenwood's variance.${"\"\"\""}
                    times = np.unique(time)
                    at_risk = np.array([(time >= t).sum() for t in times])
                    events = np.array([(event & (time == t)).sum() for t in times])
                    censored = np.array([(~event & (time == t)).sum() for t in times])
                    survival = np.cumprod(1 - events / at_risk)
                    left = np.where(at_risk > events, at_risk - events, np.nan)           # with nobody left there is no interval
                    margin = stats.norm.ppf((1 + level) / 2) * np.sqrt(np.cumsum(events / (at_risk * left)))
                    return pd.DataFrame({"time": times, "survival": survival, "low": survival * np.exp(-margin),
                                         "high": np.minimum(1, survival * np.exp(margin)), "censored": censored})
            """,
      "time_at_half" to """
                def time_at_half(time, share):
                    ${"\"\"\""}When a curve comes down to one half; the middle of the stretch when it stays exactly there for a while.${"\"\"\""}
                    reached, below = time[share <= 0.5 + 1e-8], time[share < 0.5 - 1e-8]
                    if reached.empty:
                        return np.nan
                    return (reached.iloc[0] + below.iloc[0]) / 2 if len(below) else reached.iloc[0]
            """,
    )

    /** Rounded to 2 decimals. */
    fun round2(v: Double): Double = Math.round(v * 100) / 100.0
    // This rounds to 3 decimals, with halves going toward positive infinity as Math.round does.
    // For example, 2.71828 becomes 2718.28, then 2718, then 2.718. Math.round turns NaN into 0, so
    // NaN comes back as 0.0. A thousandfold value outside the Long range is clamped, so positive
    // infinity comes back as about 9.22e15. The result is the double nearest the rounded decimal,
    // not that decimal exactly.
    fun round3(v: Double): Double = Math.round(v * 1000) / 1000.0
  }
}
