/*
 * Runs named JavaScript sources, each in its own GraalVM polyglot context, and lets callers later
 * call their global functions. runScript creates a context, exposes the TradingApi account map as
 * the global TradingAPI, registers the context under the name, then evaluates the source.
 * stopScript removes the context and closes it. The concurrent scripts map is the only shared
 * state; a name stays taken until it is stopped, even after the top-level code has finished.
 */
package com.zalronix.scripting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * ScriptRunner (GraalVM Edition)
 */
public class ScriptRunner {
    private static final Logger LOG = Logger.getLogger(ScriptRunner.class.getName());

    /**
     * Script name mapped to its open context; an entry is present from registration until
     * stopScript removes it.
     */
    private final Map<String, ScriptHandle> scripts;
    private final TradingApi tradingApi;

    public ScriptRunner(TradingApi tradingApi) {
        this.tradingApi = tradingApi;
        this.scripts = new ConcurrentHashMap<>();
    }

    private static class ScriptHandle {
        final Context context;
        ScriptHandle(Context context) {
            this.context = context;
        }
    }

    public String loadScriptFile(String filePath) throws IOException {
        LOG.info("Loading script from file: " + filePath);
        byte[] bytes = Files.readAllBytes(Paths.get(filePath));
        // Decoded with the platform's default charset.
        return new String(bytes);
    }

    public void runScript(String scriptName, String scriptSource) {
        // A name must be free before reuse; call stopScript first to run it again.
        if (scripts.containsKey(scriptName)) {
            throw new IllegalStateException("Script with name '" + scriptName + "' is already running.");
        }
        LOG.info("Running script: " + scriptName);

        // Create GraalVM Context
        Context context = Context.newBuilder("js")
                .allowHostAccess(HostAccess.ALL)
                .build();

        // Expose the account data under the name TradingAPI
        Value bindings = context.getBindings("js");
        // Wraps the live account map, so scripts read its entries directly and any member a script
        // assigns is put into that same map. The order methods are not exposed.
        bindings.putMember("TradingAPI", ProxyObject.fromMap(tradingApi.getAccount()));

        ScriptHandle handle = new ScriptHandle(context);
        // Registered before evaluation so that stopScript can find and close the context if
        // evaluation throws.
        scripts.put(scriptName, handle);

        try {
            context.eval("js", scriptSource);
            LOG.info("Script '" + scriptName + "' executed successfully.");
        } catch (PolyglotException e) {
            LOG.log(Level.SEVERE, "Error executing script '" + scriptName + "': " + e.getMessage(), e);
            // On a script error, the context is closed and the name freed before the exception is
            // rethrown.
            stopScript(scriptName);
            throw e;
        }
    }

    public void stopScript(String scriptName) {
        // Removal comes first, so a second stop for the same name finds nothing and only logs a
        // warning.
        ScriptHandle handle = scripts.remove(scriptName);
        if (handle != null) {
            try {
                handle.context.close();
                LOG.info("Script '" + scriptName + "' stopped and context closed.");
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to close context for script '" + scriptName + "'", e);
            }
        } else {
            LOG.warning("Attempted to stop script '" + scriptName + "' which is not running.");
        }
    }

    public void stopAllScripts() {
        // Iterates over a snapshot of the names, since stopScript removes entries during the loop.
        for (String name : Set.copyOf(scripts.keySet())) {
            stopScript(name);
        }
    }

    public boolean isScriptRunning(String scriptName) {
        return scripts.containsKey(scriptName);
    }
    
    /**
     * Lets the checked NoSuchMethodException below escape without a throws clause.
     */
    @SneakyThrows
    public Object invokeFunction(String scriptName, String functionName, Object... args) {
        ScriptHandle handle = scripts.get(scriptName);
        if (handle == null) {
            throw new IllegalStateException("Script '" + scriptName + "' is not running.");
        }
        Context context = handle.context;
        // Looks the function up among the context's global bindings; the null check covers a name
        // that isn't found.
        Value function = context.getBindings("js").getMember(functionName);
    
        if (function != null && function.canExecute()) {
            try {
                Value result = function.execute(args);
                // Host objects come back as the original Java object; other values are converted
                // by as(Object.class), e.g. a JS string becomes a String.
                return result.isHostObject() ? result.asHostObject() : result.as(Object.class);
            } catch (PolyglotException e) {
                LOG.log(Level.SEVERE, "Error invoking function '" + functionName + "' in script '" + scriptName + "': " + e.getMessage(), e);
                throw e;
            }
        } else {
            throw new NoSuchMethodException("Function '" + functionName + "' not found or not executable in script '" + scriptName + "'");
        }
    }
}
