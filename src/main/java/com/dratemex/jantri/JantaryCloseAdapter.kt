package com.dratemex.jantri

/**
 * Cells of the idcloase digit grid (shown alone as "Andar haruf"). JantariActivity submits
 * "Right Digit" amounts with bid_type "ander".
 */
class JantaryCloseAdapter(list: ArrayList<String>, context: JantariActivity) : JantriAdapter(list, context, "Right Digit")
