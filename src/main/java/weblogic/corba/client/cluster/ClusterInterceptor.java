package weblogic.corba.client.cluster;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ForwardRequest;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;
import valvadex.weblogic.rmi.RmiContextPayload;
import valvadex.weblogic.rmi.WeaveConf;

/**
 * WebLogic CORBA/IIOP 클라이언트 클러스터 Interceptor
 *
 * WebLogic 간 IIOP 통신 시 cluster 내부에서 호출되는 인터셉터
 */
@Weaving
public abstract class ClusterInterceptor {
    private static final Configure conf = Configure.getInstance();

    // CORBA ServiceContext ID for ValvaDex context propagation
    // Hash of "VALVADEX_WEBLOGIC_TRACE_CONTEXT"
    private static final int VALVADEX_TRACE_CONTEXT_ID = HashUtil.hash("VALVADEX_WEBLOGIC_TRACE_CONTEXT");

    /**
     * WebLogic IIOP 클라이언트 요청 전송 인터셉터
     *
     * 본 인터셉터는 RMI outgoing 호출을 추적하여 클라이언트 측 정보를 수집
     * ClientRequestInfo를 통해 타겟 클래스 정보 추출
     *
     * @param ri request information
     */
    public void send_request(ClientRequestInfo ri) throws ForwardRequest {
        HttpcContext httpc = null;
        Throwable thr = null;
        try {
            // A failure here only loses tracing. httpc stays null, endRequest then does nothing,
            // and the original request still goes out.
            httpc = startRequest(ri);
        } catch (Throwable t) {
            // The counter is shared and decremented on every failure, so only the first few
            // failures get logged.
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 10, "startRequest failed", t);
            }
        }
        try {
            // Runs the original send_request body in place of this call.
            OriginMethod.callForwardRequest();
        } catch (ForwardRequest t) {
            // Only ForwardRequest is kept as the error. An unchecked exception leaves thr null, so
            // endRequest handles that call as one that ended without an exception.
            thr = t;
            throw t;
        } finally {
            try {
                // This runs in finally so the step is popped and the active-call fields are
                // cleared even when the request is forwarded. Otherwise the active_httpc_hash
                // check would skip every later call on this context.
                endRequest(httpc, thr);
            } catch (Throwable t) {
                if (WeaveConf.errLogCount-- > 0) {
                    Logger.println("WEBLOGIC-RMI", 10, "endRequest failed", t);
                }
            }
        }
    }

    /**
     * RMI 클라이언트 요청 전송 시작 처리
     * CORBA ServiceContext를 통해 trace context 전파
     *
     * @param requestInfo CORBA request information
     * @return HttpcContext for tracking
     */
    private static HttpcContext startRequest(ClientRequestInfo requestInfo) {
        try {
            // 1. Trace 설정 확인
            if (!ConfTrace.trace_weblogic_rmi_enabled) {
                return null;
            }

            // 2. 활성 TraceContext 확인
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null) {
                return null; // 신규 생성하지 않음
            }

            // 3. HTTPC 추적 설정 및 진행 중인 원격 호출 확인
            if (!conf.httpc_enabled || ctx.active_httpc_hash != 0) {
                // A non-zero active_httpc_hash means another outgoing call on this context is
                // still open. Nested calls are not tracked, so that call's URL and start time are
                // not overwritten.
                return null;
            }

            // 4. 타겟 클래스 및 메소드 정보 추출
            String operation = requestInfo.operation();
            if (operation == null) {
                operation = "unknown";
            }

            String targetClass = extractTargetClass(requestInfo);
            // For example, "PingRemote" and "ping" give "PingRemote.ping". A null operation gives
            // "PingRemote.unknown".
            String clientUrl = targetClass + "." + operation;

            // 5. Rated mtrace key 설정
            TraceHttpc.setRatedMtraceKey(ctx);

            // 6. HttpcStepX 생성 및 등록
            HttpcStepX step = new HttpcStepX();
            step.stepId = TraceContext.getNextCallerStepId();
            step.start_time = ctx.getElapsedTime();
            step.driver = "RMI";
            ctx.httpc_url = clientUrl;
            step.url = HashUtil.hash(clientUrl);
            // Registers the text under the hash so the URL can be shown from the hash alone.
            DataTextAgent.HTTPC_URL.add(step.url, clientUrl);
            ctx.profile.push(step);

            // Track active remote call
            ctx.active_httpc_hash = step.url;       // URL hash of the active call
            // These stay set until endRequest clears them.
            ctx.httpc_stime = step.start_time;      // Start time

            // 7. Trace ID 전파 - CORBA ServiceContext를 통해 전파
            RmiContextPayload payload = RmiContextPayload.fromTraceContext(ctx, step.stepId);
            // This is done after the step is created so the payload carries this step's stepId.
            // Failures inside injectContext are logged there and do not undo the step.
            injectContext(requestInfo, payload);

            // 8. endRequest에서 사용할 HttpcContext 생성
            return new HttpcContext(ctx, step, null, null);

        } catch (Throwable t) {
        	// 에러는 로깅하지 않음
            return null;
        }
    }

    /**
     * CORBA 타겟 객체에서 실제 인터페이스 클래스명 추출
     *
     * <p>stub 클래스명이 _인터페이스명_Stub 패턴이면
     * 이를 제거하여 실제 RMI 인터페이스명을 얻습니다.
     *
     * <p><b>예시</b>:
     * <pre>
     * Stub 클래스명: _PingRemote_Stub
     * 추출 결과: PingRemote
     * </pre>
     *
     * @param ri the CORBA request information
     * @return the interface class name (e.g., "PingRemote")
     */
    private static String extractTargetClass(ClientRequestInfo ri) {
        try {
            org.omg.CORBA.Object target = ri.effective_target();
            if (target == null) {
                return "Unknown";
            }

            // Stub 객체가 구현한 인터페이스 조회
            Class[] interfaces = target.getClass().getInterfaces();
            // Only the first interface is used, in declaration order.
            if (interfaces.length > 0) {
                String interfaceName = getSimpleName(interfaces[0]);

                // Stub 클래스명 패턴 제거: _PingRemote_Stub -> PingRemote
                if (interfaceName.startsWith("_") && interfaceName.endsWith("_Stub")) {
                    // Drops the leading "_" and the five-character "_Stub". "_PingRemote_Stub" has
                    // 16 characters, so it becomes substring(1, 11) = "PingRemote". A name of
                    // exactly "_Stub" throws here and ends as "Unknown".
                    interfaceName = interfaceName.substring(1, interfaceName.length() - 5);
                }

                return interfaceName;
            }

            // 인터페이스를 찾을 수 없는 경우 클래스명 사용
            // Reached only when the target implements no interface.
            return getSimpleName(target.getClass());

        } catch (Throwable t) {
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 10, "Failed to extract target class: " + t.getMessage());
            }
            return "Unknown";
        }
    }

    /**
     * RMI 클라이언트 요청 전송 종료 처리
     *
     * @param httpcCtx HttpcContext from startRequest
     * @param thr ForwardRequest thrown by the original call, or null
     */
    private static void endRequest(HttpcContext httpcCtx, Throwable thr) {
        try {
            // Null checks for safety
            if (httpcCtx == null || httpcCtx.context == null || httpcCtx.step == null) {
                // This covers the null that startRequest returns when tracing is off, there is no
                // context, or another call is active.
                return;
            }

            TraceContext ctx = httpcCtx.context;
            HttpcStepX step = (HttpcStepX) httpcCtx.step;

            // 1. 경과 시간 계산
            step.elapsed = ctx.getElapsedTime() - step.start_time;

            // 2. 성능 악화 또는 예외 확인
            if (thr != null) {
                TraceHttpc.handleHttpcExceptionError(ctx, step, thr);
            } else if (step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max) {
                // Reached only when no ForwardRequest was seen, so a step that already has an
                // error is not also reported as slow.
                TraceHttpc.handleHttpcSlowError(ctx, step);
            }

            // 3. MeterHTTPC 기록
            MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);

            // 4. StatHttpc 기록
            StatHttpc.getInstance().addHttpcTime(
                ctx.service_hash,
                step.url,
                step.host,
                step.port,
                step.elapsed,
                step.error != 0
            );

            // 5. 활성 원격 호출 정보 초기화
            ctx.active_httpc_hash = 0;
            // With active_httpc_hash back to 0, the next send_request on this context passes the
            // check in startRequest again.
            ctx.httpc_stime = 0;
            ctx.httpc_url = null;
            ctx.httpc_host = null;
            ctx.httpc_host_hash = 0;
            ctx.httpc_port = 0;

            // 6. 통계 업데이트
            ctx.httpc_count++;
            ctx.httpc_time += step.elapsed;

            // 7. Profile에서 제거
            ctx.profile.pop(step);

        } catch (Throwable e) {
            // Silent catch - endRequest 예외가 전체 요청을 실패시키면 안됨
        }
    }

    /**
     * CORBA Interceptor chain을 통해 trace context 전파
     *
     * <p>RmiContextPayload를 CORBA ServiceContext에 주입하여
     * IIOP 헤더를 통해 target WebLogic 서버로 전달합니다.
     *
     * @param requestInfo CORBA ClientRequestInfo
     * @param payload RmiContextPayload to transmit (serialized with ObjectOutputStream)
     */
    private static void injectContext(ClientRequestInfo requestInfo, RmiContextPayload payload) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;

        try {
            // With either one null, nothing is attached and the request goes out without a trace
            // context.
            if (requestInfo == null || payload == null) {
                return;
            }

            // Serialize RmiContextPayload to byte array
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            payload.write(oos);
            oos.flush();

            // These bytes go out under VALVADEX_TRACE_CONTEXT_ID, and the receiving side must
            // compute the same hash to find them. The true flag below replaces an existing context
            // with that ID instead of raising BAD_INV_ORDER.
            byte[] payloadBytes = baos.toByteArray();

            // Create CORBA ServiceContext
            ServiceContext serviceContext = new ServiceContext(
                VALVADEX_TRACE_CONTEXT_ID,
                payloadBytes
            );

            // Add to request service context
            requestInfo.add_request_service_context(serviceContext, true);

        } catch (Throwable t) {
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 10, "Failed to inject CORBA ServiceContext", t);
            }
        } finally {
            if (oos != null) {
                // Closing oos also closes baos, which holds only memory.
                try { oos.close(); } catch (Exception ignore) {}
            }
        }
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
