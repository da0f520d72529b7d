/*
 * Holds one bid's number and amount as strings, both empty by default.
 */
package com.dratemex.no_to_no

class NumberToNumberDataModel {
    var number = ""
    var amount = ""
}
