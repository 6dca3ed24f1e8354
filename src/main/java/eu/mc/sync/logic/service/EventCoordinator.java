package eu.mc.sync.logic.service;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.services.advancement.AdvancementKeyTranslationService;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.platform.PlatformAdapter;

/**
 * Takes the game events the platform layer reports and hands those worth sending to the
 * {@link InteractionService}.
 *
 * <p>It runs inside the server's own event dispatch, often on the main thread: a failure here is
 * logged and swallowed, so a problem of MC-Sync never breaks a player's join or chat.</p>
 */
public class EventCoordinator {

    private final PlatformAdapter platform;

    private final InteractionService interactionService;

    public EventCoordinator(PlatformAdapter platform, InteractionService interactionService) {
        this.platform = platform;
        this.interactionService = interactionService;
    }

    public void handleJoin(final PlayerJoinEvent event) {
        // A missing or blank player name is dropped here, before guarded, so such an event is
        // neither forwarded nor logged.
        if (event == null || isBlank(event.getPlayerName())) {
            return;
        }
        guarded("join", new Runnable() {
            @Override
            public void run() {
                interactionService.handleJoin(event);
            }
        });
    }

    public void handleQuit(final PlayerQuitEvent event) {
        if (event == null || isBlank(event.getPlayerName())) {
            return;
        }
        guarded("quit", new Runnable() {
            @Override
            public void run() {
                interactionService.handleQuit(event);
            }
        });
    }

    /** A death without a death message (another plugin may have cleared it) is still reported. */
    public void handleDeath(final PlayerDeathEvent event) {
        if (event == null || isBlank(event.getPlayerName())) {
            return;
        }
        // The event is replaced rather than changed: a new one reading "<name> died", e.g. "Alex
        // died", goes on, and the platform's event stays as it was.
        final PlayerDeathEvent reported = isBlank(event.getDeathMessage())
                ? new PlayerDeathEvent(event.getPlayerName(), event.getPlayerName() + " died")
                : event;
        guarded("death", new Runnable() {
            @Override
            public void run() {
                interactionService.handleDeath(reported);
            }
        });
    }

    /** An empty chat line carries nothing to show in Discord. */
    public void handleChat(final ChatEvent event) {
        if (event == null || isBlank(event.getPlayerName()) || isBlank(event.getMessage())) {
            return;
        }
        guarded("chat", new Runnable() {
            @Override
            public void run() {
                interactionService.handleChat(event);
            }
        });
    }

    /** Recipe unlocks are advancements to the server, but noise to Discord: they are skipped. */
    public void handleAdvancement(final PlayerAdvancementDoneEvent event) {
        // The recipe test comes after the blank-key test, so isRecipeUnlock only ever sees a real
        // key.
        if (event == null || isBlank(event.getPlayerName()) || isBlank(event.getAdvancementKey())
                || AdvancementKeyTranslationService.isRecipeUnlock(event.getAdvancementKey())) {
            return;
        }
        guarded("advancement", new Runnable() {
            @Override
            public void run() {
                interactionService.handleAdvancement(event);
            }
        });
    }

    private void guarded(String what, Runnable handler) {
        // Only RuntimeException is caught; an Error still goes up into the server's dispatch.
        try {
            handler.run();
        } catch (RuntimeException e) {
            // Logs the exception's toString (class and message) without a stack trace.
            platform.logSevere("MC-Sync: could not forward a " + what + " event: " + e);
        }
    }

    private static boolean isBlank(String value) {
        // Whitespace-only counts as blank.
        return value == null || value.trim().isEmpty();
    }
}
