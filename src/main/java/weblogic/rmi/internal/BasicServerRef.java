/*
 * Instruments WebLogic server-side RMI dispatch: invoke opens a transaction trace before the
 * wrapped body runs and closes it afterward with any thrown error. startDispatch names the trace
 * from the method descriptor and pulls a serialized RmiContextPayload from the request, over T3 by
 * message context id or over IIOP by reflection. After the trace starts, it applies that payload,
 * optionally records its headers and notes the client address. Both extraction paths end in
 * deserializePayload, which lets only HashMap and String be deserialized. Every helper catches its
 * own failures, so tracing problems do not change the outcome of the call itself.
 */
package weblogic.rmi.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;

import weblogic.rjvm.MsgAbbrevInputStream;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.spi.Channel;
import weblogic.rmi.spi.EndPoint;
import weblogic.rmi.spi.InboundRequest;
import weblogic.rmi.spi.OutboundResponse;
import weblogic.rmi.spi.ServiceContext;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.io.DataInputX;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.weblogic.rmi.RmiContextPayload;
import valvadex.weblogic.rmi.ValvaDexT3ServiceContext;
import valvadex.weblogic.rmi.WeaveConf;

/**
 * BasicServerRef.invoke() 계측
 *
 * Entry: method descriptor에서 서비스명 추출 + payload 처리
 * Exit: 트레이스 종료
 */
@Weaving
public abstract class BasicServerRef {

