/*
 * Declares an abstract holder, generic over T and F, that is a TokenListener of T.
 */
package app.bridge

abstract class AbstractModuleHolder<T, F>() : TokenListener<T>
