package com.galridex.reader.models

/** One language a quiz can be shown in, and whether it is the one picked. */
class LanguageOptionModel(val name: String) {

    private var selected = false

    fun isSelected(): Boolean = selected

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }
}
