/**
 * Declares an empty top-level function that takes no arguments and does nothing.
 */
fun myFun()  {
}
