/*
 * Declares an open, memberless configuration type that Cache holds and subclasses may extend.
 */
package net.seldavo.memoire

open class CacheValidationConfig
