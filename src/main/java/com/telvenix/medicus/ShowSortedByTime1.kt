/*
 * Sorts records by ascending "t", so t=5 comes before t=9. A missing "t" reads as 0.
 */
package com.telvenix.medicus

import org.json.JSONObject

private class ShowSortedByTime1 : Comparator<JSONObject> { override fun compare(a: JSONObject, b: JSONObject) = compareValues(a.optLong("t"), b.optLong("t")) }
