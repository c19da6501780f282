/*
 * Sorts indexed records by descending "t", so 9 comes before 5. A missing "t" reads as 0 and
 * therefore sorts last.
 */
package com.telvenix.medicus

import org.json.JSONObject

private class ShowSortedByTimeDesc : Comparator<IndexedValue<JSONObject>> { override fun compare(a: IndexedValue<JSONObject>, b: IndexedValue<JSONObject>) = compareValues(b.value.optLong("t"), a.value.optLong("t")) }
