package weblogic.rjvm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.provider.BasicServiceContext;
import weblogic.rmi.spi.ServiceContext;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.weblogic.rmi.RmiContextPayload;
import valvadex.weblogic.rmi.ValvaDexT3ServiceContext;
import valvadex.weblogic.rmi.WeaveConf;
import valvadex.weblogic.rmi.WebLogicT3ClusterTrace;

/**
 * T3 RMI Outbound Request 추적 클래스
 * 
 * WebLogic T3 프로토콜을 통한 RMI 호출을 추적한다.
 * Outbound Request 객체 생성 시 분산 추적을 위한 TraceContext를 
 * RMI ServiceContext에 주입한다.
 */
@Weaving
public abstract class BasicOutboundRequest {
	
	public BasicOutboundRequest(RemoteReference remoteRef, MsgAbbrevOutputStream msgOutput, RuntimeMethodDescriptor runtimeMethodDescriptor) throws IOException {
	
		// Every outbound T3 request gets the trace payload at creation, before its message is
		// sent.
		injectContext( msgOutput);
	}
	
	/**
	  * WebLogic T3 RMI Outbound Request 생성자 Weaving
	  * 
	  * 클라이언트가 원격 객체의 메서드를 호출할 때 생성되는 Request 객체 생성 시점에 호출되어
	  * 현재 TraceContext를 T3 프로토콜의 ServiceContext에 주입하여 서버 측에서 
	  * 동일한 트레이스 ID를 활용할 수 있도록 한다.
	  * @param msgOutput            - T3 프로토콜의 메시지 출력 스트림 (ServiceContext 주입 대상)
	  */	
	private static void injectContext(MsgAbbrevOutputStream msgOutput) {

		// Any failure is logged and swallowed, so the RMI request is always built.
		try {
			// 설정 확인
			
			if (!ConfTrace.trace_weblogic_rmi_enabled) {
				return;
			}

			// 현재 context 가져오기 (여기서는 트레이스를 시작하지 않음)
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null) {
				return;
			}

			// 기존 생성되어 있는 Httpc 컨텍스트에서 step id 추출
			long stepId = 0;
			// The step id stays 0 when no HttpcContext is stored, for example on a same-JVM call,
			// which records a MethodStep and stores none.
			HttpcContext httpcCtx = WebLogicT3ClusterTrace.getHttpcContext();
			if(httpcCtx != null && httpcCtx.step != null) {
				HttpcStepX step = (HttpcStepX) httpcCtx.step;
				stepId = step.stepId;
			}

			RmiContextPayload payload = RmiContextPayload.fromTraceContext(ctx, stepId);

			injectViaSetContext(msgOutput, payload);

		} catch (Throwable t) {
			if(WeaveConf.errLogCount-- > 0) Logger.println("WEBLOGIC-RMI",  10, "injectContext failed", t);
		}
	}
	
	private static void injectViaSetContext(MsgAbbrevOutputStream msgOutput, RmiContextPayload payload) {
	    
	    ByteArrayOutputStream baos = null;
	    ObjectOutputStream oos = null;
	    
	    try {
	    	// A null stream or payload skips injection and adds no ServiceContext.
	    	if (msgOutput != null && payload != null) {
	    		baos = new ByteArrayOutputStream();
	    		oos = new ObjectOutputStream(baos);
	    		
	    		// payload 쓰기
	    		payload.write(oos);
	    		// The flush is needed before toByteArray; without it, buffered block data would be
	    		// missing from the bytes.
	    		oos.flush();
	    		
	    		// ServiceContext 생성 (BasicServiceContext 생성자 방식)
	    		byte[] payloadBytes = baos.toByteArray();
	    		
				// 트레이스 전달용 ServiceContext ID 29 사용
	    		ServiceContext serviceContext = new BasicServiceContext(
	    				ValvaDexT3ServiceContext.VALVADEX_CONTEXT_ID, 
	    				payloadBytes, 
	    				false);
	    		
	    		// ServiceContext 추가
	    		msgOutput.setContext(serviceContext);
	    	}
	    } catch (Throwable t) {
	        if(WeaveConf.errLogCount-- > 0) Logger.println("WEBLOGIC-RMI", 10, "Failed to inject T3 context", t);
	    } finally {
	    	// Closing the object stream also closes the byte array stream, so only oos needs
	    	// closing.
	    	try { 
	    		if (oos != null) {
	    			oos.close();
	    		}
	    	} catch (Exception e2) {
				// ignore close exception
        	}
	    }
	}

}
