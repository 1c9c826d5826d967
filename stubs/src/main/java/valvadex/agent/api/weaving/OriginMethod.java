package valvadex.agent.api.weaving;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.LinkedList;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Stand-in of the agent's OriginMethod, not the agent's code. The agent weaves the original method
 * body in place of these calls. Here the host hands each body in with push() before it calls the
 * woven method, and each call runs the body last handed in on its thread, so nested woven calls
 * each run their own.
 */
public class OriginMethod {

    /** An original method body. */
    public interface Body {
        Object call() throws Throwable;
    }

    private static final ThreadLocal<LinkedList<Body>> bodies = new ThreadLocal<LinkedList<Body>>() {
        protected LinkedList<Body> initialValue() {
            return new LinkedList<Body>();
        }
    };

    public static void push(Body body) {
        bodies.get().push(body);
    }

    public static Object callThrowable() throws Throwable {
        return next().call();
    }

    public static void callForwardRequest() throws ForwardRequest {
        try {
            next().call();
        } catch (ForwardRequest e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new UndeclaredThrowableException(t);
        }
    }

    private static Body next() {
        Body body = bodies.get().poll();
        if (body == null) {
            throw new IllegalStateException("no original body was handed in on this thread");
        }
        return body;
    }
}
