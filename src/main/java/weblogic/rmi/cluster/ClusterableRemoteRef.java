package weblogic.rmi.cluster;

import java.lang.reflect.Method;

import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.spi.Channel;
import weblogic.rmi.spi.HostID;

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
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;
import valvadex.weblogic.rmi.WeaveConf;
import valvadex.weblogic.rmi.WebLogicT3ClusterTrace;

/**
 * WebLogic T3 RMI Outbound Client 추적 클래스
 * 
 * invoke() 메서드 호출을 통해 하나의 WebLogic T3 RMI 방식의 Outbound API를 모니터링한다.
 */
@Weaving
public abstract class ClusterableRemoteRef {

	private static final Configure conf = Configure.getInstance();

	/**
	 * WebLogic T3 interJVM RMI 호출 추적 Weaving
	 * 
	 * 실제 RMI 호출 직전/직후 단계를 추적하고 TraceContext를 관리한다.
	 * 기존 TraceContext를 조회하여 분산 추적의 연속성을 보장한다.
	 */
	private Object invoke(RemoteReference remoteRef, RuntimeMethodDescriptor rmDesc, Object[] args, Method method) throws Throwable {
		// A null context means nothing was recorded; endInvoke still runs and clears the stored
		// HttpcContext.
		Object context = null;
		Throwable thr = null;
		
		try {
			context = startInvoke(remoteRef, rmDesc, args, method);
		} catch(Throwable t) {
			if(WeaveConf.errLogCount-- > 0) Logger.println("WEBLOGIC-RMI",  10, "startInvoke failed", t);
		}
		
		try {
			// The original exception is rethrown unchanged, and tracing failures in startInvoke or
			// endInvoke never replace it.
			return OriginMethod.callThrowable();
		} catch(Throwable t) {
			thr = t;
			throw t;
		} finally {
			try {
				endInvoke(context, thr);
			} catch(Throwable t) {
				if(WeaveConf.errLogCount-- > 0) Logger.println("WEBLOGIC-RMI",  10, "endInvoke failed", t);
			}
		}
	}	
	
	/**
	 * RMI 호출 시작 지점 추적
	 * 동일 JVM 내부 호출은 MethodStep을 시작하고, 외부 RMI 호출은 HttpcStep을 시작하여
	 * HttpcContext 객체를 생성하고 WebLogicT3ClusterTrace에 설정한다.
	 * @param remoteRef   - RMI 호출 대상 원격 객체 참조
	 * @param rmDesc      - WebLogic RMI 메서드 설명자
	 * @param args        - RMI 메서드 호출 인수들
	 * @param method      - 호출되는 실제 메서드
	 * @return Object     - 종료 시 사용할 컨텍스트 정보
	 */
	private static Object startInvoke(RemoteReference remoteRef, RuntimeMethodDescriptor rmDesc, Object[] args, Method method) {

			TraceContext ctx = null;
			boolean stepPushed = false;
			HttpcStepX step = null;

			try {
				if (!ConfTrace.trace_weblogic_rmi_enabled) {
					return null;
				}

				// 현재 context 가져오기 (여기서는 트레이스를 시작하지 않음)
				ctx = TraceContextManager.getLocalContext();
				if (ctx == null) {
					return null;
				}

				// A failed host check returns false, so the call is then traced as a remote call.
				// 동일 JVM 내 호출이면 MethodStep으로 기록
				if (isSameJvmCall(remoteRef)) {
					return createMethodStep(ctx, method); // MethodStep 생성
				}

				// A nonzero active_httpc_hash means an outer Httpc step is still open, so a nested
				// call records nothing.
				if (!conf.httpc_enabled || ctx.active_httpc_hash != 0) {
					return null;
				}

				// 1. client call url 생성
				String clientUrl = buildRemoteClientUrl(method);

				TraceHttpc.setRatedMtraceKey(ctx);

				// 2. HttpcStepX 생성
				step = new HttpcStepX();
				// BasicOutboundRequest reads this id through the stored HttpcContext and sends it
				// with the trace payload.
				step.stepId = TraceContext.getNextCallerStepId();
				step.start_time = ctx.getElapsedTime();
				step.driver = "RMI";

				// 3.  client call url 을 ctx.url을 추가하고 데이터적재
				ctx.httpc_url = clientUrl;
				step.url = HashUtil.hash(clientUrl);
				DataTextAgent.HTTPC_URL.add(step.url, clientUrl);

				// 4. client call 주소 추출 설정
				extractTargetAddress(remoteRef, ctx, step);

				// 5. profile 에 저장
				ctx.profile.push(step);
				// This flag makes sure the rollback below pops only a step that was actually
				// pushed.
				stepPushed = true;

				// 6. TraceCtx에 Httpc 설정
				ctx.active_httpc_hash = step.url;
				ctx.httpc_stime = step.start_time;

				// 7. HttpcContext 저장
				HttpcContext httpcCtx = new HttpcContext(ctx, step, null, null);
				// The context stays stored until endInvoke clears it in its finally block, so the
				// request constructor in between can read it.
				WebLogicT3ClusterTrace.setHttpcContext(httpcCtx);

				return httpcCtx;

			} catch (Throwable t) {
				// The rollback resets the same fields that finishHttpcStep resets, but it leaves
				// httpc_count and httpc_time unchanged.
				try {
					if (stepPushed && step != null && ctx != null) {
						try {
							ctx.profile.pop(step);
						} catch (Throwable t2) {}
					}
					if (ctx != null) {
						ctx.active_httpc_hash = 0;
						ctx.httpc_stime = 0;
						ctx.httpc_url = null;
						ctx.httpc_host = null;
						ctx.httpc_host_hash = 0;
						ctx.httpc_port = 0;
					}
					WebLogicT3ClusterTrace.clearHttpcContext();// 저장된 HttpcContext 리셋
				} catch(Throwable t2) {}
				return null;
			}
	}

