// Stand-in for the game, not the real one: the text renderer prints text, so no font data is needed.
package net.minecraft.client.gui;

public class Font {
}
