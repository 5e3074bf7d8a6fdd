/*
 * Turns a parsed strategy spec into BSL source text. The constructor loads two JSON resources from
 * the classpath and indexes their blocks, helpers, functions and lexicon parameters into maps,
 * which later calls only read. Each generate call picks one of three builders by the spec's
 * template. The builder renders sections such as inputs, globals, helpers, indicator calls and
 * condition expressions as strings, substitutes them into a skeleton's lines and collapses long
 * blank runs. Errors and warnings collect in a fresh GenerationResult, and success is decided only
 * after the final scan for leftover placeholders.
 */
package com.zalronix.bsl.codegen;

import com.zalronix.bsl.codegen.IntentParser.Condition;
import com.zalronix.bsl.codegen.IntentParser.Indicator;
import com.zalronix.bsl.codegen.IntentParser.StrategySpec;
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
 * Assembles a BSL strategy document from a parsed {@link StrategySpec}.
 *
 * Everything the generator uses lives in two data files, so the engine
 * holds no strategy knowledge:
 *
 *  - bsl-block-library.json  — named code blocks, emit zones, helpers,
 *                              globals, required inputs, program skeletons.
 *  - bsl-language-spec.json  — function signatures (indicator calls).
 *
 * The assembly is linear: choose a skeleton, fill its placeholders with
 * blocks and helpers that the spec selected. A placeholder that survives
 * assembly fails the generation and no code is produced.
 */
public class StrategyGenerator {

    /**
     * A leading slash makes Class.getResourceAsStream resolve the path from the classpath root
     * rather than from this class's package.
     */
    private static final String BLOCK_LIBRARY_PATH = "/bsl/bsl-block-library.json";
    private static final String LANGUAGE_SPEC_PATH = "/bsl/bsl-language-spec.json";
    /**
     * Matches double-brace names made only of uppercase letters and underscores, capturing the
     * name in group 1; for example "{{ENTRY_LONG}}" matches, while a name with lowercase letters
     * or digits is not detected by the leftover scan.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\{([A-Z_]+)}}");

    /**
     * Kept after loading because loadTemplate reads program_skeletons from it on every generation.
     */
    private JsonObject blockLibrary;
    private JsonObject languageSpec;

    /**
     * Keyed by each block's "id"; a block whose id repeats replaces the earlier one.
     */
    private final Map<String, JsonObject> blocksById = new LinkedHashMap<>();
    /**
     * Keyed by the property names of the helpers.blocks object, not by a field inside each helper.
     */
    private final Map<String, JsonObject> helperBlocksById = new LinkedHashMap<>();
    /**
     * Function categories are flattened here, so a name that appears in two categories keeps
     * whichever was read last.
     */
    private final Map<String, JsonObject> functionsByName = new HashMap<>();
    /**
     * Iteration order matters in buildInputDeclarations, where a later parameter declaring the
     * same input name overwrites the earlier declaration.
     */
    private final Map<String, JsonObject> parametersById = new LinkedHashMap<>();

    /**
     * The order is fixed only by these calls. A missing resource, malformed JSON or a missing
     * expected key makes the constructor throw, so no half-indexed generator is returned.
     */
    public StrategyGenerator(IntentParser parser) {
        loadBlockLibrary();
        loadLanguageSpec();
        indexParameters(parser.getLexicon());
    }

    private void loadBlockLibrary() {
        blockLibrary = loadJsonResource(BLOCK_LIBRARY_PATH, "block library");
        // Expects a top-level "blocks" array whose entries each carry a string "id"; an entry
        // without one throws during construction.
        for (JsonElement element : blockLibrary.getAsJsonArray("blocks")) {
            JsonObject block = element.getAsJsonObject();
            blocksById.put(block.get("id").getAsString(), block);
        }
        JsonObject helpers = blockLibrary.getAsJsonObject("helpers").getAsJsonObject("blocks");
        for (Map.Entry<String, JsonElement> entry : helpers.entrySet()) {
            helperBlocksById.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }
    }

    private void loadLanguageSpec() {
        languageSpec = loadJsonResource(LANGUAGE_SPEC_PATH, "language spec");
        // "functions" is an object of category arrays; only the entries are indexed, and category
        // names are dropped.
        JsonObject categories = languageSpec.getAsJsonObject("functions");
        for (Map.Entry<String, JsonElement> category : categories.entrySet()) {
            for (JsonElement element : category.getValue().getAsJsonArray()) {
                JsonObject function = element.getAsJsonObject();
                functionsByName.put(function.get("name").getAsString(), function);
            }
        }
    }

    private void indexParameters(JsonObject lexicon) {
        // The lexicon's "parameters" entries each need a string "id"; their "bsl_input" is read
        // later, when inputs are declared.
        for (JsonElement element : lexicon.getAsJsonArray("parameters")) {
            JsonObject parameter = element.getAsJsonObject();
            parametersById.put(parameter.get("id").getAsString(), parameter);
        }
    }

