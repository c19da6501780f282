/*
 * Turns one allergy JSON record into display text through Karta.allergyLine.
 */
package com.telvenix.medicus

import org.json.JSONObject

private object AllergyLineFormatter : (JSONObject) -> String { override fun invoke(o: JSONObject) = Karta.allergyLine(o) }
