/*
 * Defines the node types of a syntax tree for parsed source files, with a visitor interface for
 * walking it. Every concrete node extends AbstractNode for its source position, and most implement
 * accept by passing themselves to the one Visitor method for their kind. A pass over the tree
 * implements Visitor<T> and recurses by calling accept on the children it reads through getters.
 * TranslationUnit is the root and holds the top-level declarations, while statements and
 * expressions nest through Node references and lists. Fields are final except MacroDefinition's
 * parameters and body, which are filled in afterwards through setMacro.
 */
package com.zalronix.bsl.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * 抽象语法树(AST)节点定义
 */
public class SyntaxTree {

    // 基础节点接口
    public interface Node {
        /**
         * Position values are whatever the creator passed to the constructor, stored without range
         * checks; TranslationUnit is the exception and fixes them at 1 and 1.
         */
        int getLine();
        int getColumn();
        <T> T accept(Visitor<T> visitor);
    }

    // 访问者接口
    public interface Visitor<T> {
        /**
         * Each concrete node's accept calls one of these methods with itself, so the method chosen
         * follows the node's runtime class rather than the static Node type. Adding a node kind
         * means adding a method here, and every implementation of Visitor then fails to compile
         * until it handles the new kind.
         */
        T visitTranslationUnit(TranslationUnit node);
        T visitVariableDeclaration(VariableDeclaration node);
        T visitFunctionDeclaration(FunctionDeclaration node);
        T visitClassDeclaration(ClassDeclaration node);
        T visitStructDeclaration(StructDeclaration node);
        T visitEnumDeclaration(EnumDeclaration node);
        T visitPropertyPragma(PropertyPragma node);
        T visitIncludeDirective(IncludeDirective node);
        T visitMacroDefinition(MacroDefinition node);

        /**
         * BreakStatement and ContinueStatement carry nothing beyond their position, so their visit
         * methods can only use location information.
         */
        T visitBlockStatement(BlockStatement node);
        T visitExpressionStatement(ExpressionStatement node);
        T visitIfStatement(IfStatement node);
        T visitForStatement(ForStatement node);
        T visitWhileStatement(WhileStatement node);
        T visitDoWhileStatement(DoWhileStatement node);
        T visitSwitchStatement(SwitchStatement node);
        T visitReturnStatement(ReturnStatement node);
        T visitBreakStatement(BreakStatement node);
        T visitContinueStatement(ContinueStatement node);

        /**
         * No child is visited automatically: visitBinaryExpression receives only the outer node of
         * a + b, and reaching the operands requires the visitor to call accept on getLeft and
         * getRight itself.
         */
        T visitBinaryExpression(BinaryExpression node);
        T visitUnaryExpression(UnaryExpression node);
        T visitConditionalExpression(ConditionalExpression node);
        T visitAssignmentExpression(AssignmentExpression node);
        T visitCallExpression(CallExpression node);
        T visitMemberAccess(MemberAccess node);
        T visitArrayAccess(ArrayAccess node);
        T visitIdentifier(Identifier node);
        T visitLiteral(Literal node);
        T visitArrayLiteral(ArrayLiteral node);
        T visitNewExpression(NewExpression node);
        T visitCastExpression(CastExpression node);
        T visitSizeofExpression(SizeofExpression node);
    }

    // 抽象基类
    public abstract static class AbstractNode implements Node {
        /**
         * Final, so a node's position is fixed once built; subclasses can read these directly
         * through protected access.
         */
        protected final int line;
        protected final int column;

        /**
         * Every concrete node passes its position up through this constructor, and no check is
         * made that the values are positive.
         */
        public AbstractNode(int line, int column) {
            this.line = line;
            this.column = column;
        }

        @Override
        public int getLine() {
            return line;
        }

        @Override
        public int getColumn() {
            return column;
        }
    }

    // ==================== 程序结构节点 ====================
    public static class TranslationUnit extends AbstractNode {
        /**
         * Holds top-level items of mixed kinds, so a visitor calls accept on each element to reach
         * the right visit method.
         */
        private final List<Node> declarations;
        private final String fileName;

