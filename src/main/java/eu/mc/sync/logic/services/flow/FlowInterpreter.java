package eu.mc.sync.logic.services.flow;

import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.platform.CommandOutcome;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Runs a program's blocks in order, one step per block (a condition is a step, and so is each
 * block of the branch it takes).
 *
 * <p>Before every step the limits are checked: at most {@link #MAX_STEPS} steps, and no step
 * after the run's deadline. A limit ends the run with {@link FlowLimitExceeded}.
 *
 * <p>What a block produced is kept as fields for the following blocks: {@code command.output},
 * {@code command.success}, {@code http.status}, {@code http.body}, {@code http.error}.
 */
final class FlowInterpreter {

    /** Steps one run may take. */
    static final int MAX_STEPS = 500;

    /**
     * Optional minus, up to 30 digits, optional fraction of up to 30 digits; "+5", ".5" and "5."
     * are text.
     */
    private static final Pattern PLAIN_NUMBER = Pattern.compile("-?\\d{1,30}(\\.\\d{1,30})?");

    private final FlowActions actions;

    FlowInterpreter(FlowActions actions) {
        this.actions = actions;
    }

    /** @return true when the run went to its end, false when a stop block ended it */
    boolean run(FlowProgram program, FlowContext context) {
        return runAll(program.blocks(), context);
    }

    private boolean runAll(List<FlowProgram.Block> blocks, FlowContext context) {
        for (FlowProgram.Block block : blocks) {
            if (!step(block, context)) {
                return false;
            }
        }
        return true;
    }

    /** One block; false when the run stops here. */
    private boolean step(FlowProgram.Block block, FlowContext context) {
        // Checked before counting: 500 steps run, and the 501st throws.
        if (context.steps() >= MAX_STEPS) {
            throw new FlowLimitExceeded(FlowRefusal.STEP_LIMIT, "More than " + MAX_STEPS + " steps.");
        }
        // Checked only when a step starts: one slow step, such as an HTTP call, can end past the
        // deadline, and the next step then throws.
        if (System.currentTimeMillis() > context.deadline()) {
            throw new FlowLimitExceeded(FlowRefusal.TIMEOUT, "The run took too long.");
        }
        // A condition is counted here, before any block of its branch.
        context.countStep();
        String type = block.type();
        if (FlowProgramParser.MESSAGE.equals(type)) {
            actions.broadcast(context.render(block.field("text")));
        } else if (FlowProgramParser.COMMAND.equals(type)) {
            command(context.render(block.field("command")), context);
        } else if (FlowProgramParser.HTTP.equals(type)) {
            String body = block.field("body");
            // The method is used as the parser stored it, not rendered; a missing body stays null
            // rather than empty.
            http(actions.callHttp(block.field("method"), context.render(block.field("url")),
                    body == null ? null : context.render(body)), context);
        } else if (FlowProgramParser.SET.equals(type)) {
            set(block, context);
        } else if (FlowProgramParser.LOG.equals(type)) {
            context.log(context.render(block.field("text")));
        } else if (FlowProgramParser.IF.equals(type)) {
            boolean holds = holds(context.render(block.field("left")), block.field("op"),
                    context.render(block.field("right")));
            // A stop inside a branch returns false up through every enclosing runAll, ending the
            // whole run.
            return runAll(holds ? block.then() : block.otherwise(), context);
        } else if (FlowProgramParser.STOP.equals(type)) {
            return false;
        }
        return true;
    }

    private void command(String command, FlowContext context) {
        CommandOutcome outcome;
        try {
            outcome = actions.runCommand(command);
        } catch (FlowLimitExceeded refused) {
            // The report carries only the code; the reason goes into the run's log beside it.
            context.log(refused.getMessage());
            throw refused;
        }
        // A command the platform does not support counts as failed.
        context.put("command.success", String.valueOf(outcome.isSupported() && outcome.isSuccess()));
        context.put("command.output", outcome.getOutput() == null ? "" : outcome.getOutput());
    }

    private static void http(HttpResultTO result, FlowContext context) {
        context.put("http.status", String.valueOf(result.getStatus()));
        context.put("http.body", result.getBody() == null ? "" : result.getBody());
        context.put("http.error", result.getError() == null ? "" : result.getError());
    }

    /** {@code value} replaces the variable; {@code add} adds to it as a number (not a number counts as 0). */
    private static void set(FlowProgram.Block block, FlowContext context) {
        String name = block.field("name");
        String add = block.field("add");
        if (add == null) {
            context.setVariable(name, context.render(block.field("value")));
            return;
        }
        // A variable that is missing or not a plain number counts as 0: "abc" plus 2 gives "2".
        BigDecimal current = number(context.variable(name));
        BigDecimal sum = (current == null ? BigDecimal.ZERO : current).add(new BigDecimal(add));
        // toPlainString keeps exponents out of the stored text: "1.5" plus 1 gives "2.5".
        context.setVariable(name, sum.toPlainString());
    }

    /**
     * A comparison. {@code ==} and {@code !=} compare numbers as numbers and anything else as
     * text; {@code < <= > >=} hold only between two numbers; {@code contains} ignores case.
     */
    static boolean holds(String left, String op, String right) {
        if ("contains".equals(op)) {
            // An empty right side is contained in every text.
            return left.toLowerCase(Locale.ROOT).contains(right.toLowerCase(Locale.ROOT));
        }
        BigDecimal a = number(left);
        BigDecimal b = number(right);
        if ("==".equals(op) || "!=".equals(op)) {
            // compareTo ignores scale, so "1.0" == "1" holds; when either side is not a number the
            // texts must match exactly, case included.
            boolean equal = a != null && b != null ? a.compareTo(b) == 0 : left.equals(right);
            return "==".equals(op) == equal;
        }
        if (a == null || b == null) {
            return false;
        }
        int order = a.compareTo(b);
        if ("<".equals(op)) {
            return order < 0;
        }
        if ("<=".equals(op)) {
            return order <= 0;
        }
        if (">".equals(op)) {
            return order > 0;
        }
        // Only >= is left here, because the parser admits no operator outside OPERATORS.
        return order >= 0;
    }

    /**
     * A plain decimal ({@code -12}, {@code 3.5}), or null. No exponents and no endless digits: a
     * chat line like "1e999999999" must not become a number a billion digits long.
     */
    private static BigDecimal number(String text) {
        if (text == null) {
            return null;
        }
        // Trimmed first, so " 5 " is the number 5.
        String trimmed = text.trim();
        return PLAIN_NUMBER.matcher(trimmed).matches() ? new BigDecimal(trimmed) : null;
    }
}