    private JsonObject loadJsonResource(String path, String kind) {
        // try-with-resources closes the stream on both the success and failure paths.
        try (InputStream stream = StrategyGenerator.class.getResourceAsStream(path)) {
            // A null stream is how getResourceAsStream reports a missing resource.
            if (stream == null) {
                throw new IllegalStateException(kind + " resource not found on classpath: " + path);
            }
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load BSL " + kind, e);
        }
    }

    /** Main entry point: build BSL code from the parsed strategy spec. */
    public GenerationResult generate(StrategySpec spec) {
        // A new result per call keeps errors and warnings from one generation out of the next.
        GenerationResult result = new GenerationResult();
        // The name and file name are filled in before the emptiness check, so a caller can still
        // show them when generation is refused.
        if (spec != null) {
            result.strategyName = spec.strategyName;
            result.fileName = spec.strategyName + ".bsl";
        }

        if (spec == null || spec.isEmpty()) {
            result.success = false;
            result.errors.add("The description did not contain enough information to build a strategy. "
                    + "At least one indicator or entry condition is required.");
            return result;
        }

        try {
            // Any template other than "indicator" or "script" falls through to the expert builder.
            // A null template makes the string switch throw NullPointerException, which the catch
            // below records as an error.
            switch (spec.template) {
                case "indicator" -> result.code = buildIndicatorStrategy(spec, result);
                case "script" -> result.code = buildScriptStrategy(spec, result);
                default -> result.code = buildExpertStrategy(spec, result);
            }
        } catch (RuntimeException e) {
            result.success = false;
            result.errors.add("Internal generator error: " + e.getMessage());
            return result;
        }

        // A surviving placeholder fails the generation; the code is discarded.
        Matcher leftover = PLACEHOLDER_PATTERN.matcher(result.code == null ? "" : result.code);
        // Only the first surviving placeholder is named in the error.
        if (leftover.find()) {
            result.success = false;
            result.errors.add("Internal generator error: unresolved placeholder {{" + leftover.group(1)
                    + "}} survived assembly. No code was produced.");
            result.code = null;
            return result;
        }

        // Warnings never affect success. Errors that builders recorded without throwing, such as
        // an unknown block or function, still make success false even though code is returned.
        result.success = !result.hasErrors();
        return result;
    }

    // ---------------------------------------------------------------------
    // Expert advisor assembly
    // ---------------------------------------------------------------------

    private String buildExpertStrategy(StrategySpec spec, GenerationResult result) {
        // Resolution must come first because helpers, inputs and every section below iterate this
        // emit-ordered set, so their output follows emit_order.
        Set<String> blockIds = resolveBlocks(spec, result);
        Set<String> helperIds = requiredHelpers(blockIds);

        String inputs = buildInputDeclarations(requiredInputs(blockIds, spec), spec, result);
        String globals = buildGlobals(blockIds);
        String helpers = buildHelperBlocks(helperIds, spec);
        String functionBlocks = buildBlocksEmittedIn(blockIds, "function", spec, result);
        String managementBlocks = buildOnTickBlocks(blockIds, spec, result);
        String exitBlocks = buildExitBlocks(blockIds, spec, result);
        String entryBlocks = buildEntryBlocks(blockIds, spec, result);
        String indicatorCalls = buildIndicatorValues(spec, result);
        // Yields "true" when no block contributes a filter, so the skeleton's filter slot is
        // always a valid boolean expression.
        String entryFilters = buildEntryFilters(blockIds);

        List<String> template = loadTemplate("expert");
        StringBuilder code = new StringBuilder();
        // The replacements run in sequence on each line, so text inserted by an earlier
        // placeholder is scanned by the later replace calls. Placeholders that no replace call
        // handles are left for the leftover scan in generate.
        for (String line : template) {
            line = line.replace("{{STRATEGY_NAME}}", spec.strategyName)
                    .replace("{{INPUTS}}", inputs)
                    .replace("{{GLOBALS}}", globals)
                    .replace("{{HELPERS}}", helpers)
                    .replace("{{FUNCTION_BLOCKS}}", functionBlocks)
                    .replace("{{INDICATOR_CALLS}}", indicatorCalls)
                    .replace("{{MANAGEMENT_BLOCKS}}", managementBlocks)
                    .replace("{{EXIT_BLOCKS}}", exitBlocks)
                    .replace("{{ENTRY_BLOCKS}}", entryBlocks)
                    .replace("{{ENTRY_FILTERS}}", entryFilters);
            // Each skeleton line gets its own newline; multi-line section values carry only
            // internal newlines.
            code.append(line).append('\n');
        }
        // Only the expert builder records used blocks; the indicator and script builders leave
        // this list empty.
        result.usedBlockIds.addAll(blockIds);
        return collapseBlankLines(code.toString());
    }