	private static void endInvoke(Object context, Throwable thr) {

		try {

			// A same-JVM call also arrives as an HttpcContext that wraps a MethodStepX, so the
			// handling depends on the step's type.
			if(context instanceof HttpcContext) {
				HttpcContext httpcCtx = (HttpcContext) context;

				if(httpcCtx.step instanceof HttpcStepX) {
					// HttpcStep 종료 처리
					finishHttpcStep(httpcCtx, thr);
				} else if(httpcCtx.step instanceof MethodStepX) {
					// MethodStep 종료 처리
					finishMethodStep(httpcCtx, thr);
				}

			} else if(context instanceof MethodStepX) {
				// MethodStep 종료 처리
				MethodStepX methodStep = (MethodStepX) context;

				TraceContext ctx = TraceContextManager.getLocalContext();
				if(ctx != null) {
					methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;
					ctx.profile.pop(methodStep);
				}
			}
		} catch (Throwable t) {
			// nop
		} finally {
			// HttpcContext 정리
			WebLogicT3ClusterTrace.clearHttpcContext();
		}
	}

	/**
	 * 동일 JVM 내 호출인지 판단
	 */
	private static boolean isSameJvmCall(RemoteReference remoteRef) {
		try {
			HostID hostID = remoteRef.getHostID();
			return hostID.isLocal();
		} catch (Throwable t) {
			if (WeaveConf.errLogCount-- > 0) {
				Logger.println("WEBLOGIC-RMI", 10, "Failed to check same JVM", t);
			}
			return false;
		}
	}

	/**
	 * MethodStepX 생성 (동일 JVM 내 호출용)
	 */
	private static Object createMethodStep(TraceContext ctx, Method method) {

		try {
			// 메서드명 추출
			String methodName = (method != null) 
				? getSimpleName(method.getDeclaringClass()) + "." + method.getName()
				: "RMI-LocalCall";

			// MethodStepX 생성
			MethodStepX step = new MethodStepX();
			step.start_time = ctx.getElapsedTime();
			step.hash = HashUtil.hash("[RMI-LOCAL] " + methodName);

			DataTextAgent.METHOD.add(step.hash, "[RMI-LOCAL] " + methodName);

			// 프로파일에 추가
			ctx.profile.push(step);

			// HttpcContext 재사용 (endInvoke() 메서드에서 구분)
			return new HttpcContext(ctx, step, null, null);

		} catch (Throwable t) {
			if (WeaveConf.errLogCount-- > 0) {
				Logger.println("WEBLOGIC-RMI", 10, "createMethodStep failed", t);
			}
			return null;
		}
	}