    /**
     * A failed start leaves ctx null; the call still runs, and endDispatch then does nothing.
     */
    public void invoke(RuntimeMethodDescriptor md, InboundRequest req, OutboundResponse res) throws Throwable {
        TraceContext ctx = null;
        Throwable thr = null;
        try {
            ctx = startDispatch(md, req);
        } catch (Throwable t) {
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 10, "startDispatch failed", t);
            }
        }
        try {
            // Runs the wrapped dispatch body. Its error is kept in thr so the trace can record it,
            // then rethrown unchanged.
            OriginMethod.callThrowable();
        } catch (Throwable t) {
            thr = t;
            throw t;
        } finally {
            try {
                // Sits in finally so the trace closes on both a normal return and an error.
                endDispatch(ctx, res, thr);
            } catch (Throwable t) {
                if (WeaveConf.errLogCount-- > 0) {
                    Logger.println("WEBLOGIC-RMI", 10, "endDispatch failed", t);
                }
            }
        }
    }

    // ===== Static helper methods for weaving =====

    // ValvaDex IIOP service context ID
    private static final int VALVADEX_TRACE_CONTEXT_ID_IIOP = HashUtil.hash("VALVADEX_WEBLOGIC_TRACE_CONTEXT");

    // Cached reflection objects for IIOP context extraction (thread-safe lazy init)
    private static volatile Field IIOP_REQUEST_FIELD = null;
    /**
     * Both cached members are resolved from the first IIOP request seen and reused for all later
     * ones.
     */
    private static volatile Method IIOP_GET_SERVICE_CONTEXT_METHOD = null;

    private static TraceContext startDispatch(RuntimeMethodDescriptor methodDesc, InboundRequest request) {
        try {
            // With RMI tracing off, nothing is read from the request and no trace starts.
            if (!ConfTrace.trace_weblogic_rmi_enabled) {
                return null;
            }

            // 1. Extract service name
            String serviceName = extractServiceName(methodDesc);

            // 2. Extract distributed context payload (for remote calls)
            RmiContextPayload payload = extractDistributedContext(request);

            // 3. Start trace
            TraceContext ctx = TxTrace.startTx(
                    serviceName,
                    "weblogic/rmi/internal/BasicServerRef",
                    "invoke",
                    "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V",
                    methodDesc, new Object[]{methodDesc, request});

            // 4. Apply distributed context
            if (ctx != null && payload != null) {
                // The payload is read before startTx but can only be applied once a context
                // exists.
                payload.applyToTraceContext(ctx);
                if (ConfTrace.trace_weblogic_rmi_header_enabled) {
                    traceRmiHeader(ctx, payload);
                }
            }

            // 5. Extract client IP
            if (ctx != null) {
                extractClientIP(ctx, request);
            }

            return ctx;
        } catch (Throwable e) {
            // Any failure here means no trace for this call, not a failed call.
            return null;
        }
    }

    private static void endDispatch(TraceContext ctx, OutboundResponse response, Throwable thr) {
        try {
            // There is nothing to end when startDispatch was disabled or failed.
            if (ctx == null) {
                return;
            }
            TxTrace.endTx(ctx, thr);
        } catch (Throwable e) {
            // swallow
        }
    }

    // ===== Helper methods =====

    private static String extractServiceName(RuntimeMethodDescriptor methodDesc) {
        // Builds "[RMI] " plus the declaring class's simple name and the method name; for example,
        // pkg.OrderService with method place gives "[RMI] OrderService.place".
        try {
            Method method = methodDesc.getMethod();
            Class declClass = methodDesc.getDeclaringClass();
            // A missing class or method, like any exception below, falls back to the fixed generic
            // name.
            if (declClass == null || method == null) {
                return "[RMI] WebLogicRemoteCall";
            }
            return new StringBuilder("[RMI] ")
                    .append(getSimpleName(declClass))
                    .append(".")
                    .append(method.getName())
                    .toString();
        } catch (Throwable t) {
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 10, "Failed to extract service name: " + t.getMessage());
            }
            return "[RMI] WebLogicRemoteCall";
        }
    }

    private static RmiContextPayload extractDistributedContext(InboundRequest request) {
        if (request == null) {
            return null;
        }

        // T3 path: request is MsgAbbrevInputStream
        if (request instanceof MsgAbbrevInputStream) {
            return extractViaT3GetContext(request);
        }

        // IIOP path: Use reflection to extract IIOP service context
        return extractViaCustomServiceContext(request);
    }

    /**
     * T3 피기백: MsgAbbrevInputStream.getContext(29).
     */
    private static RmiContextPayload extractViaT3GetContext(InboundRequest request) {
        try {
            MsgAbbrevInputStream msgInput = (MsgAbbrevInputStream) request;

            // Extract context data from T3 message
            Object contextData = msgInput.getContext(ValvaDexT3ServiceContext.VALVADEX_CONTEXT_ID);
            // A missing or non-byte[] context yields null. The expected bytes are what
            // ValvaDexT3ServiceContext.getContextData produces.
            if (contextData == null) {
                return null;
            }

            // Payload is expected as byte[]
            if (!(contextData instanceof byte[])) {
                return null;
            }
            byte[] payloadBytes = (byte[]) contextData;

            // Deserialize using utility method
            return deserializePayload(payloadBytes);

        } catch (Throwable t) {
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 10, "T3 context extraction failed: " +
                        t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            return null;
        }
    }

    /**
     * IIOP 피기백: request 필드에서 getServiceContext(VALVADEX_TRACE_CONTEXT_ID_IIOP) via reflection.
     */
    private static RmiContextPayload extractViaCustomServiceContext(InboundRequest request) {
        try {
            // Reflection on ServerRequest.getServiceContext(int) with lazy caching
            if (IIOP_REQUEST_FIELD == null) {
                // Double-checked locking: the volatile field makes the reflected Field visible to
                // other threads once set, and the lock keeps two threads from resolving it at the
                // same time.
                synchronized (BasicServerRef.class) {
                    if (IIOP_REQUEST_FIELD == null) {
                        // Looks up a declared field named request on the runtime class of the
                        // incoming request. A class without it throws NoSuchFieldException, which
                        // the catch turns into null.
                        Field field = request.getClass().getDeclaredField("request");
                        field.setAccessible(true);
                        IIOP_REQUEST_FIELD = field;
                    }
                }
            }
            Object requestMessage = IIOP_REQUEST_FIELD.get(request);
            if (requestMessage == null) {
                return null;
            }

            if (IIOP_GET_SERVICE_CONTEXT_METHOD == null) {
                synchronized (BasicServerRef.class) {
                    if (IIOP_GET_SERVICE_CONTEXT_METHOD == null) {
                        // getMethod finds only public methods, including inherited ones.
                        IIOP_GET_SERVICE_CONTEXT_METHOD = requestMessage.getClass()
                                .getMethod("getServiceContext", int.class);
                    }
                }
            }
            // The context id is the hash of a fixed string, so the sending side must compute the
            // same hash for the lookup to match.
            Object serviceContext = IIOP_GET_SERVICE_CONTEXT_METHOD.invoke(requestMessage, VALVADEX_TRACE_CONTEXT_ID_IIOP);

            if (serviceContext == null) {
                return null;
            }

            // Extract raw payload bytes from the service context.
            byte[] payloadBytes;
            // A WebLogic ServiceContext is read directly, and any other object through a public
            // getContextData found by reflection. A value that is not a byte[] fails the cast and
            // ends in null.
            if (serviceContext instanceof ServiceContext) {
                ServiceContext ctx = (ServiceContext) serviceContext;
                payloadBytes = (byte[]) ctx.getContextData();
            } else {
                // Fallback: call getContextData() via reflection
                Method getContextDataMethod = serviceContext.getClass().getMethod("getContextData");
                payloadBytes = (byte[]) getContextDataMethod.invoke(serviceContext);
            }
            return deserializePayload(payloadBytes);

        } catch (Throwable t) {
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 10, "IIOP context extraction failed: " + t.getMessage());
            }
            return null;
        }
    }

    private static void extractClientIP(TraceContext ctx, InboundRequest request) {
        try {
            // Each link of the chain (endpoint, remote channel, address) may be null, and a null
            // stops the lookup without setting remoteAddr.
            EndPoint endpoint = request.getEndPoint();
            if (endpoint != null) {
                Channel channel = endpoint.getRemoteChannel();
                if (channel != null) {
                    InetAddress addr = channel.getInetAddress();
                    if (addr != null) {
                        ctx.remoteAddr = addr.getHostAddress();
                        // When IPv6 tracing is on, an address containing ':' is only flagged.
                        // Otherwise remoteIp is the int that DataInputX.toInt reads from
                        // IPUtil.toBytes of the text address, as for an IPv4 string like 10.0.0.5.
                        if (ConfTrace.trace_remote_ip6_enabled && ctx.remoteAddr.indexOf(':') >= 0) {
                            ctx.remoteAddrIPv6 = true;
                        } else {
                            ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(ctx.remoteAddr), 0);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 10, "Failed to extract client IP: " + t.getMessage());
            }
        }
    }

    private static void traceRmiHeader(TraceContext ctx, RmiContextPayload payload) {
        if (payload == null || payload.keys().isEmpty()) {
            return;
        }
        try {
            // The label text is registered under its hash in DataTextAgent.MESSAGE, so the step
            // itself carries only the hash.
            int hash = HashUtil.hash("RMI-HEADERS");
            DataTextAgent.MESSAGE.add(hash, "RMI-HEADERS");
            MessageStep step = new MessageStep();
            step.hash = hash;
            StringBuilder vb = new StringBuilder();
            // Each key becomes one line, in HashMap iteration order. For example, headers a=x and
            // b=y with b in the ignore list give the lines a=x and b=#. Values are cut by
            // StringUtil.limiting at 1024.
            for (String key : payload.keys()) {
                vb.append(key).append("=");
                if (!ConfTrace.trace_weblogic_rmi_header_ignore_keys.hasKey(key)) {
                    vb.append(StringUtil.limiting(payload.get(key), 1024)).append("\n");
                } else {
                    vb.append("#\n");
                }
            }
            step.desc = vb.toString();
            ctx.profile.add(step);
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Deserialize RmiContextPayload from byte array.
     *
     * @param payloadBytes Serialized payload bytes
     * @return Deserialized RmiContextPayload, or null if bytes are null/empty or deserialization fails
     */
    private static RmiContextPayload deserializePayload(byte[] payloadBytes) {
        if (payloadBytes == null || payloadBytes.length == 0) {
            return null;
        }

        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            bais = new ByteArrayInputStream(payloadBytes);
            // The overridden resolveClass admits only HashMap and String, the classes a payload
            // written by RmiContextPayload.write consists of. It rejects any other class before an
            // instance is created.
            ois = new ObjectInputStream(bais) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!"java.util.HashMap".equals(name) && !"java.lang.String".equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in RMI context payload");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Every failure, including a rejected class or truncated data, becomes null.
            return RmiContextPayload.read(ois);
        } catch (Throwable t) {
            return null;
        } finally {
            if (ois != null) {
                try { ois.close(); } catch (Exception e) { /* ignore */ }
            }
        }
    }

    /**
     * Keeps everything after the last dot, so a nested class keeps its $ part: a.b.Outer$Inner
     * gives Outer$Inner.
     */
    private static String getSimpleName(Class clazz) {
        String name = clazz.getName();
        int lastDot = name.lastIndexOf('.');
        return lastDot >= 0 ? name.substring(lastDot + 1) : name;
    }

}
