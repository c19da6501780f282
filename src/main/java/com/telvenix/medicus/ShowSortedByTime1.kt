package com.telvenix.medicus

import org.json.JSONObject

/**
 * Oldest first by "t". Entries without "t" count as 0 and come first.
 */
private class ShowSortedByTime1 : Comparator<JSONObject> { override fun compare(o: JSONObject, o1: JSONObject) = compareValues(o.optLong("t"), o1.optLong("t")) }
