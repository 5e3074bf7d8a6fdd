/*
 * Generates BSL program source from a parsed strategy intent by filling line templates taken from
 * a JSON block library. The constructor loads three lookup maps that every later generate call
 * reads: library blocks, the language spec's function signatures, and the parser lexicon's
 * parameter definitions. generate picks an expert, indicator or script builder by strategy type.
 * The expert and script builders resolve the required blocks into emit order, gather their helpers
 * and inputs, render each section as text, and substitute the sections into the skeleton's
 * placeholders. Conditions become boolean expressions over per-bar indicator variables suffixed _0
 * and _1. Problems are collected as errors and warnings in a GenerationResult, and any placeholder
 * left in the output voids the source.
 */
package com.zalronix.bsl.generator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a {@link BSLIntentParser.StrategyIntent} into a BSL program.
 *
 * <p>An expert advisor, indicator or script is assembled from the program skeletons and code
 * blocks of {@code bsl-block-library.json}, selected according to the blocks the parsed intent
 * requires and laid out in the emit order recorded for each block.</p>
 */
public class BSLStrategyGenerator {

    /**
     * Both paths are absolute classpath resource names, opened through this class by readResource.
     */
    private static final String LIBRARY_RESOURCE = "/bsl/bsl-block-library.json";
    private static final String SPEC_RESOURCE = "/bsl/bsl-language-spec.json";

    /** Matches any unresolved placeholder left behind in an assembled section. */
    private static final Pattern TOKEN = Pattern.compile("\\{\\{([A-Z_]+)}}");

    /** All the diagnostics collected while generating a program. */
    public static class GenerationResult {
        /**
         * Copied from the intent before any validation, so both are filled even when generation
         * fails, as long as the intent is not null.
         */
        public String strategyName;
        public String fileName;
        /**
         * True only when no error was recorded and no placeholder survived.
         */
        public boolean success;
        /**
         * Assembled program text. It is null for an empty intent, when a builder throws, or when a
         * placeholder remains. An unknown block id still leaves it filled while success is false.
         */
        public String source;

        /**
         * Any entry here makes success false; warnings never do.
         */
        public final List<String> errors = new ArrayList<>();
        public final List<String> warnings = new ArrayList<>();
        public final List<String> notes = new ArrayList<>();
        /**
         * Filled only by the expert builder, with the resolved block ids in emit order; indicator
         * and script results leave it empty.
         */
        public final List<String> blocksUsed = new ArrayList<>();

        public boolean hasErrors() {
            return !errors.isEmpty();
        }
    }

    /**
     * Whole parsed library; kept after loading because templateLines reads program_skeletons from
     * it on every build.
     */
    private JsonObject library;
    /**
     * Parsed language spec; only its functions section is read, into the functions map.
     */
    private JsonObject spec;

    /** Blocks keyed by block id, preserving the order they were declared in. */
    private final Map<String, JsonObject> blocks = new LinkedHashMap<>();
    /** Helper blocks keyed by helper id. */
    private final Map<String, JsonObject> helpers = new LinkedHashMap<>();
    /** Function metadata keyed by function name. */
    private final Map<String, JsonObject> functions = new HashMap<>();
    /** Parameter definitions from the parser lexicon, keyed by parameter id. */
    private final Map<String, JsonObject> parameterDefs = new LinkedHashMap<>();

    /**
     * Loads all three sources eagerly, so a missing or unreadable resource fails construction with
     * IllegalStateException instead of failing a later generate call. The parser is used only for
     * its lexicon.
     */
    public BSLStrategyGenerator(BSLIntentParser parser) {
        loadLibrary();
        loadSpec();
        loadParameterDefinitions(parser.getLexicon());
    }

    // ------------------------------------------------------------------
    // Resource loading
    // ------------------------------------------------------------------

    private void loadLibrary() {
        // The library must hold a blocks array whose entries each carry an id. A repeated id
        // replaces the earlier block but keeps the earlier insertion position in the
        // LinkedHashMap.
        library = readResource(LIBRARY_RESOURCE, "block library");
        for (JsonElement element : library.getAsJsonArray("blocks")) {
            JsonObject block = element.getAsJsonObject();
            blocks.put(block.get("id").getAsString(), block);
        }
        // Helpers sit under helpers.blocks as an object keyed by helper id, unlike blocks, which
        // are an array of objects with an id field.
        JsonObject helperSection = library.getAsJsonObject("helpers");
        for (Map.Entry<String, JsonElement> entry :
                helperSection.getAsJsonObject("blocks").entrySet()) {
            helpers.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }
    }

    private void loadSpec() {
        spec = readResource(SPEC_RESOURCE, "language spec");
        // Functions are grouped under named arrays. The group names are ignored and every group is
        // flattened into one name-keyed map, so a name repeated across groups keeps the last
        // definition read.
        JsonObject groups = spec.getAsJsonObject("functions");
        for (Map.Entry<String, JsonElement> group : groups.entrySet()) {
            for (JsonElement element : group.getValue().getAsJsonArray()) {
                JsonObject function = element.getAsJsonObject();
                functions.put(function.get("name").getAsString(), function);
            }
        }
    }

