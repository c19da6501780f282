package com.telvenix.medicus

import org.json.JSONObject

/**
 * Arguments are swapped, so this sorts newest first. Entries without "t" (read as 0) go last.
 */
private class ShowSortedByTimeDesc : Comparator<IndexedValue<JSONObject>> { override fun compare(o: IndexedValue<JSONObject>, o1: IndexedValue<JSONObject>) = compareValues(o1.value.optLong("t"), o.value.optLong("t")) }
