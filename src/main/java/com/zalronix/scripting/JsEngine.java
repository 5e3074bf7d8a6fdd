package com.zalronix.scripting;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;

/**
 * JsEngine – يغلّف سياق GraalVM JavaScript واحداً.
 */
public class JsEngine {
    private static final Logger LOG = Logger.getLogger(JsEngine.class.getName());
    private Context context;

    public JsEngine() {
        // ننشئ سياق GraalVM JavaScript جديد
        context = Context.newBuilder("js")
                .allowHostAccess(HostAccess.ALL) // هذا يسمح بالوصول لأعضاء كائنات Java الممرّرة إلى السياق.
                .build();
        LOG.info("GraalVM JavaScript context created.");
    }
    
    // تقوم بتقييم السكريبت مباشرة، وتعيد null عند حدوث خطأ.
    public Value evaluate(String script) {
        // A null return always means evaluation failed. A successful eval returns a Value, never
        // null.
        try {
            LOG.info("Executing script...");
            return context.eval("js", script);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error executing script: " + e.getMessage(), e);
            return null;
        }
    }

    /** يعيد السياق الأساسي */
    public Context getContext() {
        return context;
    }

    /** يغلق السياق إن وُجد */
    public void close() {
        // The field is not cleared after closing, so later getContext calls still return the
        // closed context.
        if (context != null) {
            try {
                context.close();
                LOG.info("GraalVM JavaScript context closed.");
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to close GraalVM context.", e);
            }
        }
    }
    
    // يعيد السياق إن كانت اللغة graal.js أو js، وإلا يرمي استثناء.
    public Context getContextForLanguage(String lang) {
        // Both names match case-insensitively and return the same single context. Any other name
        // throws.
        if ("graal.js".equalsIgnoreCase(lang) || "js".equalsIgnoreCase(lang)) {
            return context;
        }
        throw new RuntimeException("Engine not found: " + lang);
    }
}
