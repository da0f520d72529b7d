/*
 * Holds a number and an amount, both as text, defaulting to empty.
 */
package com.dratemex.crossing

class CrossingDataModel {
    var number : String =""
    var amount : String = ""
}
