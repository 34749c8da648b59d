package kr.evberix.app.ui

// Key function that gives no key for any item.
object ContactImportNullKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means null is the only value this can return.
     */
    override fun invoke(it: Any?): Nothing? = null
}
