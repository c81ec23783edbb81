package com.velvelin.app

// Post now - does nothing.
internal object PostNowEmptyAction : () -> Unit { override fun invoke() {} }
