/*
 * Helpers for running Groovy closures against a delegate object in builder-style configuration.
 * The delegate is set with DELEGATE_FIRST, so unqualified names inside the closure resolve on it
 * before the owner.
 */
package com.zaldaria.scriptrunner.deployment

class ClosureUtil {
    /**
     * Returns the closure unchanged; the annotations tell the type checker and IDEs which type it delegates to.
     */
    static<T,R> Closure<R> delegatesTo(@DelegatesTo.Target Class<T> delegateType, @DelegatesTo(genericTypeIndex=0, strategy = Closure.DELEGATE_FIRST) Closure<R> closure) {
        closure
    }

    /**
     * Please note that {@link Closure#DELEGATE_FIRST} and  {@link Closure#call()} is used so it's not to be used for
     * closures that those calls wouldn't work for.
     */
    static <T> T callWithDelegateFirst(Closure<?> closure, T delegate) {
        callWithDelegateFirstAndReturnFromClosure(closure, delegate)
        delegate
    }

    /**
     * Please note that {@link Closure#DELEGATE_FIRST} and  {@link Closure#call()} is used so it's not to be used for
     * closures that those calls wouldn't work for.
     */
    static <T> T callWithDelegateFirstAndReturnFromClosure(Closure<T> closure, def delegate) {
        // This changes the passed closure itself, so a closure that is reused later keeps this
        // delegate and strategy.
        closure.delegate = delegate
        closure.resolveStrategy = Closure.DELEGATE_FIRST
        closure.call()
    }
}
