/*
 * Settings response payload; LoginScreenActivity reads only the first setting entry.
 */
package com.dratemex.login

class SettingModel {
    var setting: ArrayList<SettingData> = ArrayList()
    var scanner: String = ""
    var layout: String = ""
}
