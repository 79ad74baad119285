// Stand-in for the game's renderer, not the real one: keeps the text drawn, with its position, as
// lines; filled rectangles are not kept.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {

    private final List<String> lines = new ArrayList<>();

    public List<String> lines() { return lines; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        lines.add("(" + x + "," + y + ") " + text);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, false);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        lines.add("(" + centerX + "," + y + " centred) " + text.getString());
    }
}