        public TranslationUnit(String fileName, List<Node> declarations) {
            super(1, 1);
            this.fileName = fileName;
            // A null list becomes an empty one so getDeclarations never returns null; a non-null
            // list is kept by reference, so later changes by the caller show through the getter.
            this.declarations = declarations != null ? declarations : new ArrayList<>();
        }

        /**
         * Returns the stored list itself, so adding to it changes the tree.
         */
        public List<Node> getDeclarations() { return declarations; }
        public String getFileName() { return fileName; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitTranslationUnit(this);
        }
    }

    // ==================== 声明节点 ====================
    public static class VariableDeclaration extends AbstractNode {
        private final String type;
        private final String name;
        private final Node initializer;
        private final List<String> modifiers;
        /**
         * The array flag and arraySize are stored independently; the constructor does not require
         * a size expression when array is true.
         */
        private final boolean array;
        private final Node arraySize;

        public VariableDeclaration(int line, int column, String type, String name,
                                   Node initializer, List<String> modifiers,
                                   boolean array, Node arraySize) {
            super(line, column);
            this.type = type;
            this.name = name;
            this.initializer = initializer;
            // Replacing null with an empty list keeps the is-modifier checks below from throwing.
            this.modifiers = modifiers != null ? modifiers : new ArrayList<>();
            this.array = array;
            this.arraySize = arraySize;
        }