    // ---------------------------------------------------------------------
    // Indicator template
    // ---------------------------------------------------------------------

    private String buildIndicatorStrategy(StrategySpec spec, GenerationResult result) {
        // The indicator template declares only the parameters the user overrode. Block inputs and
        // MagicNumber are not requested, and parameter ids missing from the lexicon are ignored.
        Set<String> inputNames = new LinkedHashSet<>();
        for (String parameterId : spec.parameters.keySet()) {
            if (parametersById.containsKey(parameterId)) inputNames.addAll(inputNames(parametersById.get(parameterId)));
        }
        String inputs = buildInputDeclarations(inputNames, spec, result);

        StringBuilder buffers = new StringBuilder();
        StringBuilder bufferSetup = new StringBuilder();
        StringBuilder calculation = new StringBuilder();
        // Buffers are numbered from 0 in spec order. For example, indicators named fast and slow
        // yield fastBuffer at index 0 and slowBuffer at index 1, each computed with the shift
        // expression "i".
        int bufferIndex = 0;
        for (Indicator indicator : spec.indicators) {
            String bufferName = indicator.variableName + "Buffer";
            buffers.append("double ").append(bufferName).append("[];\n");
            bufferSetup.append("   SetIndexBuffer(").append(bufferIndex).append(", ").append(bufferName).append(");\n");
            bufferSetup.append("   SetIndexLabel(").append(bufferIndex).append(", \"")
                    .append(indicator.variableName).append("\");\n");
            calculation.append("      ").append(bufferName).append("[i] = ")
                    .append(buildIndicatorCall(indicator, "i", result)).append(";\n");
            bufferIndex++;
        }
        // A zero count after the loop means the spec listed no indicators.
        if (bufferIndex == 0) {
            result.warnings.add("No indicator was recognised, so the calculation body is empty. "
                    + "Add an indicator to the description.");
            calculation.append("      // No indicator recognised in the description\n");
        }

        List<String> template = loadTemplate("indicator");
        StringBuilder code = new StringBuilder();
        for (String line : template) {
            line = line.replace("{{STRATEGY_NAME}}", spec.strategyName)
                    .replace("{{INPUTS}}", inputs)
                    .replace("{{BUFFER_DECLARATIONS}}", stripTrailingNewline(buffers.toString()))
                    .replace("{{BUFFER_SETUP}}", stripTrailingNewline(bufferSetup.toString()))
                    .replace("{{CALCULATION_BODY}}", stripTrailingNewline(calculation.toString()));
            code.append(line).append('\n');
        }
        return collapseBlankLines(code.toString());
    }

    // ---------------------------------------------------------------------
    // Script template
    // ---------------------------------------------------------------------

    private String buildScriptStrategy(StrategySpec spec, GenerationResult result) {
        // Resolution can still add errors for unknown block ids, but the script builder emits no
        // function, OnTick, exit or entry blocks. Only BLK_CLOSE_ALL changes the body.
        Set<String> blockIds = resolveBlocks(spec, result);
        Set<String> helperIds = requiredHelpers(blockIds);
        String inputs = buildInputDeclarations(requiredInputs(blockIds, spec), spec, result);
        String helpers = buildHelperBlocks(helperIds, spec);

        StringBuilder body = new StringBuilder();
        if (blockIds.contains("BLK_CLOSE_ALL")) {
            body.append("   CloseAllTrades();\n");
            body.append("   Print(\"All trades closed\");\n");
        } else {
            body.append("   Print(\"").append(spec.strategyName).append(" executed\");\n");
            result.warnings.add("The description did not specify a concrete script action, "
                    + "so the script only prints a message.");
        }

        List<String> template = loadTemplate("script");
        StringBuilder code = new StringBuilder();
        for (String line : template) {
            line = line.replace("{{STRATEGY_NAME}}", spec.strategyName)
                    .replace("{{INPUTS}}", inputs)
                    .replace("{{HELPERS}}", helpers)
                    .replace("{{SCRIPT_BODY}}", stripTrailingNewline(body.toString()));
            code.append(line).append('\n');
        }
        return collapseBlankLines(code.toString());
    }

    // ---------------------------------------------------------------------
    // Block resolution
    // ---------------------------------------------------------------------

