/*
 * Turns one vaccination JSON record into display text through Karta.vaccLine.
 */
package com.telvenix.medicus

import org.json.JSONObject

private object VaccLineFormatter : (JSONObject) -> String { override fun invoke(o: JSONObject) = Karta.vaccLine(o) }
