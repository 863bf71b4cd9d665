/*
 * Lists the three alternative hypotheses a test can take, each serialized under the same text as
 * its id.
 */
package com.bradania.bench.stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Alternative hypothesis of a statistical test. */
@Serializable
enum class Alternative(val id: String) {
    @SerialName("two_sided") TwoSided("two_sided"),
    @SerialName("less") Less("less"),
    @SerialName("greater") Greater("greater");
}
