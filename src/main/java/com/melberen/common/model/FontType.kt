/*
 * Font modes the app can choose; FontScaleTest shows that LARGE scales text by 1.3.
 */
package com.melberen.common.model

/**
 * 应用字体模式
 */
enum class FontType {
    SMALL, STANDARD, LARGE
}
