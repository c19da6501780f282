/*
 * Turns one illness JSON record into display text through Karta.illLine.
 */
package com.telvenix.medicus

import org.json.JSONObject

private object IllLineFormatter : (JSONObject) -> String { override fun invoke(o: JSONObject) = Karta.illLine(o) }
