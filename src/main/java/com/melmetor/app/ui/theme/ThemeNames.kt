package com.melmetor.app.ui.theme

// The lower-case names that many screens read for the brand tokens in Theme.kt.
val emerald get() = Emerald
val background get() = Background
val surfaceAlt get() = SurfaceAlt
val income get() = Income
val expense get() = Expense
val cyan get() = Cyan
val textSecondary get() = TextSecondary
