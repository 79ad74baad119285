/*
 * Registers an "mt" command tree whose add, remove and list branches manage the admin UUID set
 * held by a shared AdminManager. Each handler fetches that manager from the static
 * AdminManagerHolder.INSTANCE on every call, so it must be assigned before the commands run. Add
 * and remove refuse a player executor who is not an admin, while a source with no player (such as
 * the console) skips that check. Admins are stored as UUID strings, and only online players can be
 * turned back into names.
 */
package com.ralralix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.ralralix.admin.AdminManager;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class MusicCommand {

    /**
     * Add takes a selector resolved to exactly one online player, while remove takes a plain word
     * so it can accept typed text, with suggestions drawn from the current admins.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext ctx, Commands.CommandSelection env) {
        dispatcher.register(Commands.literal("mt")
                .then(Commands.literal("add")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(MusicCommand::addAdmin)))
                .then(Commands.literal("remove")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(MusicCommand::suggestAdmins)
                                .executes(MusicCommand::removeAdmin)))
                .then(Commands.literal("list")
                        .executes(MusicCommand::listAdmins)));
    }

    public static class AdminManagerHolder {
        /**
         * Handlers read this through adm() on each call, so a later assignment takes effect
         * without registering the commands again.
         */
        public static AdminManager INSTANCE;
    }

    private static AdminManager adm() {
        return AdminManagerHolder.INSTANCE;
    }

    /**
     * Returns 1 only when a new UUID was stored; Brigadier treats the return value as the
     * command's result count.
     */
    private static int addAdmin(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        var am = adm();
        var src = ctx.getSource();
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        ServerPlayer executor = src.getPlayer();
        // When the manager is null this check is skipped and the next branch reports the service
        // as uninitialised.
        if (executor != null && am != null && !am.isAdmin(executor)) {
            src.sendFailure(Component.literal("[MT] 你没有管理员权限！"));
            return 0;
        }
        if (am == null) {
            src.sendFailure(Component.literal("[MT] 服务未初始化"));
            return 0;
        }
        if (am.addAdmin(target.getStringUUID())) {
            // The true flag also broadcasts the message to operators, while the "already admin"
            // reply below does not.
            src.sendSuccess(() -> Component.literal("[MT] 已添加管理员: " + target.getName().getString()), true);
            return 1;
        }
        // Reached when addAdmin returns false.
        src.sendSuccess(() -> Component.literal("[MT] 该玩家已是管理员"), false);
        return 0;
    }

    private static int removeAdmin(CommandContext<CommandSourceStack> ctx) {
        var am = adm();
        var src = ctx.getSource();
        String targetName = StringArgumentType.getString(ctx, "player");
        ServerPlayer executor = src.getPlayer();
        if (executor != null && am != null && !am.isAdmin(executor)) {
            src.sendFailure(Component.literal("[MT] 你没有管理员权限！"));
            return 0;
        }
        // The name is matched only against online players, so an offline or unknown name gets no
        // UUID and falls through to the failure message.
        ServerPlayer online = src.getServer().getPlayerList().getPlayerByName(targetName);
        String uuid = online != null ? online.getStringUUID() : null;
        // A null manager or a UUID that was not an admin also ends in the failure message.
        if (uuid != null && am != null && am.removeAdmin(uuid)) {
            src.sendSuccess(() -> Component.literal("[MT] 已移除管理员: " + targetName), true);
            return 1;
        }
        src.sendFailure(Component.literal("[MT] 未找到该管理员或玩家不在线"));
        return 0;
    }

    private static int listAdmins(CommandContext<CommandSourceStack> ctx) {
        var am = adm();
        if (am == null) {
            ctx.getSource().sendFailure(Component.literal("[MT] 服务未初始化"));
            return 0;
        }
        var admins = am.getAdmins();
        if (admins.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("[MT] 暂无管理员"), false);
        } else {
            StringBuilder sb = new StringBuilder("[MT] 管理员列表:\n");
            for (String uuid : admins) {
                var p = ctx.getSource().getServer().getPlayerList()
                        .getPlayer(UUID.fromString(uuid));
                // An offline admin has no player object, so the raw UUID string is listed instead
                // of a name.
                sb.append("  - ").append(p != null ? p.getName().getString() : uuid).append("\n");
            }
            // The trim drops the final newline left by the loop.
            ctx.getSource().sendSuccess(() -> Component.literal(sb.toString().trim()), false);
        }
        return 1;
    }

    private static CompletableFuture<Suggestions> suggestAdmins(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        var am = adm();
        if (am != null) {
            // Only online admins are suggested, matching the online-only name lookup in
            // removeAdmin.
            for (String uuid : am.getAdmins()) {
                var p = ctx.getSource().getServer().getPlayerList()
                        .getPlayer(UUID.fromString(uuid));
                if (p != null) builder.suggest(p.getName().getString());
            }
        }
        return builder.buildFuture();
    }
}
