// Stand-in for Minecraft 1.20.1's CommandSourceStack: only what cinematic_subtitles calls.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Who runs a command; its feedback and failures go to the consumers the launcher gives. */
public class CommandSourceStack {
    private final Consumer<Component> feedback;
    private final Consumer<Component> failure;

    public CommandSourceStack(Consumer<Component> feedback, Consumer<Component> failure) {
        this.feedback = feedback;
        this.failure = failure;
    }

    /** Sends success feedback. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // The broadcastToAdmins flag is ignored here. The real call may also relay the message to
        // operators.
        feedback.accept(message.get());
    }

    /** Sends a failure. */
    public void m_81352_(Component message) {
        failure.accept(message);
    }
}
