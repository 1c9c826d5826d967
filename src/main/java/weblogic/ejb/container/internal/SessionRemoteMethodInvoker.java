package weblogic.ejb.container.internal;

import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;
import valvadex.weblogic.rmi.WeaveConf;

/**
 * WebLogic EJB Remote Interface 메소드 호출 인터셉터
 *
 * EJB Remote 호출 시점을 추적하여
 * MethodStepX를 생성하고 프로파일링 정보를 수집합니다.
 */
@Weaving
public abstract class SessionRemoteMethodInvoker {

    /**
     * WebLogic EJB Remote Interface 메소드 호출 인터셉터
     *
     * MethodDescriptor 정보를 활용하여 EJB 메소드명을 추출하고
     * MethodStepX를 생성하여 프로파일링 정보를 수집합니다.
     *
     * @param obj EJB remote object
     * @param md WebLogic MethodDescriptor 객체
     * @param args Method arguments
     * @param idx Method index
     * @param methodName EJB 메소드명
     * @param clz Class argument of the original method
     * @return Method invocation result
     * @throws Throwable Method invocation exception
     */
    public static Object invoke(BaseRemoteObject obj, MethodDescriptor md, Object[] args, int idx, String methodName, Class<?> clz) throws Throwable {
    	MethodStepX step = null;
        Throwable thr = null;
        try {
            // A failure here is logged only while the shared counter lasts. The remote call
            // proceeds with step null.
            step = beforeEjbInvoke(md, methodName);
        } catch (Throwable t) {
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 10, "beforeEjbInvoke failed", t);
            }
        }
        try {
            // Calls the original method. Its throwable is recorded and rethrown as is.
            return OriginMethod.callThrowable();
        } catch (Throwable t) {
            thr = t;
            throw t;
        } finally {
            try {
                // This runs in finally so the step pushed before the call is popped whether the
                // call returns or throws.
                afterEjbInvoke(step, thr);
            } catch (Throwable t) {
                if (WeaveConf.errLogCount-- > 0) {
                    Logger.println("WEBLOGIC-RMI", 10, "afterEjbInvoke failed", t);
                }
            }
        }
    }

    /**
     * EJB 메소드 호출 전 처리
     *
     * @param methodDescriptor EJB MethodDescriptor
     * @param methodName EJB 메소드명
     * @return MethodStepX for tracking
     */
    private static MethodStepX beforeEjbInvoke(MethodDescriptor methodDescriptor, String methodName) {
        // 1. Trace 설정 확인
        if (!ConfTrace.trace_weblogic_ejb_enabled) {
            return null;
        }

        // 2. 활성 TraceContext 확인
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return null; // 프로파일링 대상 아님
        }

        // 3. EJB 메소드 정보 추출
        String fullMethodName = "UnknownEJB." + methodName;

        // If methodDescriptor is null or getMethod throws or returns null, the name stays
        // "UnknownEJB." plus methodName.
        try {
            Method method = methodDescriptor.getMethod();
            if (method != null) {
                Class<?> declaringClass = method.getDeclaringClass();
                if (declaringClass != null) {
                    String simpleClassName = getSimpleName(declaringClass);
                    String simpleMethodName = method.getName();

                    // Strips the wrapper suffix so neither the name nor its hash carries it.
                    simpleClassName = cleanWrapperClassName(simpleClassName);

                    fullMethodName = simpleClassName + "." + simpleMethodName;
                }
            }
        } catch (Throwable t) {
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 30, "Failed to extract EJB MethodDescriptor: " + t.getMessage());
            }
        }

        // 4. MethodStepX 생성 및 등록
        MethodStepX step = new MethodStepX();
        step.start_time = ctx.getElapsedTime();
        step.hash = HashUtil.hash(fullMethodName);
        DataTextAgent.METHOD.add(step.hash, fullMethodName);
        ctx.profile.push(step);
        return step;
    }

    private static void afterEjbInvoke(MethodStepX step, Throwable throwable) {
        // Null check for safety
        if (step == null) {
            return;
        }

        // Nothing is popped when the thread has no context at this point.
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return;
        }

        // elapsed time 계산
        step.elapsed = ctx.getElapsedTime() - step.start_time;

        // Pops the step that beforeEjbInvoke pushed.
        ctx.profile.pop(step);
    }

    /**
     * WebLogic wrapper class name 정리
     *
     * @param className 원본 클래스명
     * @return 정리된 클래스명
     */
    private static String cleanWrapperClassName(String className) {
        if (className == null) {
            return null;
        }

        // For example, "Bar_x1_ELOImpl" becomes "Bar", because the cut is at the second-last "_".
        if (className.contains("_EOImpl") || className.contains("_ELOImpl")) {
            int lastUnderscore = className.lastIndexOf('_');
            if (lastUnderscore > 0) {
                int hashUnderscore = className.lastIndexOf('_', lastUnderscore - 1);
                // An underscore at index 0 is never used as the cut, so the result is not empty.
                if (hashUnderscore > 0) {
                    return className.substring(0, hashUnderscore);
                }
            }
        }

        return className;
    }

    /**
     * Get simple class name (without package)
     *
     * @param clazz Class
     * @return simple class name
     */
    @SuppressWarnings({ "rawtypes" })
	private static String getSimpleName(Class clazz) {
        String name = clazz.getName();
        int lastDot = name.lastIndexOf('.');
        // Nested classes keep the "Outer$Inner" form.
        return lastDot >= 0 ? name.substring(lastDot + 1) : name;
    }
}
