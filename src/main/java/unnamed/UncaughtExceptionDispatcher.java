/*
 * Coroutine context element that passes a throwable to the platform's uncaught-exception
 * pre-handler, but only on SDK 26 and 27. The static getter Thread.getUncaughtExceptionPreHandler
 * is looked up by reflection once, and the result is cached in _preHandler. On other SDK versions,
 * and when the getter is unavailable, the call does nothing.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;

public final class UncaughtExceptionDispatcher extends AbstractCoroutineContextElement implements ExceptionHandler {
	/**
	 * Holding this means the lookup has not run yet, which keeps it apart from a cached null that
	 * means the getter is unavailable.
	 */
	private volatile Object _preHandler = this;

	public UncaughtExceptionDispatcher() {
		super(HandlerKeys.KEY);
	}

	public final void dispatchUncaught(Throwable throwable) throws IllegalAccessException, InvocationTargetException {
		int currentSdk = Build.VERSION.SDK_INT;
		if ((26 <= currentSdk) && (currentSdk < 28)) {
			Method preHandler;
			Object cached = _preHandler;
			if (cached != this) {
				preHandler = (Method) cached;
			} else {
				try {
					preHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
					// The getter must be public and static because it is invoked with a null
					// receiver.
					if (!Modifier.isPublic(preHandler.getModifiers()) || !Modifier.isStatic(preHandler.getModifiers())) {
						preHandler = null;
					}
				} catch (Throwable throwable1) {
					preHandler = null;
				}
				// A null result is cached too, so a failed lookup is not repeated on later calls.
				_preHandler = preHandler;
			}
			Object handlerInstance = preHandler != null ? preHandler.invoke(null) : null;
			// A pre-handler that is null or not an UncaughtExceptionHandler is skipped.
			Thread.UncaughtExceptionHandler ueh = handlerInstance instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) handlerInstance : null;
			if (ueh != null) {
				ueh.uncaughtException(Thread.currentThread(), throwable);
			}
		}
	}
}
