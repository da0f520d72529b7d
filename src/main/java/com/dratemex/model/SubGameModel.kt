package com.dratemex.model

/** No caller reads a field of this reply. */
class SubGameModel
