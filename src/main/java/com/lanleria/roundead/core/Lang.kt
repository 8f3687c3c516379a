/*
 * The UI languages; tr returns the second table entry for RU.
 */
package com.lanleria.roundead.core

enum class Lang { EN, RU }
