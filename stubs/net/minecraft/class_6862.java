// Stand-in for Minecraft's tag key, not the game's own class: only the tag's id is kept.
package net.minecraft;

public record class_6862<T>(class_2960 comp_327) {
}