    /** Take the spec's blocks, add the blocks that exits imply, and order them. */
    private Set<String> resolveBlocks(StrategySpec spec, GenerationResult result) {
        // The insertion-ordered copy drops duplicate ids while keeping the spec's first-seen
        // order, which the stable sort below preserves for ties.
        Set<String> blocks = new LinkedHashSet<>(spec.blocks);

        // Explicit exit conditions imply the exit-signal block.
        if (!spec.exitLongConditions.isEmpty() || !spec.exitShortConditions.isEmpty()) {
            // This is added even when the spec did not list it, so the library must define
            // BLK_EXIT_SIGNAL or the block is reported as unknown below.
            blocks.add("BLK_EXIT_SIGNAL");
        }

        // Drop anything the library does not know, with an error instead of a crash.
        List<String> unknown = new ArrayList<>();
        // Unknown ids are collected first and removed afterwards, because removing from the set
        // while iterating it would throw ConcurrentModificationException.
        for (String id : blocks) {
            if (!blocksById.containsKey(id)) {
                unknown.add(id);
            }
        }
        for (String id : unknown) {
            blocks.remove(id);
            result.errors.add("The block library does not define '" + id + "'.");
        }

        List<String> ordered = new ArrayList<>(blocks);
        // List.sort is stable, so blocks with equal emit_order keep their spec order, and blocks
        // without emit_order (999) go last.
        ordered.sort(Comparator.comparingInt(this::emitOrderOf));
        return new LinkedHashSet<>(ordered);
    }

    private int emitOrderOf(String blockId) {
        JsonObject block = blocksById.get(blockId);
        if (block == null || !block.has("emit_order")) {
            // The fallback of 999 also passes the >= 70 test in buildOnTickBlocks, so an OnTick
            // block without emit_order is treated as a management block.
            return 999;
        }
        return block.get("emit_order").getAsInt();
    }

    private Set<String> requiredHelpers(Set<String> blockIds) {
        // Helper ids are deduplicated in the order the ordered blocks first require them; ids with
        // no helper definition are dropped later in buildHelperBlocks.
        Set<String> helperIds = new LinkedHashSet<>();
        for (String blockId : blockIds) {
            JsonObject block = blocksById.get(blockId);
            if (block != null && block.has("requires_helpers")) {
                for (JsonElement helper : block.getAsJsonArray("requires_helpers")) {
                    helperIds.add(helper.getAsString());
                }
            }
        }
        return helperIds;
    }

    private Set<String> requiredInputs(Set<String> blockIds, StrategySpec spec) {
        Set<String> inputs = new LinkedHashSet<>();
        // Added first so MagicNumber heads the input section whatever blocks are chosen.
        inputs.add("MagicNumber");
        for (String blockId : blockIds) {
            JsonObject block = blocksById.get(blockId);
            if (block != null && block.has("requires_inputs")) {
                for (JsonElement input : block.getAsJsonArray("requires_inputs")) {
                    inputs.add(input.getAsString());
                }
            }
        }
        // Any parameter the user overrode in the text needs a declaration too.
        for (String parameterId : spec.parameters.keySet()) {
            JsonObject parameter = parametersById.get(parameterId);
            if (parameter == null) {
                continue;
            }
            for (String inputName : inputNames(parameter)) {
                inputs.add(inputName);
            }
        }
        // LotSize goes last, after block and override inputs, unless the template is "indicator".
        if (!"indicator".equals(spec.template)) {
            inputs.add("LotSize");
        }
        return inputs;
    }