	/**
	 * 클라이언트 호출 URL 생성 (클래스 단순명.메서드명)
	 */
	private static String buildRemoteClientUrl(Method method) {

		if(method == null) {
			return "RMI-Call";
		}

		// For example, Foo.bar declared in a.b.Foo gives the URL "Foo.bar".
		String className = getSimpleName(method.getDeclaringClass());
		String methodName = method.getName();
		return className + "." + methodName;
	}

	/**
	 * HttpcStepX 종료 및 처리
	 * @param httpcCtx : HttpcContext
	 * @param thr : 예외객체
	 */
	private static void finishHttpcStep(HttpcContext httpcCtx, Throwable thr) {

		if(httpcCtx == null || httpcCtx.context == null || httpcCtx.step == null) {
			return ;
		}

		TraceContext ctx = httpcCtx.context;
		HttpcStepX step = (HttpcStepX) httpcCtx.step;

		// Both times are elapsed values from the start of the trace.
		step.elapsed = ctx.getElapsedTime() - step.start_time;

		// 예외 처리
		if(thr != null) {
			TraceHttpc.handleHttpcExceptionError(ctx, step, thr);
		} else if(step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max) {
			TraceHttpc.handleHttpcSlowError(ctx, step);
		}

		// 통계 데이터 수집
		MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
		StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error != 0);

		// 컨텍스트 초기화
		ctx.active_httpc_hash = 0;
		ctx.httpc_stime = 0;
		ctx.httpc_url = null;
		ctx.httpc_host = null;
		ctx.httpc_host_hash = 0;
		ctx.httpc_port = 0;
		ctx.httpc_count++;
		ctx.httpc_time += step.elapsed;

		// 프로파일에서 제거
		ctx.profile.pop(step);
	}

	/**
	 * MethodStepX 종료 및 처리
	 */
	private static void finishMethodStep(HttpcContext httpcCtx, Throwable thr) {

		if(httpcCtx == null || httpcCtx.context == null || httpcCtx.step == null) {
			return ;
		}
		
		TraceContext ctx = httpcCtx.context;
		MethodStepX step = (MethodStepX) httpcCtx.step;
		
		step.elapsed = ctx.getElapsedTime() - step.start_time;	

		// 프로파일에서 제거
		ctx.profile.pop(step);		

	}


	/**
	 * Channel에서 원격 서버 주소(host, port)를 추출하여
	 * TraceContext와 HttpcStepX에 설정한다.
	 */
	private static void extractTargetAddress(RemoteReference remoteRef, TraceContext ctx, HttpcStepX step) {
		
		try {
			Channel channel = remoteRef.getChannel();
			// When the channel is null or the port is not positive, the host and port stay 0 and
			// the statistics are recorded with those values.
			if (channel != null) {
				String host = channel.getPublicAddress();
				int port = channel.getPublicPort();
				
				if (host != null) {
					ctx.httpc_host = host;
					ctx.httpc_host_hash = HashUtil.hash(host);
					step.host = ctx.httpc_host_hash;
					DataTextAgent.HTTPC_HOST.add(step.host, host);
				}
				if (port > 0) {
					ctx.httpc_port = port;
					step.port = port;
				}
			}
		} catch (Throwable t) {
			if (WeaveConf.errLogCount-- > 0) {
				Logger.println("WEBLOGIC-RMI", 10, "Failed to extract target address", t);
			}
		}
	}
	
	/**
	 * Nested classes keep their binary name; for example, "a.Outer$Inner" gives "Outer$Inner". A
	 * name without a dot is returned as is.
	 */
	private static String getSimpleName(Class clazz) {

		String name = clazz.getName();
		int lastDot = name.lastIndexOf('.');
		return (lastDot >= 0) ? name.substring(lastDot + 1) : name;
	}
}
