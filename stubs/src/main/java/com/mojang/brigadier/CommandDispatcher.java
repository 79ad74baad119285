// Stand-in for the command library (Brigadier), not the real one: a small working dispatcher.
// Each word of the input is one node: a literal that matches it, else an argument that parses it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {

    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns nothing in this stub, while Brigadier's register returns the built root node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> nodes = roots;
        ArgumentBuilder<S, ?> node = null;
        // The input is split at spaces, so unlike Brigadier no argument can span words, as a
        // quoted string can.
        for (String word : input.trim().split(" +")) {
            node = find(nodes, word, context);
            nodes = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }

    /** Completions for the last (partial) word of the input; none where the words before it do not parse. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Brigadier's own method takes parse results, not raw text and a source.
        CommandContext<S> context = new CommandContext<>(source);
        String[] words = input.split(" ", -1);
        List<ArgumentBuilder<S, ?>> nodes = roots;
        SuggestionsBuilder builder = new SuggestionsBuilder(words[words.length - 1]);
        try {
            for (int i = 0; i < words.length - 1; i++) nodes = find(nodes, words[i], context).getChildren();
            for (ArgumentBuilder<S, ?> node : nodes) node.listSuggestions(context, builder);
        } catch (CommandSyntaxException e) {
            return new SuggestionsBuilder("").buildFuture();
        }
        return builder.buildFuture();
    }

    private ArgumentBuilder<S, ?> find(List<ArgumentBuilder<S, ?>> nodes, String word, CommandContext<S> context)
            throws CommandSyntaxException {
        CommandSyntaxException error = null;
        for (ArgumentBuilder<S, ?> node : nodes) {
            try {
                Object value = node.parse(word);
                if (value != null) {
                    context.withArgument(node.getName(), value);
                    return node;
                }
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        if (error != null) throw error;
        throw new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
    }
}