    /**
     * Each lexicon parameter needs an id; its bsl_input is read later by inputNames and
     * renderInputs.
     */
    private void loadParameterDefinitions(JsonObject lexicon) {
        for (JsonElement element : lexicon.getAsJsonArray("parameters")) {
            JsonObject param = element.getAsJsonObject();
            parameterDefs.put(param.get("id").getAsString(), param);
        }
    }

    private JsonObject readResource(String resource, String label) {
        // try-with-resources closes the stream on every path. Any failure, including the not-found
        // exception thrown inside the try, is rewrapped by the catch below with the label in the
        // message and the original as cause.
        try (InputStream in = BSLStrategyGenerator.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(label + " resource not found on classpath: " + resource);
            }
            // Decoded explicitly as UTF-8; the top-level JSON value must be an object, or
            // getAsJsonObject throws.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load BSL " + label, e);
        }
    }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    public GenerationResult generate(BSLIntentParser.StrategyIntent intent) {
        GenerationResult result = new GenerationResult();
        // fileName is derived from strategyName; for example, MyEA gives MyEA.bsl.
        if (intent != null) {
            result.strategyName = intent.strategyName;
            result.fileName = intent.strategyName + ".bsl";
        }

        if (intent == null || intent.isEmpty()) {
            result.success = false;
            result.errors.add("The description did not contain enough information to build a strategy. " +
                    "At least one indicator or entry condition is required.");
            return result;
        }

        try {
            // Any strategyType other than indicator or script builds an expert advisor. A null
            // strategyType makes the String switch throw NullPointerException, which the catch
            // below reports.
            switch (intent.strategyType) {
                case "indicator":
                    result.source = buildIndicator(intent, result);
                    break;
                case "script":
                    result.source = buildScript(intent, result);
                    break;
                default:
                    result.source = buildExpert(intent, result);
                    break;
            }
        } catch (RuntimeException e) {
            // Runtime failures from malformed library or spec JSON, such as a block missing a
            // field, end here as an error with no source.
            result.success = false;
            result.errors.add("Internal generator error: " + e.getMessage());
            return result;
        }

        // A placeholder that survived assembly is reported as an internal error and no code is returned.
        Matcher leftover = TOKEN.matcher(result.source == null ? "" : result.source);
        // Only uppercase-and-underscore names inside double braces are detected, and only the
        // first one found is named in the error.
        if (leftover.find()) {
            result.success = false;
            result.errors.add("Internal generator error: unresolved placeholder {{"
                    + leftover.group(1) + "}} survived assembly. No code was produced.");
            result.source = null;
            return result;
        }
        // Errors recorded during assembly, such as an unknown block id, make success false while
        // the source is still returned.
        result.success = !result.hasErrors();
        return result;
    }

    // ------------------------------------------------------------------
    // Strategy type builders
    // ------------------------------------------------------------------

    private String buildExpert(BSLIntentParser.StrategyIntent intent, GenerationResult result) {
        // The block order fixed here decides the order of inputs, globals, helpers and every
        // rendered section below.
        Set<String> blockIds = resolveBlocks(intent, result);
        Set<String> helperIds = collectHelpers(blockIds);

        String inputs = renderInputs(collectInputs(blockIds, intent), intent, result);
        String globals = renderGlobals(blockIds);
        String helpersCode = renderHelpers(helperIds, intent);
        String functionBlocks = renderBlocks(blockIds, "function", intent, result);
        String management = renderManagementBlocks(blockIds, intent, result);
        String exitBlock = renderExitBlocks(blockIds, intent, result);
        String entryBlocks = renderEntryBlocks(blockIds, intent, result);
        String indicatorCalls = renderIndicatorCalls(intent, result);
        String entryFilter = renderEntryFilters(blockIds);

        // Each template line runs through the whole replacement chain, so a placeholder may sit on
        // any line. Section values span several lines, so one template line can expand into many.
        // Text inserted by an earlier replacement that spells a later placeholder is replaced as
        // well.
        List<String> template = templateLines("expert");
        StringBuilder source = new StringBuilder();
        for (String line : template) {
            source.append(line
                            .replace("{{STRATEGY_NAME}}", intent.strategyName)
                            .replace("{{INPUTS}}", inputs)
                            .replace("{{GLOBALS}}", globals)
                            .replace("{{HELPERS}}", helpersCode)
                            .replace("{{FUNCTION_BLOCKS}}", functionBlocks)
                            .replace("{{INDICATOR_CALLS}}", indicatorCalls)
                            .replace("{{MANAGEMENT_BLOCKS}}", management)
                            .replace("{{EXIT_BLOCKS}}", exitBlock)
                            .replace("{{ENTRY_BLOCKS}}", entryBlocks)
                            .replace("{{ENTRY_FILTERS}}", entryFilter))
                    .append('\n');
        }

        result.blocksUsed.addAll(blockIds);
        // Empty sections leave runs of blank lines behind, which collapseBlankRuns squeezes.
        return collapseBlankRuns(source.toString());
    }

    private String buildIndicator(BSLIntentParser.StrategyIntent intent, GenerationResult result) {
        // Indicator inputs come only from the intent's parameters; unlike collectInputs,
        // MagicNumber and LotSize are not added.
        Set<String> indicatorInputs = new LinkedHashSet<>();
        for (String parameterId : intent.parameters.keySet()) {
            JsonObject param = parameterDefs.get(parameterId);
            if (param != null) {
                indicatorInputs.addAll(inputNames(param));
            }
        }
        String inputs = renderInputs(indicatorInputs, intent, result);

        StringBuilder buffers = new StringBuilder();
        StringBuilder setup = new StringBuilder();
        StringBuilder body = new StringBuilder();

        // Buffer indexes follow the order of intent.indicators from 0, and the same index goes to
        // SetIndexBuffer and SetIndexLabel.
        int buffer = 0;
        for (BSLIntentParser.IndicatorUse use : intent.indicators) {
            // For example, variableName rsi gives the declaration double rsiBuffer[];, the calls
            // SetIndexBuffer(0, rsiBuffer) and SetIndexLabel(0, "rsi"), and a body line
            // rsiBuffer[i] = ... whose call gets the literal text i as its shift.
            String bufferName = use.variableName + "Buffer";
            buffers.append("double ").append(bufferName).append("[];\n");
            setup.append("   SetIndexBuffer(").append(buffer).append(", ").append(bufferName).append(");\n");
            setup.append("   SetIndexLabel(").append(buffer).append(", \"").append(use.variableName).append("\");\n");
            body.append("      ").append(bufferName).append("[i] = ")
                    .append(renderIndicatorCall(use, "i", result)).append(";\n");
            buffer++;
        }

        // With no indicators, every buffer section stays empty and the body holds only a comment
        // line.
        if (buffer == 0) {
            result.warnings.add("No indicator was recognised, so the calculation body is empty. " +
                    "Add an indicator to the description.");
            body.append("      // No indicator recognised in the description\n");
        }

        List<String> template = templateLines("indicator");
        StringBuilder source = new StringBuilder();
        for (String line : template) {
            source.append(line
                            .replace("{{STRATEGY_NAME}}", intent.strategyName)
                            .replace("{{INPUTS}}", inputs)
                            .replace("{{BUFFER_DECLARATIONS}}", trimTrailingNewline(buffers.toString()))
                            .replace("{{BUFFER_SETUP}}", trimTrailingNewline(setup.toString()))
                            .replace("{{CALCULATION_BODY}}", trimTrailingNewline(body.toString())))
                    .append('\n');
        }
        return collapseBlankRuns(source.toString());
    }

    private String buildScript(BSLIntentParser.StrategyIntent intent, GenerationResult result) {
        // Reuses the expert path's block resolution, inputs and helpers, but only BLK_CLOSE_ALL
        // changes what the script body does.
        Set<String> blockIds = resolveBlocks(intent, result);
        Set<String> helperIds = collectHelpers(blockIds);

        String inputs = renderInputs(collectInputs(blockIds, intent), intent, result);
        String helpersCode = renderHelpers(helperIds, intent);

        StringBuilder body = new StringBuilder();
        if (blockIds.contains("BLK_CLOSE_ALL")) {
            body.append("   CloseAllTrades();\n");
            body.append("   Print(\"All trades closed\");\n");
        } else {
            body.append("   Print(\"").append(intent.strategyName).append(" executed\");\n");
            result.warnings.add("The description did not specify a concrete script action, " +
                    "so the script only prints a message.");
        }

        List<String> template = templateLines("script");
        StringBuilder source = new StringBuilder();
        for (String line : template) {
            source.append(line
                            .replace("{{STRATEGY_NAME}}", intent.strategyName)
                            .replace("{{INPUTS}}", inputs)
                            .replace("{{HELPERS}}", helpersCode)
                            .replace("{{SCRIPT_BODY}}", trimTrailingNewline(body.toString())))
                    .append('\n');
        }
        return collapseBlankRuns(source.toString());
    }

    // ------------------------------------------------------------------
    // Block selection
    // ------------------------------------------------------------------

    /**
     * Decides which library blocks belong in the program: the blocks the intent requires, plus
     * the exit signal block when any exit condition was parsed. Unknown blocks are dropped and
     * reported as errors.
     */
    private Set<String> resolveBlocks(BSLIntentParser.StrategyIntent intent, GenerationResult result) {
        // Starts from the intent's required blocks in their given order; the set drops duplicates.
        Set<String> chosen = new LinkedHashSet<>(intent.requiredBlocks);

        // Exit conditions on either side pull in the exit block even when the intent did not list
        // it.
        if (!intent.longExit.isEmpty() || !intent.shortExit.isEmpty()) {
            chosen.add("BLK_EXIT_SIGNAL");
        }

        // Drop any block the library does not actually define.
        List<String> unknown = new ArrayList<>();
        // Unknown ids are gathered first and removed afterwards, because removing from the set
        // while iterating it would throw ConcurrentModificationException.
        for (String id : chosen) {
            if (!blocks.containsKey(id)) {
                unknown.add(id);
            }
        }
        for (String id : unknown) {
            chosen.remove(id);
            result.errors.add("The block library does not define '" + id + "'.");
        }

        // Return the blocks in emit order so the generated file reads top to bottom.
        List<String> ordered = new ArrayList<>(chosen);
        // List.sort is stable, so blocks with equal emit_order keep the intent's order.
        ordered.sort(Comparator.comparingInt(this::emitOrder));
        return new LinkedHashSet<>(ordered);
    }

    private int emitOrder(String blockId) {
        JsonObject block = blocks.get(blockId);
        // A block with no emit_order, or an id that is not in the library, ranks 999 and sorts
        // after every block with a smaller declared order.
        return block == null || !block.has("emit_order") ? 999 : block.get("emit_order").getAsInt();
    }

    /**
     * Helper ids are unioned across blocks in block order, with duplicates collapsed. They are not
     * checked against the helper map here; renderHelpers skips the unknown ones.
     */
    private Set<String> collectHelpers(Set<String> blockIds) {
        Set<String> helperIds = new LinkedHashSet<>();
        for (String blockId : blockIds) {
            JsonObject block = blocks.get(blockId);
            if (block != null && block.has("requires_helpers")) {
                for (JsonElement helper : block.getAsJsonArray("requires_helpers")) {
                    helperIds.add(helper.getAsString());
                }
            }
        }
        return helperIds;
    }

    /**
     * Builds the input names in this order: MagicNumber first, then each block's requires_inputs,
     * then the inputs of the intent's parameters, then LotSize for non-indicator types. The set
     * keeps each name at its first position.
     */
    private Set<String> collectInputs(Set<String> blockIds, BSLIntentParser.StrategyIntent intent) {
        Set<String> names = new LinkedHashSet<>();
        names.add("MagicNumber");

        for (String blockId : blockIds) {
            JsonObject block = blocks.get(blockId);
            if (block != null && block.has("requires_inputs")) {
                for (JsonElement input : block.getAsJsonArray("requires_inputs")) {
                    names.add(input.getAsString());
                }
            }
        }
        for (String parameterId : intent.parameters.keySet()) {
            JsonObject param = parameterDefs.get(parameterId);
            // A parameter missing from the lexicon contributes no inputs and raises no warning.
            if (param == null) {
                continue;
            }
            for (String name : inputNames(param)) {
                names.add(name);
            }
        }
        // LotSize is appended last, so it lands at the end only when no block or parameter already
        // named it.
        if (!"indicator".equals(intent.strategyType)) {
            names.add("LotSize");
        }
        return names;
    }

    /**
     * bsl_input is either a single declaration object or an array of them, and the names come back
     * in that order. Every parameter must carry bsl_input, or isJsonArray is called on null.
     */
    private List<String> inputNames(JsonObject parameter) {
        List<String> names = new ArrayList<>();
        JsonElement input = parameter.get("bsl_input");
        if (input.isJsonArray()) {
            for (JsonElement item : input.getAsJsonArray()) {
                names.add(item.getAsJsonObject().get("name").getAsString());
            }
        } else {
            names.add(input.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    private String renderInputs(Set<String> names, BSLIntentParser.StrategyIntent intent, GenerationResult result) {
        // Index every known input declaration so names can be resolved without re-scanning.
        Map<String, JsonObject> declarations = new LinkedHashMap<>();
        // Maps an input name to the raw value the intent gave for its parameter.
        Map<String, String> overrides = new HashMap<>();

        // Declarations are indexed from every lexicon parameter, not just the ones the intent
        // used, so block inputs can resolve to lexicon defaults. A name declared by two parameters
        // keeps the last declaration.
        for (Map.Entry<String, JsonObject> entry : parameterDefs.entrySet()) {
            JsonElement input = entry.getValue().get("bsl_input");
            if (input.isJsonArray()) {
                for (JsonElement item : input.getAsJsonArray()) {
                    JsonObject obj = item.getAsJsonObject();
                    declarations.put(obj.get("name").getAsString(), obj);
                }
            } else {
                JsonObject obj = input.getAsJsonObject();
                declarations.put(obj.get("name").getAsString(), obj);
            }

            String provided = intent.parameters.get(entry.getKey());
            if (provided != null) {
                List<String> names2 = inputNames(entry.getValue());
                // A value is applied only to a parameter with exactly one input. A parameter that
                // expands to several inputs keeps all their defaults.
                if (names2.size() == 1) {
                    overrides.put(names2.get(0), provided);
                }
            }
        }

        // A declaration is synthesised here when no lexicon parameter declares MagicNumber,
        // because collectInputs always requests that name.
        if (!declarations.containsKey("MagicNumber")) {
            JsonObject magic = new JsonObject();
            magic.addProperty("type", "int");
            magic.addProperty("name", "MagicNumber");
            magic.addProperty("default", 20260801);
            magic.addProperty("comment", "Unique identifier for this robot");
            declarations.put("MagicNumber", magic);
        }

        List<String> rows = new ArrayList<>();
        int typeWidth = 0;
        int nameWidth = 0;
        List<JsonObject> chosen = new ArrayList<>();
        // The first pass keeps only declared names and measures the widest type and name so that
        // all rows line up. Undeclared names, such as a block input absent from the lexicon, are
        // skipped with a warning.
        for (String name : names) {
            JsonObject decl = declarations.get(name);
            if (decl == null) {
                result.warnings.add("No declaration is known for input '" + name + "', so it was skipped.");
                continue;
            }
            chosen.add(decl);
            typeWidth = Math.max(typeWidth, decl.get("type").getAsString().length());
            nameWidth = Math.max(nameWidth, name.length());
        }

        for (JsonObject decl : chosen) {
            String type = decl.get("type").getAsString();
            String name = decl.get("name").getAsString();
            // Without an override, the declaration must carry a default.
            String value = overrides.containsKey(name) ? overrides.get(name) : decl.get("default").getAsString();

            // Strings are quoted unless they already start with a quote, so abc becomes "abc".
            if ("string".equals(type) && !value.startsWith("\"")) {
                value = "\"" + value + "\"";
            }
            // Doubles without a dot gain .0, so 2 becomes 2.0, while 0.5 is left as is.
            if ("double".equals(type) && !value.contains(".")) {
                value = value + ".0";
            }

            // With int and double as the only types, typeWidth is 6. Together with a nameWidth of
            // 11, this gives rows such as input int    MagicNumber = ...; and input double LotSize
            // = ...;.
            StringBuilder row = new StringBuilder("input ");
            row.append(pad(type, typeWidth)).append(' ');
            row.append(pad(name, nameWidth)).append(" = ").append(value).append(';');
            if (decl.has("comment")) {
                row.append("   // ").append(decl.get("comment").getAsString());
            }
            rows.add(row.toString());
        }

        // Yields an empty string when no name resolved to a declaration.
        return String.join("\n", rows);
    }

    private String renderGlobals(Set<String> blockIds) {
        List<String> globals = new ArrayList<>();
        for (String blockId : blockIds) {
            JsonObject block = blocks.get(blockId);
            if (block != null && block.has("globals")) {
                for (JsonElement global : block.getAsJsonArray("globals")) {
                    String value = global.getAsString();
                    // Globals are deduplicated by exact text across blocks, keeping the first
                    // occurrence.
                    if (!globals.contains(value)) {
                        globals.add(value);
                    }
                }
            }
        }
        // The literal // none fills the slot when no block declares globals.
        return globals.isEmpty() ? "// none" : String.join("\n", globals);
    }

    private String renderHelpers(Set<String> helperIds, BSLIntentParser.StrategyIntent intent) {
        List<String> code = new ArrayList<>();
        for (String helperId : helperIds) {
            JsonObject helper = helpers.get(helperId);
            // Helper ids with no library entry are skipped silently, unlike unknown blocks, which
            // resolveBlocks reports as errors.
            if (helper == null) {
                continue;
            }
            // Each helper gets the same MAGIC and SYMBOL substitution as blocks, and helpers are
            // separated by a blank line.
            code.add(substitute(joinCode(helper.getAsJsonArray("code")), intent));
        }
        return code.isEmpty() ? "// none" : String.join("\n\n", code);
    }

    private String renderBlocks(Set<String> blockIds, String emitIn,
                                BSLIntentParser.StrategyIntent intent, GenerationResult result) {
        List<String> code = new ArrayList<>();
        for (String blockId : blockIds) {
            JsonObject block = blocks.get(blockId);
            // Keeps blocks whose emit_in equals emitIn exactly, and every block reached here must
            // declare emit_in. The output is left unindented, unlike the OnTick sections.
            if (block == null || !emitIn.equals(block.get("emit_in").getAsString())) {
                continue;
            }
            code.add(substitute(joinCode(block.getAsJsonArray("code")), intent));
        }
        return code.isEmpty() ? "// none" : String.join("\n\n", code);
    }

    private String renderManagementBlocks(Set<String> blockIds, BSLIntentParser.StrategyIntent intent,
                                          GenerationResult result) {
        List<String> code = new ArrayList<>();
        for (String blockId : blockIds) {
            JsonObject block = blocks.get(blockId);
            if (block == null || !"OnTick".equals(block.get("emit_in").getAsString())) {
                continue;
            }
            // Only OnTick blocks with emit order 70 or higher count as management blocks.
            if (emitOrder(blockId) >= 70) {
                // Indented one level for its slot in the template.
                code.add(indent(substitute(joinCode(block.getAsJsonArray("code")), intent)));
            }
        }
        // Returns an empty string rather than // none when nothing qualifies.
        return String.join("\n\n", code);
    }

    private String renderExitBlocks(Set<String> blockIds, BSLIntentParser.StrategyIntent intent, GenerationResult result) {
        // The exit placeholders are filled before substitute runs. A side with no renderable
        // condition becomes false, so it never exits on a signal.
        if (!blockIds.contains("BLK_EXIT_SIGNAL")) {
            return "";
        }
        String template = joinCode(blocks.get("BLK_EXIT_SIGNAL").getAsJsonArray("code"));
        String code = template
                .replace("{{EXIT_LONG}}", renderConditions(intent.longExit, "false"))
                .replace("{{EXIT_SHORT}}", renderConditions(intent.shortExit, "false"));
        return indent(substitute(code, intent));
    }

    private String renderEntryBlocks(Set<String> blockIds, BSLIntentParser.StrategyIntent intent, GenerationResult result) {
        List<String> code = new ArrayList<>();

        // Each direction is emitted only when its block was resolved. Its condition falls back to
        // false, then the trade guard and the lot expression are spliced in.
        if (blockIds.contains("BLK_ENTRY_LONG")) {
            String template = joinCode(blocks.get("BLK_ENTRY_LONG").getAsJsonArray("code"));
            String body = template
                    .replace("{{ENTRY_LONG}}", guarded(renderConditions(intent.longEntry, "false"), blockIds, "OP_BUY"))
                    .replace("{{LOTS}}", lotExpression(blockIds, "OP_BUY"));
            code.add(indent(substitute(body, intent)));
        }
        if (blockIds.contains("BLK_ENTRY_SHORT")) {
            String template = joinCode(blocks.get("BLK_ENTRY_SHORT").getAsJsonArray("code"));
            String body = template
                    .replace("{{ENTRY_SHORT}}", guarded(renderConditions(intent.shortEntry, "false"), blockIds, "OP_SELL"))
                    .replace("{{LOTS}}", lotExpression(blockIds, "OP_SELL"));
            code.add(indent(substitute(body, intent)));
        }

        if (code.isEmpty()) {
            result.warnings.add("No entry direction was recognised, so no order is ever placed. " +
                    "Say buy, sell or both in the description.");
            return "   // No entry condition was recognised";
        }
        String rendered = String.join("\n\n", code);
        // The check is textual on the assembled code, so it fires only when false directly follows
        // "if (" in a block. With the guard in place the text is still "false &&
        // CanOpenMore(...)", so it still matches.
        if (rendered.contains("if (false")) {
            // A condition left as false compiles but never trades that side, so warn about it.
            result.warnings.add("An entry condition could not be built from the description "
                    + "and was left as false, so that side never triggers. "
                    + "Describe the entry rule more explicitly.");
        }
        return rendered;
    }

    /**
     * With BLK_MAX_TRADES_GUARD resolved, the condition (a_0 > b_0) for OP_BUY becomes (a_0 > b_0)
     * && CanOpenMore(OP_BUY).
     */
    private String guarded(String condition, Set<String> blockIds, String operation) {
        if (!blockIds.contains("BLK_MAX_TRADES_GUARD")) {
            return condition;
        }
        return condition + " && CanOpenMore(" + operation + ")";
    }

    /**
     * Precedence runs lot multiplier, then risk sizing, then the fixed LotSize input, so when both
     * sizing blocks are resolved LotFor wins.
     */
    private String lotExpression(Set<String> blockIds, String operation) {
        if (blockIds.contains("BLK_LOT_MULTIPLIER")) {
            return "LotFor(" + operation + ")";
        }
        if (blockIds.contains("BLK_RISK_LOT_SIZING")) {
            return "CalculateLot()";
        }
        return "LotSize";
    }

    private String renderEntryFilters(Set<String> blockIds) {
        List<String> filters = new ArrayList<>();
        for (String blockId : blockIds) {
            JsonObject block = blocks.get(blockId);
            if (block != null && block.has("provides_expression")) {
                String expr = block.get("provides_expression").getAsString();
                // A provides_expression counts as a filter only when it ends in () and does not
                // start with CalculateLot or CloseAllTrades. Qualifying filters are joined with
                // &&, and no filter yields true.
                if (expr.endsWith("()") && !expr.startsWith("CalculateLot") && !expr.startsWith("CloseAllTrades")) {
                    filters.add(expr);
                }
            }
        }
        return filters.isEmpty() ? "true" : String.join(" && ", filters);
    }

    private String renderIndicatorCalls(BSLIntentParser.StrategyIntent intent, GenerationResult result) {
        if (intent.indicators.isEmpty()) {
            return "   // No indicator required";
        }
        List<String> lines = new ArrayList<>();
        lines.add("   // Indicator values for the current and previous bar");
        for (BSLIntentParser.IndicatorUse use : intent.indicators) {
            // Each indicator is evaluated at shift 0 and shift 1 into variableName_0 and
            // variableName_1, the names renderCondition refers to; variableName fast gives fast_0
            // and fast_1.
            String shift0 = renderIndicatorCall(use, "0", result);
            String shift1 = renderIndicatorCall(use, "1", result);
            lines.add("   double " + use.variableName + "_0 = " + shift0 + ";");
            lines.add("   double " + use.variableName + "_1 = " + shift1 + ";");
        }
        return String.join("\n", lines);
    }

    // ------------------------------------------------------------------
    // Indicator call construction from spec metadata
    // ------------------------------------------------------------------

    /**
     * Builds a call to the given indicator with the given shift. The signature is read from
     * the language spec so the argument order and count match the builtin.
     */
    private String renderIndicatorCall(BSLIntentParser.IndicatorUse use, String shift, GenerationResult result) {
        // A function missing from the spec becomes the literal 0 plus an error, so the program
        // still assembles but success ends up false.
        JsonObject function = functions.get(use.function);
        if (function == null) {
            result.errors.add("Function '" + use.function + "' is not present in the language spec.");
            return "0";
        }

        // A spec entry without parameters yields a call with no arguments, such as name().
        JsonArray parameters = function.has("parameters") ? function.getAsJsonArray("parameters") : new JsonArray();
        List<String> args = new ArrayList<>();

        // Arguments are appended in the array order of the spec, while each choice below depends
        // on the parameter's position field.
        for (JsonElement element : parameters) {
            JsonObject param = element.getAsJsonObject();
            int position = param.get("position").getAsInt();
            String paramName = param.has("name") && !param.get("name").isJsonNull()
                    ? param.get("name").getAsString() : null;

            // Position 0 always receives Symbol() and position 1 always receives 0, whatever the
            // spec names them.
            if (position == 0) {
                args.add("Symbol()");
                continue;
            }
            if (position == 1) {
                args.add("0");
                continue;
            }

            // The last parameter, when its name ends in "shift", receives the bar shift.
            if (paramName != null && paramName.toLowerCase(Locale.ROOT).endsWith("shift")
                    && position == parameters.size() - 1) {
                // With five parameters, position 4 named shift gets 0 or 1 from
                // renderIndicatorCalls, or i from the indicator builder. A shift-named parameter
                // at any other position is filled like an ordinary argument.
                args.add(shift);
                continue;
            }

            // The lookup tries the exact spec name, then its lowercase form, so an argument keyed
            // period matches a spec name Period. Failing both, the spec default or a type default
            // is used.
            String value = paramName != null ? use.arguments.get(paramName) : null;
            if (value == null && paramName != null) {
                value = use.arguments.get(stripCase(paramName));
            }
            if (value == null) {
                value = defaultForType(param);
            }
            args.add(value);
        }

        return use.function + "(" + String.join(", ", args) + ")";
    }

    /**
     * Uses Locale.ROOT so the result does not depend on the JVM's default locale.
     */
    private String stripCase(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private String defaultForType(JsonObject param) {
        // A non-null spec default wins. Otherwise the type decides, with a missing type treated as
        // int; a string parameter defaults to Symbol() rather than a literal.
        if (param.has("default") && !param.get("default").isJsonNull()) {
            return param.get("default").getAsString();
        }
        String type = param.has("type") && !param.get("type").isJsonNull()
                ? param.get("type").getAsString() : "int";
        switch (type) {
            case "double":
                return "0.0";
            case "bool":
                return "false";
            case "string":
                return "Symbol()";
            default:
                return "0";
        }
    }

    // ------------------------------------------------------------------
    // Condition rendering
    // ------------------------------------------------------------------

    private String renderConditions(List<BSLIntentParser.ConditionClause> clauses, String fallback) {
        // Null or empty clause lists give the fallback. Clauses that cannot be rendered are
        // dropped and the rest are joined with &&, so one usable clause out of three still yields
        // a condition.
        if (clauses == null || clauses.isEmpty()) {
            return fallback;
        }
        List<String> rendered = new ArrayList<>();
        for (BSLIntentParser.ConditionClause clause : clauses) {
            String expr = renderCondition(clause);
            if (expr != null) {
                rendered.add(expr);
            }
        }
        return rendered.isEmpty() ? fallback : String.join(" && ", rendered);
    }

    private String renderCondition(BSLIntentParser.ConditionClause clause) {
        String left = clause.left;
        String right = clause.right;
        // Returns null for a clause it cannot express: no left operand, an unknown condition id, a
        // comparison without a right side, or a crossing of an operand with itself.
        if (left == null) {
            return null;
        }
        switch (clause.conditionId) {
            case "COND_RISING":
                // Compares the current bar with the previous one; left fast gives (fast_0 >
                // fast_1).
                return "(" + left + "_0 > " + left + "_1)";
            case "COND_FALLING":
                return "(" + left + "_0 < " + left + "_1)";
            case "COND_GREATER":
                if (right == null) {
                    return null;
                }
                return "(" + left + "_0 > " + operand(right) + ")";
            case "COND_LESS":
                if (right == null) {
                    return null;
                }
                return "(" + left + "_0 < " + operand(right) + ")";
            case "COND_CROSS_ABOVE":
                if (right == null || right.equals(left)) {
                    return null;
                }
                // The left side was at or below on the previous bar and strictly above now. fast
                // over slow gives (fast_1 <= slow_1 && fast_0 > slow_0), and fast over 50 gives
                // (fast_1 <= 50 && fast_0 > 50).
                return "(" + left + "_1 <= " + barValue(right, 1) + " && "
                        + left + "_0 > " + barValue(right, 0) + ")";
            case "COND_CROSS_BELOW":
                if (right == null || right.equals(left)) {
                    return null;
                }
                return "(" + left + "_1 >= " + barValue(right, 1) + " && "
                        + left + "_0 < " + barValue(right, 0) + ")";
            case "COND_OVERBOUGHT":
                // Without a parsed level, the thresholds are 70 for overbought and 30 for
                // oversold.
                return "(" + left + "_0 > " + (clause.level != null ? clause.level : "70") + ")";
            case "COND_OVERSOLD":
                return "(" + left + "_0 < " + (clause.level != null ? clause.level : "30") + ")";
            default:
                return null;
        }
    }

    /** Renders a condition operand: a numeric literal stays a literal, anything else is treated as an indicator. */
    private String operand(String value) {
        return isNumeric(value) ? value : value + "_0";
    }

    private String barValue(String value, int shift) {
        // Works like operand, but the caller picks the bar shift, which crossings need in order to
        // compare both bars.
        return isNumeric(value) ? value : value + "_" + shift;
    }

    private boolean isNumeric(String value) {
        // Only plain decimals count: 5, -2 and 1.5 match, while .5, +5 and 1e3 do not and get a
        // bar suffix like indicator names.
        return value != null && value.matches("-?\\d+(\\.\\d+)?");
    }

    // ------------------------------------------------------------------
    // Template helpers
    // ------------------------------------------------------------------

    private List<String> templateLines(String skeletonId) {
        // A missing skeleton id makes getAsJsonObject return null and the next call throw, which
        // generate reports as an internal error.
        JsonArray template = library.getAsJsonObject("program_skeletons")
                .getAsJsonObject(skeletonId).getAsJsonArray("template");
        List<String> lines = new ArrayList<>();
        for (JsonElement line : template) {
            lines.add(line.getAsString());
        }
        return lines;
    }

    /**
     * Library code is stored one line per array element; joining with newlines leaves no trailing
     * newline.
     */
    private String joinCode(JsonArray codeArray) {
        List<String> lines = new ArrayList<>();
        for (JsonElement line : codeArray) {
            lines.add(line.getAsString());
        }
        return String.join("\n", lines);
    }

    private String substitute(String code, BSLIntentParser.StrategyIntent intent) {
        // Only MAGIC and SYMBOL are filled here. Any other placeholder in a block must be replaced
        // by the caller first, or generate rejects the output.
        return code
                .replace("{{MAGIC}}", "MagicNumber")
                .replace("{{SYMBOL}}", "Symbol()");
    }

    /** Indents a multi-line fragment so it nests correctly inside the template. */
    private String indent(String code) {
        StringBuilder sb = new StringBuilder();
        // Splitting with limit -1 keeps trailing empty strings so that blank lines survive. Blank
        // lines stay unindented, so a, empty, b becomes "   a", "", "   b".
        for (String line : code.split("\n", -1)) {
            sb.append(line.isEmpty() ? "" : "   " + line).append('\n');
        }
        return trimTrailingNewline(sb.toString());
    }

    /**
     * Right-pads with spaces; text already at or past width is returned unchanged.
     */
    private String pad(String text, int width) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private String trimTrailingNewline(String text) {
        // Removes at most one trailing newline.
        return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
    }

    private String collapseBlankRuns(String text) {
        // A run of three or more blank or whitespace-only lines becomes two blank lines. The match
        // starts after the previous line's newline, so "a\n\n\n\nb" turns into "a\n\n\nb".
        return text.replaceAll("(?m)(^[ \t]*\r?\n){3,}", "\n\n");
    }
}
