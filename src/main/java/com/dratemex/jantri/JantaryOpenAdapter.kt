package com.dratemex.jantri

/**
 * Cells of the idopna digit grid (shown alone as "Bahar haruf"). JantariActivity submits
 * "Left Digit" amounts with bid_type "bahar".
 */
class JantaryOpenAdapter(list: ArrayList<String>, context: JantariActivity) : JantriAdapter(list, context, "Left Digit")