    /** A parameter's bsl_input can be a single object or an array of objects. */
    private List<String> inputNames(JsonObject parameter) {
        // Names are returned in the array's order; each entry must have a string "name".
        List<String> names = new ArrayList<>();
        JsonElement bslInput = parameter.get("bsl_input");
        if (bslInput.isJsonArray()) {
            for (JsonElement element : bslInput.getAsJsonArray()) {
                names.add(element.getAsJsonObject().get("name").getAsString());
            }
        } else {
            names.add(bslInput.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    // ---------------------------------------------------------------------
    // Input declarations
    // ---------------------------------------------------------------------

    private String buildInputDeclarations(Set<String> inputNames, StrategySpec spec, GenerationResult result) {
        // Index every known input declaration by name.
        Map<String, JsonObject> declarations = new LinkedHashMap<>();
        // Overrides apply only to parameters that map to exactly one input, because one text value
        // cannot be split across several inputs. Those inputs keep their defaults.
        Map<String, String> overrides = new HashMap<>();
        // All lexicon parameters are indexed, not just the requested ones, so any block's required
        // input can find its declaration. A later parameter declaring the same name replaces the
        // earlier one.
        for (Map.Entry<String, JsonObject> entry : parametersById.entrySet()) {
            JsonElement bslInput = entry.getValue().get("bsl_input");
            if (bslInput.isJsonArray()) {
                for (JsonElement element : bslInput.getAsJsonArray()) {
                    JsonObject decl = element.getAsJsonObject();
                    declarations.put(decl.get("name").getAsString(), decl);
                }
            } else {
                JsonObject decl = bslInput.getAsJsonObject();
                declarations.put(decl.get("name").getAsString(), decl);
            }
            String overrideValue = spec.parameters.get(entry.getKey());
            if (overrideValue != null) {
                List<String> names = inputNames(entry.getValue());
                if (names.size() == 1) {
                    overrides.put(names.get(0), overrideValue);
                }
            }
        }
        // requiredInputs always asks for MagicNumber, so a fixed int declaration is synthesised
        // when the lexicon lacks one; otherwise that input would be skipped with a warning.
        if (!declarations.containsKey("MagicNumber")) {
            JsonObject magic = new JsonObject();
            magic.addProperty("type", "int");
            magic.addProperty("name", "MagicNumber");
            magic.addProperty("default", 20260801);
            magic.addProperty("comment", "Unique identifier for this robot");
            declarations.put("MagicNumber", magic);
        }

        // Emit declarations, padded so the default values line up.
        List<String> lines = new ArrayList<>();
        // The widths are computed only over declarations that will be emitted. For example, types
        // int and double give a type width of 6, and names LotSize and MagicNumber give a name
        // width of 11, so the "=" signs align.
        int typeWidth = 0;
        int nameWidth = 0;
        List<JsonObject> emitted = new ArrayList<>();
        for (String name : inputNames) {
            JsonObject decl = declarations.get(name);
            // Unknown input names produce a warning rather than an error, so generation can still
            // succeed without them.
            if (decl == null) {
                result.warnings.add("No declaration is known for input '" + name + "', so it was skipped.");
                continue;
            }
            emitted.add(decl);
            typeWidth = Math.max(typeWidth, decl.get("type").getAsString().length());
            nameWidth = Math.max(nameWidth, name.length());
        }
        for (JsonObject decl : emitted) {
            String type = decl.get("type").getAsString();
            String name = decl.get("name").getAsString();
            // An override value wins over the default. The default is read as a string, so a JSON
            // number 10 becomes "10"; a declaration with no default throws.
            String value = overrides.containsKey(name) ? overrides.get(name) : decl.get("default").getAsString();
            // Quote string values and give double values a decimal point.
            if ("string".equals(type) && !value.startsWith("\"")) {
                value = "\"" + value + "\"";
            }
            if ("double".equals(type) && !value.contains(".")) {
                value = value + ".0";
            }
            StringBuilder line = new StringBuilder("input ");
            line.append(padRight(type, typeWidth)).append(' ');
            line.append(padRight(name, nameWidth)).append(" = ").append(value).append(';');
            if (decl.has("comment")) {
                line.append("   // ").append(decl.get("comment").getAsString());
            }
            lines.add(line.toString());
        }
        // Lines are joined with no trailing newline; an empty name set returns an empty string.
        return String.join("\n", lines);
    }

    // ---------------------------------------------------------------------
    // Code blocks
    // ---------------------------------------------------------------------

    private String buildGlobals(Set<String> blockIds) {
        // Globals are deduplicated by exact text and kept in emit order; when there are none, a
        // "// none" comment fills the slot.
        List<String> globals = new ArrayList<>();
        for (String blockId : blockIds) {
            JsonObject block = blocksById.get(blockId);
            if (block != null && block.has("globals")) {
                for (JsonElement element : block.getAsJsonArray("globals")) {
                    String global = element.getAsString();
                    if (!globals.contains(global)) {
                        globals.add(global);
                    }
                }
            }
        }
        return globals.isEmpty() ? "// none" : String.join("\n", globals);
    }

    /**
     * Helper ids without a definition are skipped silently; the remaining helpers are separated by
     * a blank line.
     */
    private String buildHelperBlocks(Set<String> helperIds, StrategySpec spec) {
        List<String> blocks = new ArrayList<>();
        for (String helperId : helperIds) {
            JsonObject block = helperBlocksById.get(helperId);
            if (block == null) {
                continue;
            }
            String code = joinCodeLines(block.getAsJsonArray("code"));
            blocks.add(applyPlaceholders(code, spec));
        }
        return blocks.isEmpty() ? "// none" : String.join("\n\n", blocks);
    }

    private String buildBlocksEmittedIn(Set<String> blockIds, String zone, StrategySpec spec,
            GenerationResult result) {
        List<String> blocks = new ArrayList<>();
        for (String blockId : blockIds) {
            JsonObject block = blocksById.get(blockId);
            // The zone test is an exact, case-sensitive match on each block's emit_in.
            if (block == null || !zone.equals(block.get("emit_in").getAsString())) {
                continue;
            }
            blocks.add(applyPlaceholders(joinCodeLines(block.getAsJsonArray("code")), spec));
        }
        return blocks.isEmpty() ? "// none" : String.join("\n\n", blocks);
    }

    /** Management blocks: OnTick blocks with an emit order of 70 or more. */
    private String buildOnTickBlocks(Set<String> blockIds, StrategySpec spec, GenerationResult result) {
        List<String> blocks = new ArrayList<>();
        for (String blockId : blockIds) {
            JsonObject block = blocksById.get(blockId);
            if (block == null || !"OnTick".equals(block.get("emit_in").getAsString())) {
                continue;
            }
            if (emitOrderOf(blockId) >= 70) {
                String code = joinCodeLines(block.getAsJsonArray("code"));
                // The code is indented to sit inside the skeleton's OnTick body.
                blocks.add(indentBlock(applyPlaceholders(code, spec)));
            }
        }
        return String.join("\n\n", blocks);
    }

    private String buildExitBlocks(Set<String> blockIds, StrategySpec spec, GenerationResult result) {
        if (!blockIds.contains("BLK_EXIT_SIGNAL")) {
            return "";
        }
        // The block is present here because resolveBlocks removed unknown ids and the check above
        // confirmed this one.
        JsonObject block = blocksById.get("BLK_EXIT_SIGNAL");
        String code = joinCodeLines(block.getAsJsonArray("code"));
        code = code.replace("{{EXIT_LONG}}", joinConditions(spec.exitLongConditions, "false"));
        code = code.replace("{{EXIT_SHORT}}", joinConditions(spec.exitShortConditions, "false"));
        return indentBlock(applyPlaceholders(code, spec));
    }

    private String buildEntryBlocks(Set<String> blockIds, StrategySpec spec, GenerationResult result) {
        List<String> blocks = new ArrayList<>();
        if (blockIds.contains("BLK_ENTRY_LONG")) {
            JsonObject block = blocksById.get("BLK_ENTRY_LONG");
            String code = joinCodeLines(block.getAsJsonArray("code"));
            // For example, one cross-above condition with the max-trades block present gives
            // "(fast_1 <= slow_1 && fast_0 > slow_0) && CanOpenMore(OP_BUY)".
            code = code.replace("{{ENTRY_LONG}}",
                    appendMaxTradesGuard(joinConditions(spec.entryLongConditions, "false"), blockIds, "OP_BUY"));
            code = code.replace("{{LOTS}}", lotSizeExpression(blockIds, "OP_BUY"));
            blocks.add(indentBlock(applyPlaceholders(code, spec)));
        }
        if (blockIds.contains("BLK_ENTRY_SHORT")) {
            JsonObject block = blocksById.get("BLK_ENTRY_SHORT");
            String code = joinCodeLines(block.getAsJsonArray("code"));
            code = code.replace("{{ENTRY_SHORT}}",
                    appendMaxTradesGuard(joinConditions(spec.entryShortConditions, "false"), blockIds, "OP_SELL"));
            code = code.replace("{{LOTS}}", lotSizeExpression(blockIds, "OP_SELL"));
            blocks.add(indentBlock(applyPlaceholders(code, spec)));
        }
        if (blocks.isEmpty()) {
            result.warnings.add("No entry direction was recognised, so no order is ever placed. "
                    + "Say buy, sell or both in the description.");
            return "   // No entry condition was recognised";
        }
        String joined = String.join("\n\n", blocks);
        // The test works only on the rendered text, so it fires only when a block places its
        // condition directly after "if (".
        if (joined.contains("if (false")) {
            result.warnings.add("An entry condition could not be built from the description "
                    + "and was left as false, so that side never triggers. "
                    + "Describe the entry rule more explicitly.");
        }
        return joined;
    }

    private String appendMaxTradesGuard(String condition, Set<String> blockIds, String orderTypeConstant) {
        if (!blockIds.contains("BLK_MAX_TRADES_GUARD")) {
            return condition;
        }
        return condition + " && CanOpenMore(" + orderTypeConstant + ")";
    }

    /**
     * Priority order: a lot-multiplier block wins over risk sizing, which wins over the fixed
     * LotSize input; if both blocks are present, LotFor is used.
     */
    private String lotSizeExpression(Set<String> blockIds, String orderTypeConstant) {
        if (blockIds.contains("BLK_LOT_MULTIPLIER")) {
            return "LotFor(" + orderTypeConstant + ")";
        }
        if (blockIds.contains("BLK_RISK_LOT_SIZING")) {
            return "CalculateLot()";
        }
        return "LotSize";
    }

    /** Blocks that provide a call expression ending in "()" become entry filters. */
    private String buildEntryFilters(Set<String> blockIds) {
        List<String> expressions = new ArrayList<>();
        for (String blockId : blockIds) {
            JsonObject block = blocksById.get(blockId);
            if (block != null && block.has("provides_expression")) {
                String expression = block.get("provides_expression").getAsString();
                // Expressions starting with CalculateLot or CloseAllTrades are never used as
                // filters. For example, blocks providing IsSpreadOk() and IsSessionOpen() yield
                // "IsSpreadOk() && IsSessionOpen()".
                if (expression.endsWith("()") && !expression.startsWith("CalculateLot")
                        && !expression.startsWith("CloseAllTrades")) {
                    expressions.add(expression);
                }
            }
        }
        return expressions.isEmpty() ? "true" : String.join(" && ", expressions);
    }

    // ---------------------------------------------------------------------
    // Indicators and conditions
    // ---------------------------------------------------------------------

    private String buildIndicatorValues(StrategySpec spec, GenerationResult result) {
        // The local names variableName_0 and variableName_1 declared below match what barValueRef
        // produces for bars 0 and 1, so the conditions refer to these locals.
        if (spec.indicators.isEmpty()) {
            return "   // No indicator required";
        }
        List<String> lines = new ArrayList<>();
        lines.add("   // Indicator values for the current and previous bar");
        for (Indicator indicator : spec.indicators) {
            String current = buildIndicatorCall(indicator, "0", result);
            String previous = buildIndicatorCall(indicator, "1", result);
            lines.add("   double " + indicator.variableName + "_0 = " + current + ";");
            lines.add("   double " + indicator.variableName + "_1 = " + previous + ";");
        }
        return String.join("\n", lines);
    }

    /**
     * Build "Fn(Symbol(), 0, ..., shift)" from the language spec.
     * A last parameter whose name ends in "shift" takes the requested bar shift;
     * other parameters come from the indicator's defaults or the spec's default.
     */
    private String buildIndicatorCall(Indicator indicator, String shift, GenerationResult result) {
        // An unknown function records an error and renders as "0", so the surrounding code still
        // assembles while success becomes false.
        JsonObject function = functionsByName.get(indicator.function);
        if (function == null) {
            result.errors.add("Function '" + indicator.function + "' is not present in the language spec.");
            return "0";
        }
        JsonArray parameters = function.has("parameters") ? function.getAsJsonArray("parameters") : new JsonArray();
        List<String> args = new ArrayList<>();
        for (JsonElement element : parameters) {
            JsonObject parameter = element.getAsJsonObject();
            int position = parameter.get("position").getAsInt();
            String name = parameter.has("name") && !parameter.get("name").isJsonNull()
                    ? parameter.get("name").getAsString() : null;
            // Position 0 always receives Symbol() and position 1 always receives the literal 0,
            // whatever their declared names or defaults.
            if (position == 0) {
                args.add("Symbol()");
                continue;
            }
            if (position == 1) {
                args.add("0");
                continue;
            }
            // The shift rule relies on positions matching array indices. For example, with four
            // parameters at positions 0 to 3 and the last named "shift", position 3 equals size
            // minus 1 and takes the requested shift, giving "Fn(Symbol(), 0, 14, i)" when the
            // indicator's default for position 2 is 14.
            if (name != null && name.toLowerCase(Locale.ROOT).endsWith("shift")
                    && position == parameters.size() - 1) {
                args.add(shift);
                continue;
            }
            // The exact parameter name is tried first, then its lowercase form; for example,
            // "Period" is also found under "period".
            String value = name != null ? indicator.defaults.get(name) : null;
            if (value == null && name != null) {
                value = indicator.defaults.get(toLowerKey(name));
            }
            if (value == null) {
                value = defaultArgument(parameter);
            }
            args.add(value);
        }
        return indicator.function + "(" + String.join(", ", args) + ")";
    }

    private String toLowerKey(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private String defaultArgument(JsonObject parameter) {
        // The spec's default is emitted verbatim as text. Without one, the type decides the
        // literal, and a missing type counts as int, giving "0".
        if (parameter.has("default") && !parameter.get("default").isJsonNull()) {
            return parameter.get("default").getAsString();
        }
        String type = parameter.has("type") && !parameter.get("type").isJsonNull()
                ? parameter.get("type").getAsString() : "int";
        return switch (type) {
            case "string" -> "Symbol()";
            case "double" -> "0.0";
            case "bool" -> "false";
            default -> "0";
        };
    }

    private String joinConditions(List<Condition> conditions, String fallback) {
        // Null and empty lists both use the fallback. Conditions that render as null are dropped,
        // and if every one drops, the fallback is returned too.
        if (conditions == null || conditions.isEmpty()) {
            return fallback;
        }
        List<String> expressions = new ArrayList<>();
        for (Condition condition : conditions) {
            String expression = buildCondition(condition);
            if (expression != null) {
                expressions.add(expression);
            }
        }
        return expressions.isEmpty() ? fallback : String.join(" && ", expressions);
    }

    /** Render one condition as an expression over the bar-0 and bar-1 indicator variables. */
    private String buildCondition(Condition condition) {
        String left = condition.left;
        String right = condition.right;
        // A condition without a left operand is dropped by joinConditions.
        if (left == null) {
            return null;
        }
        return switch (condition.id) {
            // A cross is detected over two bars: on the previous bar left is at or below right,
            // and on the current bar it is strictly above. For example, fast and slow give
            // "(fast_1 <= slow_1 && fast_0 > slow_0)". A missing right operand, or the same
            // operand on both sides, drops the condition.
            case "COND_CROSS_ABOVE" -> right == null || right.equals(left) ? null
                    : "(" + barValueRef(left, 1) + " <= " + barValueRef(right, 1) + " && " + barValueRef(left, 0) + " > "
                            + barValueRef(right, 0) + ")";
            case "COND_CROSS_BELOW" -> right == null || right.equals(left) ? null
                    : "(" + barValueRef(left, 1) + " >= " + barValueRef(right, 1) + " && " + barValueRef(left, 0) + " < "
                            + barValueRef(right, 0) + ")";
            case "COND_RISING" -> "(" + barValueRef(left, 0) + " > " + barValueRef(left, 1) + ")";
            case "COND_FALLING" -> "(" + barValueRef(left, 0) + " < " + barValueRef(left, 1) + ")";
            // These comparisons use only the current bar, and a numeric right side stays literal;
            // for example, rsi and 50 give "(rsi_0 > 50)".
            case "COND_GREATER" -> right == null ? null : "(" + barValueRef(left, 0) + " > " + operandValue(right) + ")";
            case "COND_LESS" -> right == null ? null : "(" + barValueRef(left, 0) + " < " + operandValue(right) + ")";
            // Without an explicit level, the thresholds 70 and 30 are used.
            case "COND_OVERBOUGHT" -> "(" + barValueRef(left, 0) + " > " + (condition.level != null ? condition.level : "70") + ")";
            case "COND_OVERSOLD" -> "(" + barValueRef(left, 0) + " < " + (condition.level != null ? condition.level : "30") + ")";
            default -> null;
        };
    }

    private String operandValue(String operand) {
        return barValueRef(operand, 0);
    }

    /** A price series operand such as "Close[0]" is indexed by the bar instead of suffixed. */
    private String barValueRef(String operand, int bar) {
        // For example, with bar 1, "Close[0]" becomes "Close[1]", "-1.5" stays as it is, and "rsi"
        // becomes "rsi_1".
        if (operand.endsWith("[0]")) return operand.substring(0, operand.length() - 3) + "[" + bar + "]";
        return isNumeric(operand) ? operand : operand + "_" + bar;
    }

    private boolean isNumeric(String text) {
        // Accepts an optional minus sign, digits and an optional fractional part, but no plus
        // sign, exponent or bare leading dot.
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }

    // ---------------------------------------------------------------------
    // Templates and small helpers
    // ---------------------------------------------------------------------

    private List<String> loadTemplate(String name) {
        // A skeleton name missing from program_skeletons throws, which generate records as an
        // internal error.
        JsonObject skeletons = blockLibrary.getAsJsonObject("program_skeletons");
        JsonArray template = skeletons.getAsJsonObject(name).getAsJsonArray("template");
        List<String> lines = new ArrayList<>();
        for (JsonElement element : template) {
            lines.add(element.getAsString());
        }
        return lines;
    }

    private String joinCodeLines(JsonArray code) {
        List<String> lines = new ArrayList<>();
        for (JsonElement element : code) {
            lines.add(element.getAsString());
        }
        return String.join("\n", lines);
    }

    private String applyPlaceholders(String code, StrategySpec spec) {
        // Only block and helper code passes through here; a {{MAGIC}} or {{SYMBOL}} in a skeleton
        // line is not replaced and would fail the leftover scan.
        code = code.replace("{{MAGIC}}", "MagicNumber");
        code = code.replace("{{SYMBOL}}", "Symbol()");
        return code;
    }

    /** Add three spaces to every non-empty line of a block body. */
    private String indentBlock(String block) {
        StringBuilder out = new StringBuilder();
        // The limit of -1 keeps trailing empty strings, so blank lines inside a block survive;
        // empty lines stay empty instead of gaining trailing spaces.
        for (String line : block.split("\n", -1)) {
            out.append(line.isEmpty() ? "" : "   " + line).append('\n');
        }
        return stripTrailingNewline(out.toString());
    }

    private String padRight(String text, int width) {
        StringBuilder sb = new StringBuilder(text);
        // Text already at or beyond the width is returned unchanged.
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private String stripTrailingNewline(String text) {
        return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
    }

    private String collapseBlankLines(String text) {
        // In multiline mode, a run of three or more whitespace-only lines becomes two newlines.
        // For example, "a\n\n\n\nb" becomes "a\n\n\nb", leaving at most two consecutive blank
        // lines.
        return text.replaceAll("(?m)(^[ \t]*\r?\n){3,}", "\n\n");
    }

    // ---------------------------------------------------------------------
    // Result type
    // ---------------------------------------------------------------------

    public static class GenerationResult {
        /**
         * Starts false and is set true by generate only when code was produced and no error was
         * recorded.
         */
        public boolean success;
        /**
         * Null after an empty spec, a runtime failure or a leftover placeholder; it can be
         * non-null while success is false if errors were recorded.
         */
        public String code;
        public String strategyName;
        public String fileName;
        public final List<String> errors = new ArrayList<>();
        public final List<String> warnings = new ArrayList<>();
        public final List<String> notes = new ArrayList<>();
        /**
         * Filled only by the expert builder, in resolved emit order.
         */
        public final List<String> usedBlockIds = new ArrayList<>();

        public boolean hasErrors() {
            return !errors.isEmpty();
        }
    }
}
