/*
 * One setting record; LoginScreenActivity reads setting_value as its contact number.
 */
package com.dratemex.login

class SettingData {
    var id: String = ""
    var setting_key: String = ""
    var setting_value: String = ""
    var created: String = ""
    var scanner: String = ""
}
