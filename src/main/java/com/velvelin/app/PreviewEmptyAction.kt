package com.velvelin.app

// Automation preview - does nothing.
internal object PreviewEmptyAction : () -> Unit { override fun invoke() {} }
