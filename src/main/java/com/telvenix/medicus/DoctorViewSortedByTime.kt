/*
 * Sorts records by ascending "t", so t=5 comes before t=9. A missing "t" reads as 0 and sorts
 * first.
 */
package com.telvenix.medicus

import org.json.JSONObject

private class DoctorViewSortedByTime : Comparator<JSONObject> { override fun compare(a: JSONObject, b: JSONObject) = compareValues(a.optLong("t"), b.optLong("t")) }