        public String getType() { return type; }
        public String getName() { return name; }
        public Node getInitializer() { return initializer; }
        public List<String> getModifiers() { return modifiers; }
        public boolean isArray() { return array; }
        public Node getArraySize() { return arraySize; }
        /**
         * Each of these checks uses List.contains, so matching is exact and case-sensitive: with
         * modifiers ["static", "const"], isStatic and isConst return true while isInput and
         * isExtern return false, and a repeated modifier changes nothing.
         */
        public boolean isInput() { return modifiers.contains("input"); }
        public boolean isStatic() { return modifiers.contains("static"); }
        public boolean isConst() { return modifiers.contains("const"); }
        public boolean isExtern() { return modifiers.contains("extern"); }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitVariableDeclaration(this);
        }
    }

    public static class FunctionDeclaration extends AbstractNode {
        private final String returnType;
        private final String name;
        private final List<Parameter> parameters;
        /**
         * Stored as given; unlike the parameter and modifier lists, a null body is not replaced
         * with an empty block, so visitors must test getBody before calling accept.
         */
        private final BlockStatement body;
        private final List<String> modifiers;

        public FunctionDeclaration(int line, int column, String returnType, String name,
                                   List<Parameter> parameters, BlockStatement body,
                                   List<String> modifiers) {
            super(line, column);
            this.returnType = returnType;
            this.name = name;
            // Null parameter and modifier lists become empty lists, so a function with no
            // parameters can be iterated without a null check.
            this.parameters = parameters != null ? parameters : new ArrayList<>();
            this.body = body;
            this.modifiers = modifiers != null ? modifiers : new ArrayList<>();
        }

        public String getReturnType() { return returnType; }
        public String getName() { return name; }
        public List<Parameter> getParameters() { return parameters; }
        public BlockStatement getBody() { return body; }
        public List<String> getModifiers() { return modifiers; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitFunctionDeclaration(this);
        }
    }

    /**
     * Extends AbstractNode for its position but has no Visitor method of its own, so
     * visitFunctionDeclaration has to read each parameter through getParameters and its getters.
     */
    public static class Parameter extends AbstractNode {
        private final String type;
        private final String name;
        /**
         * Stored as given and may be null when no default is supplied; the constructor does not
         * substitute one.
         */
        private final Node defaultValue;
        /**
         * The reference and constant flags are independent, so a parameter can be both.
         */
        private final boolean reference;
        private final boolean constant;

        public Parameter(int line, int column, String type, String name, Node defaultValue,
                         boolean reference, boolean constant) {
            super(line, column);
            this.type = type;
            this.name = name;
            this.defaultValue = defaultValue;
            this.reference = reference;
            this.constant = constant;
        }

        public String getType() { return type; }
        public String getName() { return name; }
        public Node getDefaultValue() { return defaultValue; }
        public boolean isReference() { return reference; }
        public boolean isConst() { return constant; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            // 参数节点不直接通过visitor访问
            return null;
        }
    }

    public static class ClassDeclaration extends AbstractNode {
        private final String name;
        /**
         * Kept as a plain name string, not a node; nothing here resolves it or checks that it is
         * non-null.
         */
        private final String baseClass;
        /**
         * Members are of mixed kinds, so a visitor dispatches on each one through accept.
         */
        private final List<Node> members;

        public ClassDeclaration(int line, int column, String name, String baseClass,
                                List<Node> members) {
            super(line, column);
            this.name = name;
            this.baseClass = baseClass;
            this.members = members != null ? members : new ArrayList<>();
        }

        public String getName() { return name; }
        public String getBaseClass() { return baseClass; }
        public List<Node> getMembers() { return members; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitClassDeclaration(this);
        }
    }

    public static class StructDeclaration extends AbstractNode {
        private final String name;
        /**
         * Typed as VariableDeclaration rather than Node, so callers can read field names and types
         * without casting.
         */
        private final List<VariableDeclaration> fields;

        public StructDeclaration(int line, int column, String name,
                                 List<VariableDeclaration> fields) {
            super(line, column);
            this.name = name;
            this.fields = fields != null ? fields : new ArrayList<>();
        }

        public String getName() { return name; }
        public List<VariableDeclaration> getFields() { return fields; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitStructDeclaration(this);
        }
    }

    public static class EnumDeclaration extends AbstractNode {
        private final String name;
        /**
         * Holds EnumConstant items, which a visitor cannot reach through accept, so
         * visitEnumDeclaration must read them through getValues.
         */
        private final List<EnumConstant> values;

        public EnumDeclaration(int line, int column, String name, List<EnumConstant> values) {
            super(line, column);
            this.name = name;
            this.values = values != null ? values : new ArrayList<>();
        }

        public String getName() { return name; }
        public List<EnumConstant> getValues() { return values; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitEnumDeclaration(this);
        }
    }

    public static class EnumConstant extends AbstractNode {
        private final String name;
        /**
         * The constant's value expression, stored as given and possibly null when none is written.
         */
        private final Node value;

        public EnumConstant(int line, int column, String name, Node value) {
            super(line, column);
            this.name = name;
            this.value = value;
        }

        public String getName() { return name; }
        public Node getValue() { return value; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            // Returns null without calling the visitor, so visiting an enum constant directly
            // yields nothing.
            return null;
        }
    }

    public static class PropertyPragma extends AbstractNode {
        private final String propertyName;
        /**
         * Name and value are both kept as raw strings with no parsing or validation.
         */
        private final String propertyValue;

        public PropertyPragma(int line, int column, String propertyName, String propertyValue) {
            super(line, column);
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
        }

        public String getPropertyName() { return propertyName; }
        public String getPropertyValue() { return propertyValue; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitPropertyPragma(this);
        }
    }

    public static class IncludeDirective extends AbstractNode {
        private final String path;
        /**
         * Distinguishes the two include forms; the path is stored exactly as given.
         */
        private final boolean system;

        public IncludeDirective(int line, int column, String path, boolean system) {
            super(line, column);
            this.path = path;
            this.system = system;
        }

        public String getPath() { return path; }
        public boolean isSystem() { return system; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitIncludeDirective(this);
        }
    }

    public static class MacroDefinition extends AbstractNode {
        private final String name;
        /**
         * The raw replacement text passed at construction; setMacro leaves it untouched, so
         * getDefineValue returns it for both macro forms.
         */
        private final String value;
        // 宏参数，非空时为函数式宏
        private List<String> macroParams;
        /**
         * Stays null until setMacro is called.
         */
        private Node macroBody;

        /**
         * The constructor leaves macroParams and macroBody null, so a newly built definition
         * reports isFunctionLike false until setMacro supplies a list.
         */
        public MacroDefinition(int line, int column, String name, String value) {
            super(line, column);
            this.name = name;
            this.value = value;
        }

        public String getName() { return name; }
        public String getDefineValue() { return value; }
        /**
         * Replaces parameters and body together. For example, setMacro(List.of("a", "b"), body)
         * makes the macro function-like with two parameters, an empty list makes it function-like
         * with zero parameters, and a null list makes it object-like again.
         */
        public void setMacro(List<String> params, Node body) {
            this.macroParams = params;
            this.macroBody = body;
        }
        public boolean isFunctionLike() { return macroParams != null; }
        public List<String> getMacroParams() { return macroParams; }
        public Node getMacroBody() { return macroBody; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitMacroDefinition(this);
        }
    }

    // ==================== 语句节点 ====================
    public static class BlockStatement extends AbstractNode {
        /**
         * Statements are kept in source order as given; a null list becomes empty, so an empty
         * block has zero statements rather than a null list.
         */
        private final List<Node> statements;

        public BlockStatement(int line, int column, List<Node> statements) {
            super(line, column);
            this.statements = statements != null ? statements : new ArrayList<>();
        }

        public List<Node> getStatements() { return statements; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitBlockStatement(this);
        }
    }

    public static class ExpressionStatement extends AbstractNode {
        /**
         * Wraps an expression used as a statement so it can appear in statement lists; the
         * expression is stored as given.
         */
        private final Node expression;

        public ExpressionStatement(int line, int column, Node expression) {
            super(line, column);
            this.expression = expression;
        }

        public Node getExpression() { return expression; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitExpressionStatement(this);
        }
    }

    public static class IfStatement extends AbstractNode {
        private final Node condition;
        private final Node thenBranch;
        /**
         * Stored as given, so an if without an else has a null elseBranch, and a visitor must test
         * getElseBranch before calling accept.
         */
        private final Node elseBranch;

        public IfStatement(int line, int column, Node condition,
                           Node thenBranch, Node elseBranch) {
            super(line, column);
            this.condition = condition;
            this.thenBranch = thenBranch;
            this.elseBranch = elseBranch;
        }

        public Node getCondition() { return condition; }
        public Node getThenBranch() { return thenBranch; }
        public Node getElseBranch() { return elseBranch; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitIfStatement(this);
        }
    }

    public static class ForStatement extends AbstractNode {
        /**
         * Typed as Node so it can hold either a declaration or an expression; like the other three
         * parts it may be null, and no empty node is substituted.
         */
        private final Node initializer;
        private final Node condition;
        private final Node update;
        private final Node body;

        public ForStatement(int line, int column, Node initializer, Node condition,
                            Node update, Node body) {
            super(line, column);
            this.initializer = initializer;
            this.condition = condition;
            this.update = update;
            this.body = body;
        }

        public Node getInitializer() { return initializer; }
        public Node getCondition() { return condition; }
        public Node getUpdate() { return update; }
        public Node getBody() { return body; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitForStatement(this);
        }
    }

    public static class WhileStatement extends AbstractNode {
        /**
         * Condition comes before body here, the opposite of the argument order in
         * DoWhileStatement.
         */
        private final Node condition;
        private final Node body;

        public WhileStatement(int line, int column, Node condition, Node body) {
            super(line, column);
            this.condition = condition;
            this.body = body;
        }

        public Node getCondition() { return condition; }
        public Node getBody() { return body; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitWhileStatement(this);
        }
    }

    public static class DoWhileStatement extends AbstractNode {
        private final Node body;
        private final Node condition;

        /**
         * The argument order is body, then condition, the reverse of WhileStatement. Both are
         * Node, so swapped arguments still compile.
         */
        public DoWhileStatement(int line, int column, Node body, Node condition) {
            super(line, column);
            this.body = body;
            this.condition = condition;
        }

        public Node getBody() { return body; }
        public Node getCondition() { return condition; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitDoWhileStatement(this);
        }
    }

    public static class SwitchStatement extends AbstractNode {
        /**
         * The value being switched on; each clause's value is compared against it by whatever
         * visitor interprets the tree.
         */
        private final Node expression;
        private final List<CaseClause> cases;

        public SwitchStatement(int line, int column, Node expression, List<CaseClause> cases) {
            super(line, column);
            this.expression = expression;
            // A null list becomes empty, so a switch with no clauses iterates zero times instead
            // of failing.
            this.cases = cases != null ? cases : new ArrayList<>();
        }

        public Node getExpression() { return expression; }
        public List<CaseClause> getCases() { return cases; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitSwitchStatement(this);
        }
    }

    /**
     * Holds one clause's value and its statements; a visitor reaches clauses only through
     * SwitchStatement.getCases, because accept here returns null.
     */
    public static class CaseClause extends AbstractNode {
        private final Node value;
        private final List<Node> statements;

        public CaseClause(int line, int column, Node value, List<Node> statements) {
            super(line, column);
            this.value = value;
            this.statements = statements != null ? statements : new ArrayList<>();
        }

        public Node getValue() { return value; }
        public List<Node> getStatements() { return statements; }
        /**
         * A clause built with a null value is the default clause, for example new CaseClause(l, c,
         * null, stmts).isDefault() returns true; nothing here rejects a second default in the same
         * switch.
         */
        public boolean isDefault() { return value == null; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            // Returns null without calling the visitor, like Parameter and EnumConstant.
            return null;
        }
    }

    public static class ReturnStatement extends AbstractNode {
        /**
         * Null for a return without a value; visitors must test getValue before calling accept.
         */
        private final Node value;

        public ReturnStatement(int line, int column, Node value) {
            super(line, column);
            this.value = value;
        }

        public Node getValue() { return value; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitReturnStatement(this);
        }
    }

    public static class BreakStatement extends AbstractNode {
        /**
         * Carries only its position; the enclosing loop or switch is not recorded, so a visitor
         * has to track it.
         */
        public BreakStatement(int line, int column) {
            super(line, column);
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitBreakStatement(this);
        }
    }

    public static class ContinueStatement extends AbstractNode {
        public ContinueStatement(int line, int column) {
            super(line, column);
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitContinueStatement(this);
        }
    }

    // ==================== 表达式节点 ====================
    public static class BinaryExpression extends AbstractNode {
        private final Node left;
        /**
         * The operator is kept as its source text, so visitors compare strings to decide what to
         * compute.
         */
        private final String operator;
        private final Node right;

        public BinaryExpression(int line, int column, Node left,
                                String operator, Node right) {
            super(line, column);
            this.left = left;
            this.operator = operator;
            this.right = right;
        }

        public Node getLeft() { return left; }
        public String getOperator() { return operator; }
        public Node getRight() { return right; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitBinaryExpression(this);
        }
    }

    public static class UnaryExpression extends AbstractNode {
        private final String operator;
        private final Node operand;
        /**
         * Records where the operator was written, which matters for forms such as "++": true for
         * ++x, false for x++.
         */
        private final boolean prefix;

        public UnaryExpression(int line, int column, String operator,
                               Node operand, boolean prefix) {
            super(line, column);
            this.operator = operator;
            this.operand = operand;
            this.prefix = prefix;
        }

        public String getOperator() { return operator; }
        public Node getOperand() { return operand; }
        public boolean isPrefix() { return prefix; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitUnaryExpression(this);
        }
    }

    public static class ConditionalExpression extends AbstractNode {
        private final Node condition;
        /**
         * Both branches are kept; which one applies is decided by the visitor from the condition.
         */
        private final Node trueExpr;
        private final Node falseExpr;

        public ConditionalExpression(int line, int column, Node condition,
                                     Node trueExpr, Node falseExpr) {
            super(line, column);
            this.condition = condition;
            this.trueExpr = trueExpr;
            this.falseExpr = falseExpr;
        }

        public Node getCondition() { return condition; }
        public Node getTrueExpr() { return trueExpr; }
        public Node getFalseExpr() { return falseExpr; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitConditionalExpression(this);
        }
    }

    public static class AssignmentExpression extends AbstractNode {
        private final Node target;
        /**
         * Holds the assignment operator text, for example "=" or "+=", so a visitor can tell plain
         * assignment from compound forms; the target may be any Node, such as an Identifier or
         * ArrayAccess.
         */
        private final String operator;
        private final Node value;

        public AssignmentExpression(int line, int column, Node target,
                                    String operator, Node value) {
            super(line, column);
            this.target = target;
            this.operator = operator;
            this.value = value;
        }

        public Node getTarget() { return target; }
        public String getOperator() { return operator; }
        public Node getValue() { return value; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitAssignmentExpression(this);
        }
    }

    public static class CallExpression extends AbstractNode {
        /**
         * Typed as Node rather than a name, so the callee can be an Identifier, a MemberAccess or
         * any other expression.
         */
        private final Node callee;
        private final List<Node> arguments;

        public CallExpression(int line, int column, Node callee, List<Node> arguments) {
            super(line, column);
            this.callee = callee;
            this.arguments = arguments != null ? arguments : new ArrayList<>();
        }

        public Node getCallee() { return callee; }
        public List<Node> getArguments() { return arguments; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitCallExpression(this);
        }
    }

    public static class MemberAccess extends AbstractNode {
        private final Node object;
        private final String member;
        /**
         * Records which of the two member access forms was written; the member name is kept as a
         * string, not a node.
         */
        private final boolean pointer;

        public MemberAccess(int line, int column, Node object, String member, boolean pointer) {
            super(line, column);
            this.object = object;
            this.member = member;
            this.pointer = pointer;
        }

        public Node getObject() { return object; }
        public String getMember() { return member; }
        public boolean isPointer() { return pointer; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitMemberAccess(this);
        }
    }

    public static class ArrayAccess extends AbstractNode {
        private final Node object;
        /**
         * The index expression, visited separately from the object expression.
         */
        private final Node index;

        public ArrayAccess(int line, int column, Node object, Node index) {
            super(line, column);
            this.object = object;
            this.index = index;
        }

        public Node getObject() { return object; }
        public Node getIndex() { return index; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitArrayAccess(this);
        }
    }

    public static class Identifier extends AbstractNode {
        private final String name;

        public Identifier(int line, int column, String name) {
            super(line, column);
            this.name = name;
        }

        public String getName() { return name; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitIdentifier(this);
        }
    }

    public static class Literal extends AbstractNode {
        /**
         * Typed as Object, so its meaning depends on literalType; nothing here checks that the two
         * agree, and a visitor casts the value according to the type.
         */
        private final Object value;
        private final LiteralType literalType;

        /**
         * NULL names the null literal; its value field is whatever the constructor received.
         */
        public enum LiteralType {
            INTEGER, DOUBLE, STRING, CHAR, BOOLEAN, COLOR, DATETIME, NULL
        }

        public Literal(int line, int column, Object value, LiteralType literalType) {
            super(line, column);
            this.value = value;
            this.literalType = literalType;
        }

        public Object getValue() { return value; }
        public LiteralType getLiteralType() { return literalType; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitLiteral(this);
        }
    }

    public static class ArrayLiteral extends AbstractNode {
        /**
         * Elements are stored in source order; a null list becomes empty.
         */
        private final List<Node> elements;

        public ArrayLiteral(int line, int column, List<Node> elements) {
            super(line, column);
            this.elements = elements != null ? elements : new ArrayList<>();
        }

        public List<Node> getElements() { return elements; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitArrayLiteral(this);
        }
    }

    public static class NewExpression extends AbstractNode {
        /**
         * The class name stays a string, resolved by whatever visitor handles the tree; a null
         * argument list becomes empty.
         */
        private final String className;
        private final List<Node> arguments;

        public NewExpression(int line, int column, String className, List<Node> arguments) {
            super(line, column);
            this.className = className;
            this.arguments = arguments != null ? arguments : new ArrayList<>();
        }

        public String getClassName() { return className; }
        public List<Node> getArguments() { return arguments; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitNewExpression(this);
        }
    }

    public static class CastExpression extends AbstractNode {
        /**
         * The target type is a type name string rather than a node, so visitors resolve it
         * themselves.
         */
        private final String targetType;
        private final Node expression;

        public CastExpression(int line, int column, String targetType, Node expression) {
            super(line, column);
            this.targetType = targetType;
            this.expression = expression;
        }

        public String getTargetType() { return targetType; }
        public Node getExpression() { return expression; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitCastExpression(this);
        }
    }

    public static class SizeofExpression extends AbstractNode {
        /**
         * Holds a type name, an expression, or both, stored as given; the constructor does not
         * require exactly one of them, so visitors must check which is non-null.
         */
        private final String typeName;
        private final Node expression;

        public SizeofExpression(int line, int column, String typeName, Node expression) {
            super(line, column);
            this.typeName = typeName;
            this.expression = expression;
        }

        public String getTypeName() { return typeName; }
        public Node getExpression() { return expression; }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitSizeofExpression(this);
        }
    }
}
