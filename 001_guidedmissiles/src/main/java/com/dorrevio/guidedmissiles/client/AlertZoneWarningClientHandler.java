/*
 * Shows the player a protected-area warning on the client, and can also play a cue sound. A
 * non-blank custom message replaces the built-in Portuguese text. The text is framed by warning
 * glyphs and styled bold, in red when entering and gold otherwise.
 */
package com.dorrevio.guidedmissiles.client;

import com.dorrevio.guidedmissiles.client.sound.TacticalUiSoundPlayer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class AlertZoneWarningClientHandler {
    private AlertZoneWarningClientHandler() {
    }

    public static void handle(boolean entering, int remainingSeconds, boolean playSound, String customMessage) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player present it returns before the cue, so neither sound nor text is produced.
        if (minecraft.f_91074_ == null) {
            return;
        }

        if (playSound) {
            TacticalUiSoundPlayer.playProtectedAreaCue(entering);
        }

        // Both the built-in text and the {seconds} placeholder use remainingSeconds clamped at
        // zero, so -3 shows as 0. A null or blank customMessage falls back to the built-in text.
        String message = customMessage == null || customMessage.isBlank()
                ? (entering
                ? "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM " + Math.max(0, remainingSeconds) + "s"
                : "ESPACO PROTEGIDO PROXIMO - AFASTE-SE")
                : customMessage.replace("{seconds}", Integer.toString(Math.max(0, remainingSeconds)));
        MutableComponent component = Component.m_237113_((entering ? "\u26A0 " : "\u26A0 ") + message + " \u26A0");
        minecraft.f_91074_.m_5661_(component
                .m_130944_(entering ? ChatFormatting.RED : ChatFormatting.GOLD,
                        ChatFormatting.BOLD), true);
    }
}
