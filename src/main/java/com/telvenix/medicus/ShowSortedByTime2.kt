package com.telvenix.medicus

import org.json.JSONObject

/**
 * Same ordering as ShowSortedByTime1: ascending "t", with a missing "t" read as 0.
 */
private class ShowSortedByTime2 : Comparator<JSONObject> { override fun compare(o: JSONObject, o1: JSONObject) = compareValues(o.optLong("t"), o1.optLong("t")) }
