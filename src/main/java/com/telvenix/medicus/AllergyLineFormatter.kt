package com.telvenix.medicus

import org.json.JSONObject

/**
 * A stateless singleton that delegates formatting of one allergy entry to Karta.allergyLine.
 */
private object AllergyLineFormatter : (JSONObject) -> String { override fun invoke(p1: JSONObject) = Karta.allergyLine(p1) }
